package it.alvovan.market;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BootProbeTest {
    @Test
    public void boots() {
        assertEquals("AlvoVan", RuntimeEnvironment.getApplication().getString(R.string.app_name));
    }
}
