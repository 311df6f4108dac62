package com.alnotor.stubs;

import android.content.res.AssetManager;

import com.alnotor.common.audio.AndroidOpenSLESAudio;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Plain stand-in for the natives of the device library NativeAudio, whose OpenSL ES players are a
 * device: it keeps each player's asset, state and volume, and plays nothing.
 */
@Implements(AndroidOpenSLESAudio.class)
public class ShadowAndroidOpenSLESAudio {
    public static final int STOPPED = 0;
    public static final int PLAYING = 1;
    public static final int PAUSED = 2;

    /** A player of the engine, holding one opened asset. */
    public static class Player {
        public final byte[] asset;
        public int state = STOPPED;
        public int volume;

        Player(byte[] asset) {
            this.asset = asset;
        }
    }

    private int playerCount;
    private int lastId;
    private final Map<Integer, Player> players = new HashMap<>();
    private final Map<String, byte[]> openedAhead = new HashMap<>();

    /** The player of an id, or null when it was never loaded or is released. */
    public Player getPlayer(int soundID) {
        return players.get(soundID);
    }

    @Implementation
    protected void createEngine(int res) {
        playerCount = res;
    }

    @Implementation
    protected void native_load_resource(AssetManager assetManager, String[] names) {
        for (String name : names) {
            byte[] asset = open(assetManager, name);
            if (asset != null) {
                openedAhead.put(name, asset);
            }
        }
    }

    @Implementation
    protected int native_load(AssetManager assetManager, String audioname) {
        return take(open(assetManager, audioname));
    }

    @Implementation
    protected int native_cache_play(String audioname) {
        int id = take(openedAhead.get(audioname));
        if (id > 0) {
            native_cache_play(id);
        }
        return id;
    }

    @Implementation
    protected void native_cache_play(int soundID) {
        setState(soundID, PLAYING);
    }

    @Implementation
    protected void native_stop(int soundID) {
        setState(soundID, STOPPED);
    }

    @Implementation
    protected void native_pause(int soundID) {
        setState(soundID, PAUSED);
    }

    @Implementation
    protected void native_release(int soundID) {
        players.remove(soundID);
    }

    @Implementation
    protected void native_set_volume(int soundID, int leftVoice) {
        Player player = players.get(soundID);
        if (player != null) {
            player.volume = leftVoice;
        }
    }

    /** The asset's length in milliseconds from its WAV header, or -1 when it has none. */
    @Implementation
    protected int native_get_duration(int soundID) {
        Player player = players.get(soundID);
        Wav wav = player == null ? null : Wav.parse(player.asset);
        return wav == null ? -1 : (int) (wav.durationUs() / 1000);
    }

    @Implementation
    protected void destroyEngine() {
        players.clear();
        openedAhead.clear();
        playerCount = 0;
    }

    /** Gives the asset a free player under a new id: -1 when none is free, -2 when it can't be opened. */
    private int take(byte[] asset) {
        if (players.size() >= playerCount) {
            return -1;
        }
        if (asset == null) {
            return -2;
        }
        players.put(++lastId, new Player(asset));
        return lastId;
    }

    private void setState(int soundID, int state) {
        Player player = players.get(soundID);
        if (player != null) {
            player.state = state;
        }
    }

    private static byte[] open(AssetManager assetManager, String name) {
        try (InputStream in = assetManager.open(name)) {
            return in.readAllBytes();
        } catch (IOException e) {
            return null;
        }
    }
}
