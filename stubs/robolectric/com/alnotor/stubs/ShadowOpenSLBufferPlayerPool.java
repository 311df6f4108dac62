package com.alnotor.stubs;

import com.alnotor.common.audio.OpenSLBufferPlayerPool;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Plain stand-in for the natives of the device library opensl-soundpool, whose OpenSL ES players
 * are a device: it keeps the samples and which channel plays what, and plays nothing.
 */
@Implements(OpenSLBufferPlayerPool.class)
public class ShadowOpenSLBufferPlayerPool {
    /** Per channel the play that holds it, counting from 1; 0 is a free channel. */
    private static long[] channels = new long[0];
    private static long plays;
    private static int lastSampleId;
    private static final Map<Integer, byte[]> samples = new HashMap<>();

    @Resetter
    public static void reset() {
        channels = new long[0];
        plays = 0;
        lastSampleId = 0;
        samples.clear();
    }

    @Implementation
    protected static void createEngine(int maxStreams, int sampleRate) {
        channels = new long[maxStreams];
    }

    @Implementation
    protected static int load(FileDescriptor fileDescriptor, int offset, int length) {
        try {
            samples.put(++lastSampleId, Wav.read(fileDescriptor, offset, length));
            return lastSampleId;
        } catch (IOException e) {
            return -1;
        }
    }

    @Implementation
    protected static int nativePlay(int sampleId, float volume) {
        return samples.containsKey(sampleId) ? startOnChannel() : -1;
    }

    @Implementation
    protected static int nativePlayBuff(short[] buffer, float volume) {
        return startOnChannel();
    }

    /** Takes a free channel, or the one whose play is oldest; -1 when the engine has none. */
    private static int startOnChannel() {
        int channel = -1;
        for (int i = 0; i < channels.length; i++) {
            if (channel < 0 || channels[i] < channels[channel]) {
                channel = i;
            }
        }
        if (channel >= 0) {
            channels[channel] = ++plays;
        }
        return channel;
    }

    @Implementation
    protected static void nativeStop(int channelId) {
        if (channelId >= 0 && channelId < channels.length) {
            channels[channelId] = 0;
        }
    }

    @Implementation
    protected static void nativeRelease() {
        channels = new long[channels.length];
        samples.clear();
    }
}
