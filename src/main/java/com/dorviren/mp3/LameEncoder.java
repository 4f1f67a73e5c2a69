/*
 * Wraps a native MP3 encoding library in a small Java API. The constructor calls lame_init,
 * applies each setting whose value is not -1, then calls lame_init_params. After that, encode is
 * called repeatedly with PCM buffers, flush once for the remaining output, and close to release
 * native state. Every native return code passes through checked, which logs negative values but
 * never throws, so failures show up only in the log and in the returned values.
 */
package com.dorviren.mp3;

import android.util.Log;

import java.nio.ByteBuffer;

public class LameEncoder {
    private static final String     TAG = "LameEncoder";
    /**
     * Handle tested against 0 after lame_init and before lame_close; close skips the native call
     * while it is 0.
     */
    private long                    hLame;

    public LameEncoder(LameEncoderSettings settings) {
        hLame = 0;

        lame_init();
        if (0 == hLame) {
            Log.e(TAG, "lame_init() failed");
        }

        if (null != settings) {
            applySettings(settings);
        }

        // Runs after applySettings so that every value set there is in place when the parameters
        // are finalized.
        checked(lame_init_params(), "lame_init_params", true);
    }

    private void applySettings(LameEncoderSettings settings) {
        // A value of -1 in a field means the setter is not called; Scale has no such marker and is
        // always set.
        if (-1 != settings.SampleRate) {
            checked(lame_set_in_samplerate(settings.SampleRate),
                    "lame_set_in_samplerate", false);
        }
        if (-1 != settings.BitRate) {
            checked(lame_set_brate(settings.BitRate), "lame_set_brate", false);
        }
        if (-1 != settings.Quality) {
            checked(lame_set_quality(settings.Quality), "lame_set_quality",
                    false);
        }
        if (-1 != settings.Mode) {
            checked(lame_set_mode(settings.Mode), "lame_set_mode", false);
        }
        if (-1 != settings.NumChannels) {
            checked(lame_set_num_channels(settings.NumChannels),
                    "lame_set_num_channels", false);
        }
        checked(lame_set_scale(settings.Scale), "lame_set_scale", false);
    }

    /**
     * Returns retCode unchanged and only logs negative values, so callers see a failure as a
     * non-positive count rather than an exception.
     */
    private int checked(int retCode, String routineName, Boolean mustBePositive) {
        if (retCode < 0) {
            Log.e(TAG,
                    String.format("%s() failed with return value %d",
                            routineName, retCode));
        }
        mustBePositive.booleanValue();
        return retCode;
    }

    /* Audio conversion */
    private native int lame_get_in_samplerate();

    private native int lame_set_in_samplerate(int sampleRate);

    private native int lame_get_brate();

    private native int lame_set_brate(int bitRate);

    private native int lame_get_quality();

    private native int lame_set_quality(int quality);

    private native int lame_get_mode();

    private native int lame_set_mode(int mode);

    private native int lame_get_num_channels();

    private native int lame_set_num_channels(int channels);

    private native float lame_get_scale();

    private native int lame_set_scale(float scale);

    /* Bitstream */
    private native int lame_init_params();

    private native int lame_encode_buffer_auto(ByteBuffer pcmBuf,
            int numberOfSamples, ByteBuffer mp3Buf);

    private native int lame_encode_flush(ByteBuffer mp3Buf);

    private native void lame_init();

    private native int lame_close();

    private static native void native_init();

    static {
        // mp3lame is loaded before javaislame, then native_init runs once, when the class is first
        // initialized and before any constructor.
        System.loadLibrary("mp3lame");
        System.loadLibrary("javaislame");
        native_init();
    }

    /**
     * Output size bound of 7200 bytes plus 1.25 bytes per sample, rounded up: 1024 samples give
     * 7200 + 1280 = 8480 bytes, and 0 samples (used by flush) give 7200.
     */
    private int minOutBufCapacity(int numberOfSamples) {
        return (int) Math.ceil(7200 + 1.25 * numberOfSamples);
    }

    private int minOutBufCapacity() {
        return minOutBufCapacity(0);
    }

    /**
     * Returns a new buffer with position 0 and limit equal to the bytes written, or null when the
     * encoder produced nothing or returned an error; numberOfSamples, not pcmBuf's limit, is the
     * count passed to the native call.
     */
    public ByteBuffer encode(ByteBuffer pcmBuf, int numberOfSamples) {
        ByteBuffer mp3Buf = ByteBuffer
                .allocateDirect(minOutBufCapacity(numberOfSamples));
        int mp3BytesWritten = checked(lame_encode_buffer_auto(pcmBuf,
                numberOfSamples, mp3Buf), "lame_encode_buffer_auto", false);
        if (mp3BytesWritten > 0) {
            // Preparing mp3Buf for reading
            mp3Buf.rewind();
            mp3Buf.limit(mp3BytesWritten);

            return mp3Buf;
        }
        return null;
    }

    /**
     * Drains the encoder's remaining frames after the last encode and follows the same return
     * convention as encode.
     */
    public ByteBuffer flush() {
        ByteBuffer mp3Buf = ByteBuffer.allocateDirect(minOutBufCapacity());
        int mp3BytesWritten = checked(lame_encode_flush(mp3Buf),
                "lame_encode_buffer_interleaved", false);
        if (mp3BytesWritten > 0) {
            // Preparing mp3Buf for reading
            mp3Buf.rewind();
            mp3Buf.limit(mp3BytesWritten);
            return mp3Buf;
        }
        return null;
    }

    /**
     * Returns the native return code, or 0 when there is no handle; finalize calls this too.
     */
    public int close() {
        if (0 != hLame) {
            int retCode = lame_close();
            if (retCode < 0) {
                Log.e(TAG, String.format(
                        "lame_close failed with return value %d\n", retCode));
            }
            return retCode;
        } else {
            return 0;
        }
    }

    @Override
    protected void finalize() throws Throwable {
        close();
        super.finalize();
    }
}
