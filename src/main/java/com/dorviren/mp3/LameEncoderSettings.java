package com.dorviren.mp3;

/**
 * Encoder parameters for LameEncoder. -1 leaves a value at the encoder's default.
 */
public class LameEncoderSettings {
    public int SampleRate = -1;
    public int BitRate = -1;
    public int Quality = -1;
    public int Mode = -1;
    public int NumChannels = -1;
    public float Scale = 1.0f;

    @Override
    public String toString() {
        return "SampleRate=" + SampleRate + " BitRate=" + BitRate + " Quality=" + Quality
                + " Mode=" + Mode + " NumChannels=" + NumChannels + " Scale=" + Scale;
    }
}
