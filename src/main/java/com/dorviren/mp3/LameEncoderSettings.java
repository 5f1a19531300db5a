package com.dorviren.mp3;

/**
 * Settings of LameEncoder: input layout, MP3 bit rate (kbps), LAME channel mode (0 stereo, 1 joint stereo,
 * 2 dual channel, 3 mono), LAME quality (0 best .. 9 fastest) and the input scale factor.
 */
public class LameEncoderSettings {
    public int NumChannels = 1;
    public int SampleRate = 44100;
    public int BitRate = 128;
    public int Mode = 3;
    public int Quality = 5;
    public float Scale = 1.0F;

    @Override
    public String toString() {
        return "LameEncoderSettings{NumChannels=" + NumChannels + ", SampleRate=" + SampleRate + ", BitRate=" + BitRate
                + ", Mode=" + Mode + ", Quality=" + Quality + ", Scale=" + Scale + "}";
    }
}
