/*
 * Drives a native OpenSL ES library through JNI. The constructor creates the native engine with a
 * capped player count. Each play loads a fresh native player for an asset, sets its volume and
 * starts it. Ids in play are kept in a static list that caps concurrent players by stopping and
 * releasing the oldest. pause, stop, setVolume and release act only on ids still in that list. All
 * fields are static, so a second instance replaces the asset manager and limit of the first.
 */
package com.alnotor.common.audio;

import android.app.Activity;
import android.content.res.AssetManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

@Deprecated
public class AndroidOpenSLESAudio {
    private static String TAG = AndroidOpenSLESAudio.class.getName();
    /**
     * A larger requested count is cut down to this, so 50 becomes 30.
     */
    private static final int MAX_PLAYER_OBJECT = 30;
    // Load the native library on startup.
    static {
        System.loadLibrary("NativeAudio"); //这里要对应我们.so文件的名字
    };
    private static AssetManager assetManager ;
    private static int maxPlayerCount = MAX_PLAYER_OBJECT;
    /**
     * Ids in play order, with the oldest at index 0; entries leave only through the eviction in
     * play.
     */
    private static List<Integer>  playList = new ArrayList<Integer>();
    public AndroidOpenSLESAudio(int maxConcurrentCount,Activity activity) {
        assetManager = activity.getAssets();
        maxPlayerCount = maxConcurrentCount;
        if (maxConcurrentCount > MAX_PLAYER_OBJECT) {
            maxPlayerCount = MAX_PLAYER_OBJECT;
        }
        createEngine(maxPlayerCount);
    }

    public int load(String audioname) {
        return native_load(assetManager,audioname);
    }

    public int play(String audioname,float volume) {
        Log.d(TAG,"play audio:" + audioname + " volume:" + volume);

        // At the limit, removeCount + 1 entries are taken from the front, so the list drops below
        // the limit before the new id is added. For example, with 30 ids and a limit of 30,
        // removeCount is 0 and only index 0 goes. Each id is stopped and released before it is
        // removed, because both calls ignore ids no longer in the list.
        if (playList.size() >= maxPlayerCount) {
            int  removeCount = playList.size() - maxPlayerCount;
            Log.d(TAG,"removeCount :" + removeCount);
            for(int i =  removeCount ; i>= 0; i--) {
                int soundID = playList.get(i);
                stop(soundID);
                release(soundID);
                playList.remove(i);
            }
            Log.d(TAG,"play audio:" + audioname + " after clear");
        }
        // Each play loads its own native player rather than reusing the result of load; a negative
        // id means no player could be had.
        int soundID = native_load(assetManager,audioname);
        if (soundID < 0 ) {
            Log.d(TAG,"no player object");
            soundID = -1;
        } else {
            Log.d(TAG,"play audio:" + audioname + " soundID:" + soundID);
            // The id is added before setVolume because setVolume only acts on listed ids.
            playList.add(soundID);
            setVolume(soundID,volume);
            native_cache_play(soundID);
        }
        return soundID;
    }

    public void pause(int soundID) {
        if (playList.contains(soundID)) {
            native_pause(soundID);
        }
    }

    public void stop(int soundID) {
        if (playList.contains(soundID)) {
            native_stop(soundID);
        }
    }

    public void setVolume(int soundID, float volume) {
        if (playList.contains(soundID)) {
            //0.0~1.0->[-3000-0]
            int realVolume = 0;
            // This is a linear map: 0.5 gives -3000 * 0.5 = -1500, 0 gives -3000, and 1 or more
            // gives 0.
            if (volume < 1.0f) {
                realVolume = (int) (-3000 * (1 - volume));
            }
            native_set_volume(soundID,realVolume);
        }
    }

    public int getDuration(int channel) {
        return native_get_duration(channel);
    }

    public void release(int soundID) {
        Log.d(TAG,"release soundID:" + soundID);
        if (playList.contains(soundID)) {
            native_release(soundID);
        }
    }

    /**
     * A native method that is implemented by the 'NativeAudio' native library,
     * which is packaged with this application.
     */
    public final native void createEngine(int maxPlayerCount);
    public final native void native_load_resource(AssetManager assetManager,String[] names);
    public final native int native_load(AssetManager assetManager, String audioname);
    public final native int native_cache_play(String audioname);
    private final native void native_cache_play(int soundID);
    private final native void native_stop(int soundID);
    private final native void native_release(int soundID);
    private final native void native_set_volume(int soundID,int leftVoice);
    private final native void native_pause(int soundID);
    private final native int native_get_duration(int soundID);
    public final native void destroyEngine();
}
