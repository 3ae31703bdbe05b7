package com.galveren.ienglish.speech.audio;

/**
 * The form of raw audio: sample rate in Hz, AudioFormat encoding and channel configuration.
 */
public class AudioParams {

    public int sampleRate;
    public int audioFormat;
    public int channelConfig;
}
