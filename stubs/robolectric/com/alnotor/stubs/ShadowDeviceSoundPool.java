package com.alnotor.stubs;

import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSoundPool;

import java.io.FileDescriptor;

/**
 * Stand-in for the device's SoundPool: Robolectric answers 0 to every load by file descriptor and
 * never reports it complete. Here such a load gets the next sample id, and its completion (status
 * 0) reaches the pool's OnLoadCompleteListener on the main looper, as on a device.
 */
@Implements(SoundPool.class)
public class ShadowDeviceSoundPool extends ShadowSoundPool {
    @RealObject private SoundPool pool;
    private SoundPool.OnLoadCompleteListener loadListener;
    private int lastSampleId;

    @Implementation
    @Override
    protected void setOnLoadCompleteListener(SoundPool.OnLoadCompleteListener listener) {
        loadListener = listener;
        super.setOnLoadCompleteListener(listener);
    }

    @Implementation
    protected int _load(FileDescriptor fd, long offset, long length, int priority) {
        // The file is never read, so every load succeeds; a device decodes it.
        final int sampleId = ++lastSampleId;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (loadListener != null) {
                loadListener.onLoadComplete(pool, sampleId, 0);
            }
        });
        return sampleId;
    }
}
