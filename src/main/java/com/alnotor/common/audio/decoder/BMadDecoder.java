/*
 * Decodes an MP3 asset natively in three ordered calls: decodeMp3 returns the sample count,
 * loadPcm fills an array of that size, and writeToFile runs last.
 */
package com.alnotor.common.audio.decoder;

import android.content.res.AssetManager;
import android.util.Log;

public class BMadDecoder {
    private static final String TAG = "BMadDecoder";

    static{
        System.loadLibrary("mp3decoder");
    }

    // return pcm data
    public short[] decodeMp3ToPcm(AssetManager asset, String filename) {
        int pcmLen = decodeMp3(asset, filename);
        // A negative length means decoding failed, so no array is built.
        if (pcmLen < 0) {
            return null;
        }

        short[] pcm = new short[pcmLen];
        loadPcm(pcm);
        Log.d(TAG, "pcmData.length="+pcm.length);
        writeToFile();
        return pcm;
    }

    // {return pcm length}
    native int  decodeMp3(AssetManager asset, String filename);
    native void loadPcm(short[] pcm);
    native void writeToFile();
}
