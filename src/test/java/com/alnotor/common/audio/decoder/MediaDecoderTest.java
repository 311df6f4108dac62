/*
 * Checks MediaDecoder on test assets. Decoding ding.wav must hand the listener an Audio whose
 * name, 24000 Hz rate, 2 channels and buffer match the WAV file. A missing asset and an MP3 must
 * never reach the listener. wavPcm is public and static so that other tests can compare played
 * bytes against the same PCM.
 */
package com.alnotor.common.audio.decoder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class MediaDecoderTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** The PCM of a test WAV asset: all that follows its 44-byte header. */
    public static byte[] wavPcm(Activity activity, String name) throws Exception {
        try (InputStream in = activity.getAssets().open(name)) {
            byte[] file = in.readAllBytes();
            // Relies on the data chunk starting right after a plain 44-byte header; anything else
            // in the file would end up in the result.
            return Arrays.copyOfRange(file, 44, file.length);
        }
    }

    @Test
    public void decodesWavAssetToItsPcm() throws Exception {
        // The result is read right after decodeMedia, so the test relies on the listener being
        // called before decodeMedia returns.
        AtomicReference<MediaDecoder.Audio> decoded = new AtomicReference<>();
        MediaDecoder decoder = new MediaDecoder(activity);
        decoder.setDecoderListener((srcPath, audio) -> decoded.set(audio));
        decoder.decodeMedia("ding.wav");

        MediaDecoder.Audio audio = decoded.get();
        assertEquals("ding.wav", audio.getAudioName());
        assertEquals(24000, audio.getSampleRate());
        assertEquals(2, audio.getChannelCount());
        assertArrayEquals(wavPcm(activity, "ding.wav"), audio.getBuffer());
    }

    @Test
    public void assetsItCannotDecodeNeverReachTheListener() {
        MediaDecoder decoder = new MediaDecoder(activity);
        // Any listener call fails the test, naming the path it was given.
        decoder.setDecoderListener((srcPath, audio) -> fail(srcPath));
        decoder.decodeMedia("missing.wav");
        // The extractor finds no audio track in an MP3 here.
        decoder.decodeMedia("ding.mp3");
    }
}
