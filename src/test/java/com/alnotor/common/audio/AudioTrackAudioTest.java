package com.alnotor.common.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.media.AudioTrack;

import com.alnotor.common.audio.decoder.MediaDecoderTest;
import com.alnotor.stubs.ShadowDeviceAudioTrack;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
public class AudioTrackAudioTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final ByteArrayOutputStream written = new ByteArrayOutputStream();
    private volatile int writtenRate;
    /**
     * This runs on the track's writing thread. The lock on written keeps a write from landing
     * between awaitWritten's copy and its reset.
     */
    private final ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> {
        synchronized (written) {
            written.write(data, 0, data.length);
            writtenRate = format.getSampleRate();
        }
    };

    @Before
    public void addListener() {
        // The listener list is static. Removing the listener after each test keeps later tracks
        // from writing into this test's buffer.
        ShadowAudioTrack.addAudioDataListener(listener);
    }

    @After
    public void removeListener() {
        ShadowAudioTrack.removeAudioDataListener(listener);
    }

    /** Loads the asset, waits for its decode, plays it and returns what reached the AudioTrack. */
    private byte[] loadAndPlay(AudioTrackAudio audio, String name, int expectedBytes) throws Exception {
        audio.load(name);
        long deadline = System.currentTimeMillis() + 10000;
        int played;
        // play gives -1 until the asset's decode has finished. A successful play gives 1.
        while ((played = audio.play(name, 0.8f)) == -1 && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        assertEquals(1, played);
        // The same deadline is passed on, so load, play and write share the 10 s.
        return awaitWritten(expectedBytes, deadline);
    }

    private byte[] awaitWritten(int expectedBytes, long deadline) throws InterruptedException {
        while (written.size() < expectedBytes && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        synchronized (written) {
            byte[] bytes = written.toByteArray();
            // Resetting means the next wait only counts bytes from the next play.
            written.reset();
            return bytes;
        }
    }

    @Test
    public void streamModePlaysDecodedPcm() throws Exception {
        AudioTrackAudio audio = new AudioTrackAudio(activity, AudioTrack.MODE_STREAM);
        // Nothing is loaded yet, so there is nothing to play.
        assertEquals(-1, audio.play("tap.wav", 0.8f));
        byte[] pcm = MediaDecoderTest.wavPcm(activity, "tap.wav");
        assertArrayEquals(pcm, loadAndPlay(audio, "tap.wav", pcm.length));
        // This back end reports -1 rather than a count.
        assertEquals(-1, audio.getConcurrentCount());

        // Released players are made anew by the next play.
        audio.releaseAudioPlayer();
        assertEquals(1, audio.play("tap.wav", 0.8f));
        assertArrayEquals(pcm, awaitWritten(pcm.length, System.currentTimeMillis() + 10000));

        // A load after every queued path has decoded is still taken.
        byte[] ding = MediaDecoderTest.wavPcm(activity, "ding.wav");
        assertArrayEquals(ding, loadAndPlay(audio, "ding.wav", ding.length));

        Thread.sleep(300); // lets the preload that follows the decode end

        // With room for one track, ding.wav rebuilds the one player at its rate; tap.wav then
        // takes that player again, as no second one can be made.
        audio.releaseAudioPlayer();
        // After the release no track is live, so this allows exactly one.
        ShadowDeviceAudioTrack.setFreeTracks(1);
        assertEquals(1, audio.play("tap.wav", 0.8f));
        awaitWritten(pcm.length, System.currentTimeMillis() + 10000);
        assertEquals(1, audio.play("ding.wav", 0.8f));
        assertArrayEquals(ding, awaitWritten(ding.length, System.currentTimeMillis() + 10000));
        assertEquals(1, audio.play("tap.wav", 0.8f));
        assertArrayEquals(pcm, awaitWritten(pcm.length, System.currentTimeMillis() + 10000));

        // A device with no room leaves no player to play on.
        audio.releaseAudioPlayer();
        ShadowDeviceAudioTrack.setFreeTracks(0);
        assertEquals(-1, audio.play("tap.wav", 0.8f));
        // The limit is static. Lifting it and releasing the player keeps later tests from
        // inheriting it.
        ShadowDeviceAudioTrack.setFreeTracks(Integer.MAX_VALUE);
        audio.releaseAudioPlayer();
    }

    @Test
    public void staticModePlaysDecodedPcm() throws Exception {
        AudioTrackAudio audio = new AudioTrackAudio(activity, AudioTrack.MODE_STATIC);
        // Preloaded players are at 44100 Hz; ding.wav is at 24000 Hz.
        audio.preloadAudioPlayer(44100);
        byte[] pcm = MediaDecoderTest.wavPcm(activity, "ding.wav");
        assertArrayEquals(pcm, loadAndPlay(audio, "ding.wav", pcm.length));
        // The track is written at the file's 24000 Hz, not at the 44100 Hz of the preloaded
        // player.
        assertEquals(24000, writtenRate);
    }
}
