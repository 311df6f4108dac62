/*
 * Checks AndroidOpenSLESAudio against the player shadow. An instance limited to 2 players fills
 * both with loads, so a play is expected to return -1. A fresh instance then plays names it never
 * loaded itself. Its players get volumes of -1500 for 0.5 and 0 for 1.0, and a third play on two
 * players drops the oldest one.
 */
package com.alnotor.common.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.alnotor.stubs.ShadowAndroidOpenSLESAudio;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
public class AndroidOpenSLESAudioTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** One method, since the class keeps its play list in static fields across instances. */
    @Test
    public void playsWithinLimitAndMapsVolume() {
        AndroidOpenSLESAudio full = new AndroidOpenSLESAudio(2, activity);
        assertTrue(full.load("tap.wav") > 0);
        assertTrue(full.load("ding.wav") > 0);
        assertEquals(-1, full.play("tap.wav", 0.8f));
        // Clears the shadow's players and preloaded assets, so the second instance starts with
        // none held.
        full.destroyEngine();

        AndroidOpenSLESAudio audio = new AndroidOpenSLESAudio(2, activity);
        ShadowAndroidOpenSLESAudio players = Shadow.extract(audio);
        int first = audio.play("ding.wav", 0.5f);
        // 0.5 is expected to reach the player as -1500, and 1.0 (below) as 0.
        assertEquals(-1500, players.getPlayer(first).volume);
        // The shadow reads 250 ms from ding.wav's WAV header.
        assertEquals(250, audio.getDuration(first));
        int second = audio.play("tap.wav", 1.0f);
        assertEquals(0, players.getPlayer(second).volume);
        assertEquals(ShadowAndroidOpenSLESAudio.PLAYING, players.getPlayer(second).state);

        int third = audio.play("tap.wav", 0.8f);
        // With only two players, the third play is expected to release the first, so that player's
        // id no longer maps to anything.
        assertNull(players.getPlayer(first));
        // Ids keep rising, so the new player's id is above the second one's, not a reused slot.
        assertTrue(third > second);
        audio.pause(third);
        assertEquals(ShadowAndroidOpenSLESAudio.PAUSED, players.getPlayer(third).state);
    }
}
