package com.alnotor.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.AudioTrack;
import android.os.Looper;

import com.alnotor.common.audio.AndroidAudio;
import com.alnotor.common.audio.AndroidOpenSLESAudio;
import com.alnotor.common.audio.AndroidSoundPoolAudio;
import com.alnotor.common.audio.AudioTrackAudio;
import com.alnotor.common.audio.OpenSLBufferPlayerPool;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Does what the game's AudioManager does with the plug-in, under Robolectric, Android's stand-in
 * here: with each back end, loads the sounds named in -Dsounds, waits for loading, plays each at
 * volume 0.8 and prints what came back. Run it as the README says:
 * mvn -q test -Dtest=AudioManagerExample -Dsounds=tap.wav,ding.mp3
 */
@RunWith(RobolectricTestRunner.class)
public class AudioManagerExample {
    private static final float VOLUME = 0.8f;
    private final Activity game = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * Names are split on commas only and not trimmed, so "tap.wav, ding.wav" asks for " ding.wav".
     */
    private final String[] sounds = System.getProperty("sounds", "tap.wav,ding.wav,ding.mp3").split(",");

    @Test
    public void run() throws Exception {
        AndroidSoundPoolAudio soundPool = new AndroidSoundPoolAudio(8, game);
        for (String sound : sounds) {
            soundPool.load(sound);
        }
        // SoundPool reports load completion on the main looper. Idling runs those callbacks so the
        // sounds count as loaded before the first play.
        shadowOf(Looper.getMainLooper()).idle();
        playAll("AndroidSoundPoolAudio", soundPool, 0);

        AudioTrackAudio audioTrack = new AudioTrackAudio(game, AudioTrack.MODE_STREAM);
        for (String sound : sounds) {
            audioTrack.load(sound);
        }
        // A play before the decode has finished gives -1: the game tries again, for 3 s at most.
        playAll("AudioTrackAudio", audioTrack, 3000);

        OpenSLBufferPlayerPool bufferPool = new OpenSLBufferPlayerPool(8, game);
        // The engine must exist before load. Under Robolectric, createEngine is what makes the
        // channels, and without it every play gives -1.
        bufferPool.createEngine();
        for (String sound : sounds) {
            bufferPool.load(sound);
        }
        playAll("OpenSLBufferPlayerPool", bufferPool, 0);

        // Each load and each play takes one of the 8 players. Three sounds therefore use 6 of
        // them, and a fifth sound would find none.
        AndroidOpenSLESAudio openSLES = new AndroidOpenSLESAudio(8, game);
        for (String sound : sounds) {
            openSLES.load(sound);
            System.out.println("AndroidOpenSLESAudio play " + sound + " -> " + openSLES.play(sound, VOLUME));
        }

        // The plug-in's calls to the game are logged under the tag Unity, for example
        // AudioManager.onAudioLoaded(true) once SoundPool's loads complete.
        for (ShadowLog.LogItem message : ShadowLog.getLogsForTag("Unity")) {
            System.out.println("Unity got " + message.msg);
        }
    }

    private void playAll(String backEnd, AndroidAudio audio, long retryMillis) throws InterruptedException {
        // The deadline is set once for all sounds, so retryMillis bounds the whole loop. With 0,
        // each sound is tried exactly once.
        long deadline = System.currentTimeMillis() + retryMillis;
        for (String sound : sounds) {
            int result;
            // After the deadline, a -1 is printed as it stands.
            while ((result = audio.play(sound, VOLUME)) == -1 && System.currentTimeMillis() < deadline) {
                Thread.sleep(20);
            }
            System.out.println(backEnd + " play " + sound + " -> " + result);
        }
        System.out.println(backEnd + " getConcurrentCount -> " + audio.getConcurrentCount());
    }
}
