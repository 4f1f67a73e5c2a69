package it.alvovan.market;

import android.os.Environment;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedInputStream;
import java.lang.reflect.Field;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import device.AndroidKeyStore;

/**
 * The host's setup, shared by the start command and every test (robolectric.properties names it
 * as the Application): what a device has and Robolectric lacks is put in place, then the app's own
 * Application starts. The device keystore's stand-in (stubs/device), free space on the data
 * partition, and the durations of the app's sounds (res/raw) for MediaPlayer.
 */
public class HostApplication extends AlvoVanPlayer {

    @Override
    public void onCreate() {
        AndroidKeyStore.install();
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 << 20, 1 << 19, 1 << 19);
        for (Field sound : R.raw.class.getFields()) {
            try (AudioInputStream audio = AudioSystem.getAudioInputStream(
                    new BufferedInputStream(getResources().openRawResource(sound.getInt(null))))) {
                int millis = (int) (audio.getFrameLength() * 1000 / audio.getFormat().getFrameRate());
                // The source that MediaPlayer.create(context, R.raw.x) names on this host.
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + getPackageName() + "/" + sound.getInt(null)),
                        new ShadowMediaPlayer.MediaInfo(millis, 0));
            } catch (Exception e) {
                throw new IllegalStateException(sound.getName(), e);
            }
        }
        super.onCreate();
    }
}
