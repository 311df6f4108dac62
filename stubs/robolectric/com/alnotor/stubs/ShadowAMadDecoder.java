package com.alnotor.stubs;

import android.content.res.AssetManager;

import com.alnotor.common.audio.decoder.AMadDecoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the natives of the device library mp3decoder behind AMadDecoder: load decodes the
 * whole asset, and getAudioBuf hands the samples out in turn.
 */
@Implements(AMadDecoder.class)
public class ShadowAMadDecoder {
    private short[] samples;
    private int sampleRate;
    private int handedOut;

    @Implementation
    protected int load(AssetManager asset, String filename) {
        int[] rate = new int[1];
        samples = ShadowBMadDecoder.decode(asset, filename, rate);
        sampleRate = rate[0];
        handedOut = 0;
        return samples == null ? -1 : 0;
    }

    @Implementation
    protected void release() {
        samples = null;
    }

    /** Copies the next samples, up to size, and returns how many are handed out so far; 0 when none is left. */
    @Implementation
    protected int getAudioBuf(short[] buf, int size) {
        if (samples == null || handedOut == samples.length) {
            return 0;
        }
        int count = Math.min(size, samples.length - handedOut);
        System.arraycopy(samples, handedOut, buf, 0, count);
        handedOut += count;
        return handedOut;
    }

    @Implementation
    protected int getAudioFileSize() {
        return samples == null ? 0 : samples.length;
    }

    @Implementation
    protected int getAudioSampleRate() {
        return sampleRate;
    }
}
