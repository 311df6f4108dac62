/*
 * Hands each CMadDecoder method to ShadowBMadDecoder's, so both decoders give identical samples.
 */
package com.alnotor.stubs;

import android.content.res.AssetManager;

import com.alnotor.common.audio.decoder.CMadDecoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stand-in for the natives of the device library mp3decoder behind CMadDecoder: as BMadDecoder's. */
@Implements(CMadDecoder.class)
public class ShadowCMadDecoder extends ShadowBMadDecoder {
    @Implementation
    @Override
    protected int decodeMp3(AssetManager asset, String filename) {
        return super.decodeMp3(asset, filename);
    }

    @Implementation
    @Override
    protected void loadPcm(short[] pcm) {
        super.loadPcm(pcm);
    }

    @Implementation
    @Override
    protected void writeToFile() {
        super.writeToFile();
    }
}
