/*
 * Wraps native MP3 decoding calls that load an asset, report its size and sample rate, and hand
 * out samples; getAllAudioBuf collects them into one array.
 */
package com.alnotor.common.audio.decoder;

import android.content.res.AssetManager;

import java.util.ArrayList;
import java.util.List;

public class AMadDecoder {

    static{
        System.loadLibrary("mp3decoder");
    }

    public native int load(AssetManager asset, String filename);
    public native void release();
    public native int getAudioBuf(short[] buf, int size);
    public native int getAudioFileSize();
    public native int getAudioSampleRate();

    public short[] getAllAudioBuf() {
        List<Short> audioBufList = new ArrayList<Short>();
        int size = 8192;
        short[] audioBuf = new short[size];

        int ret = 0;
        // Each pass appends all 8192 slots of the buffer, whatever count ret holds, and stops once
        // ret matches the reported file size or reaches zero.
        do {
            ret = getAudioBuf(audioBuf, size);
            for (short data : audioBuf) {
                audioBufList.add(data);
            }
        } while (ret != getAudioFileSize() && ret != 0);

        short buf[] = new short[audioBufList.size()];
        for (int i = 0; i < audioBufList.size(); i++) {
            buf[i] = audioBufList.get(i);
        }
        return buf;
    }

}
