/*
 * Plays short asset sounds through SoundPool. load registers each asset by name and records its
 * sample id. play looks that id up, evicts the oldest streams when the recorded count reaches the
 * limit, and starts a new stream. In the first constructor, a listener counts load completions and
 * sends a Unity message once they match the number of names loaded.
 */
package com.alnotor.common.audio;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AndroidSoundPoolAudio extends SoundPool implements AndroidAudio {

    private static String TAG = AndroidSoundPoolAudio.class.getName();
    private int maxConcurrentPlayer = 12;
    private Map<String,Integer> soundMap;
    private Activity activity ;
    private List<Integer> playList ;
    /**
     * Completions seen by the first constructor's listener, whatever their status.
     */
    private int loadCount = 0;
    /**
     * Time of the first load, used only to log how long loading took.
     */
    private long firstTime =0;
    private OnLoadCompleteListener mLoadListener;


    public AndroidSoundPoolAudio(int maxStreams,Activity activity) {
        // The SoundPool is built on the music stream with quality 0; maxStreams limits both the pool
        // and the eviction in handleMaxConcurrentPlayer.
        super(maxStreams, AudioManager.STREAM_MUSIC, 0);
        soundMap  = new HashMap<String, Integer>();
        playList  = new ArrayList<Integer>();
        this.maxConcurrentPlayer = maxStreams;
        this.activity = activity;
        setOnLoadCompleteListener(new OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                loadCount ++;
                // This compares against distinct names, so the notice fires when completions catch
                // up with the names registered so far.
                if (loadCount == soundMap.size()) {
                    Log.d(TAG,"all sound loaded:" + (System.currentTimeMillis() - firstTime));
                    notifyLoaded();
                }
            }
        });
    }

    /**
     * maxStreams limits the pool and the eviction as in the other constructor; the given listener
     * replaces the all-loaded notice.
     */
    public AndroidSoundPoolAudio(int maxStreams,Activity activity, OnLoadCompleteListener listener) {
        super(maxStreams, AudioManager.STREAM_MUSIC, 0);
        soundMap  = new HashMap<String, Integer>();
        playList  = new ArrayList<Integer>();
        this.maxConcurrentPlayer = maxStreams;
        this.activity = activity;
        this.setOnLoadCompleteListener(listener);
    }

    private void notifyLoaded() {
        Log.d(TAG,"notifyLoaded");
        // Calls the method onAudioLoaded on the Unity object AudioManager with the text true.
        UnityPlayer.UnitySendMessage("AudioManager","onAudioLoaded","true");
    }

    @Override
    public void load(String soundName) {
        //  param1: 音效文件
        //  param2: 优先级（通常为1）
        try {
            if (firstTime ==0) {
                firstTime = System.currentTimeMillis();
            }
            AssetFileDescriptor afd = activity.getAssets().openFd(soundName);
            // Loads with priority 1; loading runs in the background and finishes through the
            // listener.
            int soundID = load(afd, 1);
            Log.d(TAG,"soundId load:" + soundID);
            // A repeated name overwrites its earlier sample id.
            soundMap.put(soundName, soundID);
            // SoundPool keeps its own copy of the descriptor.
            afd.close();
        } catch (IOException e) {
            Log.e(TAG, soundName + " does not exist!");
        }
    }

    @Override
    public int play(String audioPath, float volume) {
        int streamID = -1;
        if (soundMap.get(audioPath) == null) {
            Log.e(TAG, audioPath + " has not been loaded!");
            streamID = -1;
        } else {
            handleMaxConcurrentPlayer();
            int soundID = soundMap.get(audioPath);
            // Plays at the same volume on both channels, with priority 1, no loop and normal rate.
            streamID = play(soundID, volume, volume, 1, 0, 1.0f);
            playList.add(streamID);
        }
        return streamID;
    }

    /**
     * 获取引擎并发数
     */
    @Override
    public int getConcurrentCount() {
        // Counts streams started and not yet evicted; streams that end by themselves stay counted.
        return playList.size();
    }

    private void handleMaxConcurrentPlayer() {
        // Stops removeCount + 1 of the oldest streams, so with 12 recorded and a limit of 12 only
        // the first goes. Removal is by value, because remove(int) would treat the id as an index.
        if (playList.size() >= maxConcurrentPlayer) {
            int  removeCount = playList.size() - maxConcurrentPlayer;
            for(int i =  removeCount ; i >= 0; i--) {
                int streamID = playList.get(i);
                stop(streamID);
                playList.remove(Integer.valueOf(streamID));
            }
        }
    }
}
