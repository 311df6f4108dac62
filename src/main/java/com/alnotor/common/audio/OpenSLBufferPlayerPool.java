/*
 * Plays assets through a native OpenSL ES library. .mp3 files are decoded in Java to 16-bit PCM
 * and cached, while .wav files are handed to the native side as asset file ranges and their
 * returned ids are cached. play picks the path by extension and passes either the cached PCM or
 * the id to a native play call, which returns a channel id. createEngine sets up the native engine
 * at the device output rate, and load and play do not check engineCreated.
 */
package com.alnotor.common.audio;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.util.Log;

import com.alnotor.common.audio.decoder.AMadDecoder;
import com.alnotor.common.audio.decoder.BMadDecoder;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class OpenSLBufferPlayerPool implements AndroidAudio {
    // load 缓存读取音频数据

    private static String TAG = OpenSLBufferPlayerPool.class.getName();
    private AssetManager assetManager;
    private int maxStreams;
    /**
     * Both caches are static, so every instance shares them, and loading a path again replaces its
     * entry.
     */
    private static Map<String,short[]> mp3BufferMap = new HashMap<String, short[]>();
    private static Map<String,Integer> wavMap = new HashMap<String, Integer>();

    public boolean engineCreated = false;

    static {
        // A missing library is only logged, and the native methods then throw UnsatisfiedLinkError
        // when called.
        try{
            System.loadLibrary("opensl-soundpool");
        } catch(UnsatisfiedLinkError e){
            Log.e(TAG,e.getMessage());
        }
    }

    private Activity activity;
    public OpenSLBufferPlayerPool(int maxStreams,Activity activity ) {
        this.maxStreams = maxStreams;
        this.activity = activity;
        assetManager = activity.getAssets();
    }

    public void createEngine() {
        AudioManager myAudioMgr = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        if (myAudioMgr != null) {
            // The device output rate is read as a string and multiplied by 1000, so 48000 is
            // passed as 48000000.
            String nativeParam = myAudioMgr.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
            int nativeSampleRate = Integer.parseInt(nativeParam);
            OpenSLBufferPlayerPool.createEngine(maxStreams,nativeSampleRate * 1000);
            // Set only when the audio service is found.
            engineCreated = true;
        }
    }

    @Override
    public void load(String audioPath) {
        // Extensions are matched case-sensitively; other files are not loaded, and play returns -1
        // for them.
        if (audioPath.endsWith(".mp3")) {
            short[] buffer = loadMp3_a(audioPath);
            mp3BufferMap.put(audioPath,buffer);
        } else if (audioPath.endsWith(".wav")){
            int res = loadWav(audioPath);
            wavMap.put(audioPath,res);
        }

    }

    @Override
    public int play(String audioPath,float volume) {
        int ret = -1;
        if (audioPath.endsWith(".mp3")) {
            ret = playMp3(audioPath,volume);
        } else if (audioPath.endsWith(".wav")) {
            ret = playWav(audioPath,volume);
        }
        return ret;
    }

    /**
     * 获取引擎并发数
     */
    @Override
    public int getConcurrentCount() {
        return -1;
    }

    private int loadWav(String wavPath){
        int res = -1;
        try {
            AssetFileDescriptor fileDescriptor = assetManager.openFd(wavPath);
            if (fileDescriptor != null) {
                // The asset's start offset and length within its file, cast to int, let the native
                // side read it from the shared descriptor.
                int off = (int) fileDescriptor.getStartOffset();
                int length = (int) fileDescriptor.getLength();
                res = OpenSLBufferPlayerPool.load(fileDescriptor.getFileDescriptor(), off, length);
            }
        } catch (IOException e) {
            // An asset that cannot be opened leaves -1, which playWav treats as not loaded.
            e.printStackTrace();
        }
        return res;
    }



    private int playWav(String audioPath,float volume) {
        Integer res = wavMap.get(audioPath);
        // Ids of 0 or below count as not loaded.
        if (res == null || res <= 0) {
            Log.e(TAG,audioPath +  " has not been loaded!");
            return -1;
        }
        int channelId = nativePlay(res.intValue(),volume);
        return channelId;
    }

    private short[] loadMp3_a(String mp3Path) {
        AMadDecoder mp3Decoder = new AMadDecoder();
        mp3Decoder.load(assetManager,mp3Path);

        // The whole file is decoded into one array before the decoder is released, so memory grows
        // with the length of the file.
        short[] pcmBuff = mp3Decoder.getAllAudioBuf();
        mp3Decoder.release();
        return pcmBuff;
    }


    private short[] loadMp3_b(String mp3Path) {
        BMadDecoder mp3Decoder = new BMadDecoder();
        return mp3Decoder.decodeMp3ToPcm(assetManager,mp3Path);
    }

    private int playMp3(String audioPath,float volume) {
        int ret = -1;
        short[] audioBuffer = mp3BufferMap.get(audioPath);
        if (audioBuffer == null) {
            Log.e(TAG,audioPath +  " has not been loaded!");
            return ret;
        }
        Log.d(TAG,"playMp3. audioPath:" + audioPath + ", buffer.length:" + audioBuffer.length);
        // The full cached buffer is passed on every play.
        ret = nativePlayBuff(audioBuffer,volume );
        return ret;
    }

    public void stop(int channelId) {
        nativeStop(channelId);
    }

    public void release() {
        nativeRelease();
    }


    private static native void createEngine(int maxStreams,int sampleRate);

    public native static int load(FileDescriptor fileDescriptor, int offset, int length);

    private native static int nativePlay(int sampleId,float volume);

    private native static void nativeStop(int channelId);


    public native static int nativePlayBuff(short[] buffer,float volume);
    private native static void nativeRelease();

}
