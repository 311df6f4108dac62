/*
 * Checks that OpenSLBufferPlayerPool plays a loaded WAV and a loaded MP3 on two different
 * channels. It gives -1 for a name never loaded, for a loaded OGG and, after release, for every
 * play.
 */
package com.alnotor.common.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OpenSLBufferPlayerPoolTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void loadsAndPlaysWavAndMp3UntilReleased() {
        OpenSLBufferPlayerPool pool = new OpenSLBufferPlayerPool(4, activity);
        pool.createEngine();
        // createEngine is expected to set engineCreated, which the pool's other calls can check.
        assertTrue(pool.engineCreated);
        pool.load("tap.wav");
        pool.load("ding.mp3");
        pool.load("tap.ogg");

        int wavChannel = pool.play("tap.wav", 0.8f);
        int mp3Channel = pool.play("ding.mp3", 0.8f);
        assertTrue(wavChannel >= 0 && mp3Channel >= 0);
        assertNotEquals(wavChannel, mp3Channel);
        assertEquals(-1, pool.play("never.wav", 0.8f));
        // The OGG was loaded, yet it is expected to be unplayable.
        assertEquals(-1, pool.play("tap.ogg", 0.8f));

        // Release frees the channels and samples, so even tap.wav can no longer play.
        pool.release();
        assertEquals(-1, pool.play("tap.wav", 0.8f));
    }
}
