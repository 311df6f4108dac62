package com.alnotor.stubs;

import android.media.AudioTrack;
import android.os.Parcel;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Stand-in for the device's limit on AudioTracks: a new track fails to initialise while as many
 * tracks are live as the limit allows, and a released track frees its place. Robolectric has no
 * limit; here there is none either while a test sets none.
 */
@Implements(AudioTrack.class)
public class ShadowDeviceAudioTrack extends ShadowAudioTrack {
    /** AudioTrack's AUDIOTRACK_ERROR_SETUP_NATIVEINITFAILED. */
    private static final int SETUP_FAILED = -20;
    private static long limit = Long.MAX_VALUE;
    private static int live;
    private boolean holdsPlace;

    /** Leaves the device room for this many tracks beside those live now. */
    public static synchronized void setFreeTracks(int tracks) {
        limit = live + (long) tracks;
    }

    @Implementation
    @Override
    protected int native_setup(Object audioTrack, Object attributes, int[] sampleRate, int channelMask,
            int channelIndexMask, int audioFormat, int buffSizeInBytes, int mode, int[] sessionId,
            Parcel attributionSource, long nativeAudioTrack, boolean offload, int encapsulationMode,
            Object tunerConfiguration, String opPackageName) {
        synchronized (ShadowDeviceAudioTrack.class) {
            if (live >= limit) {
                return SETUP_FAILED;
            }
            live++;
            holdsPlace = true;
        }
        return super.native_setup(audioTrack, attributes, sampleRate, channelMask, channelIndexMask,
                audioFormat, buffSizeInBytes, mode, sessionId, attributionSource, nativeAudioTrack,
                offload, encapsulationMode, tunerConfiguration, opPackageName);
    }

    @Implementation
    protected void native_release() {
        synchronized (ShadowDeviceAudioTrack.class) {
            if (holdsPlace) {
                holdsPlace = false;
                live--;
            }
        }
    }
}
