package com.alnotor.common.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.media.AudioTrack;

import com.alnotor.common.audio.decoder.MediaDecoderTest;

import org.junit.After;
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
    private final ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> {
        synchronized (written) {
            written.write(data, 0, data.length);
        }
    };

    @After
    public void removeListener() {
        ShadowAudioTrack.removeAudioDataListener(listener);
    }

    /** Loads the asset, waits for its decode, plays it and returns what reached the AudioTrack. */
    private byte[] loadAndPlay(AudioTrackAudio audio, String name, int expectedBytes) throws Exception {
        ShadowAudioTrack.addAudioDataListener(listener);
        audio.load(name);
        long deadline = System.currentTimeMillis() + 10000;
        int played;
        while ((played = audio.play(name, 0.8f)) == -1 && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        assertEquals(1, played);
        return awaitWritten(expectedBytes, deadline);
    }

    private byte[] awaitWritten(int expectedBytes, long deadline) throws InterruptedException {
        while (written.size() < expectedBytes && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        synchronized (written) {
            byte[] bytes = written.toByteArray();
            written.reset();
            return bytes;
        }
    }

    @Test
    public void streamModePlaysDecodedPcm() throws Exception {
        AudioTrackAudio audio = new AudioTrackAudio(activity, AudioTrack.MODE_STREAM);
        assertEquals(-1, audio.play("tap.wav", 0.8f));
        byte[] pcm = MediaDecoderTest.wavPcm(activity, "tap.wav");
        assertArrayEquals(pcm, loadAndPlay(audio, "tap.wav", pcm.length));
        assertEquals(-1, audio.getConcurrentCount());

        // Released players are made anew by the next play.
        audio.releaseAudioPlayer();
        assertEquals(1, audio.play("tap.wav", 0.8f));
        assertArrayEquals(pcm, awaitWritten(pcm.length, System.currentTimeMillis() + 10000));
    }

    @Test
    public void staticModePlaysDecodedPcm() throws Exception {
        AudioTrackAudio audio = new AudioTrackAudio(activity, AudioTrack.MODE_STATIC);
        byte[] pcm = MediaDecoderTest.wavPcm(activity, "ding.wav");
        assertArrayEquals(pcm, loadAndPlay(audio, "ding.wav", pcm.length));
    }
}
