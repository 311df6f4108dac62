/*
 * Decodes ding.mp3 with all three MP3 decoders and checks that they agree. AMadDecoder's
 * getAllAudioBuf pads its samples up to whole 8192-sample blocks. Its first getAudioFileSize
 * samples must match the decodeMp3ToPcm output of BMadDecoder and CMadDecoder. Both of those give
 * null for a missing asset.
 */
package com.alnotor.common.audio.decoder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MadDecoderTest {
    private final AssetManager assets = RuntimeEnvironment.getApplication().getAssets();

    @Test
    public void decodersAgreeOnMp3Pcm() {
        AMadDecoder aDecoder = new AMadDecoder();
        assertEquals(0, aDecoder.load(assets, "ding.mp3"));
        assertEquals(44100, aDecoder.getAudioSampleRate());
        int size = aDecoder.getAudioFileSize();
        short[] all = aDecoder.getAllAudioBuf();
        aDecoder.release();

        // 0.2 s of tone at 44100 Hz, mono
        assertTrue(size >= 8820);
        // The buffer comes in whole 8192-sample blocks: a size of 8820 would give 16384, which is
        // two blocks.
        assertEquals(0, all.length % 8192);
        // At most one block of padding: the length lies in [size, size + 8192).
        assertTrue(all.length >= size && all.length < size + 8192);
        short[] pcm = new BMadDecoder().decodeMp3ToPcm(assets, "ding.mp3");
        // Cutting the padding off at size must leave exactly the samples BMadDecoder gives.
        assertArrayEquals(pcm, Arrays.copyOf(all, size));
        assertArrayEquals(pcm, new CMadDecoder().decodeMp3ToPcm(assets, "ding.mp3"));
    }

    @Test
    public void decodeMp3ToPcmIsNullForMissingAsset() {
        assertNull(new BMadDecoder().decodeMp3ToPcm(assets, "missing.mp3"));
        assertNull(new CMadDecoder().decodeMp3ToPcm(assets, "missing.mp3"));
    }
}
