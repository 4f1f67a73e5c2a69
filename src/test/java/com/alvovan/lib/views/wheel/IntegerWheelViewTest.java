/*
 * Drives an IntegerWheelView with synthetic touch events. It checks that a slow drag selects the
 * item that ends in the middle and reports it to the listener exactly once.
 */
package com.alvovan.lib.views.wheel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IntegerWheelViewTest {

    @Test
    public void draggingTheWheelPicksTheItemThatStopsInTheMiddle() {
        IntegerWheelView wheel = new IntegerWheelView(RuntimeEnvironment.getApplication());
        wheel.addAll(new ArrayList<>(Arrays.asList(1, 2, 3, 4, 5, 6, 7, 8, 9, 10)));
        List<Integer> picked = new ArrayList<>();
        wheel.setWheelViewChangeListener(picked::add);
        // Selecting 4 in code does not reach the listener, since picked later holds only 6.
        wheel.setSelectedItem(4);
        wheel.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(250, View.MeasureSpec.EXACTLY));
        // At 250 px high with five visible items, each row is 50 px and the middle row spans y 100
        // to 150, centred on y 125, where the touch begins.
        wheel.layout(0, 0, 200, 250);
        View items = wheel.getChildAt(0);

        // 5 items show at once, 50 px each: 100 px up, slowly (no fling), moves two items on
        long t = SystemClock.uptimeMillis();
        // The events go to the wheel's first child; the finger moves from y 125 to 25 over two
        // seconds, which is 100 px or two rows, so 4 in the middle becomes 6.
        items.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 125, 0));
        items.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_MOVE, 100, 75, 0));
        items.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_MOVE, 100, 25, 0));
        items.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, 100, 25, 0));
        // One second of looper time lets any settling animation finish before the selection is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals(Integer.valueOf(6), wheel.getSelectedItem());
        assertEquals(Arrays.asList(6), picked);
    }
}
