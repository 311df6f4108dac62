/*
 * Tests AndroidSoundPoolAudio on a SoundPool that posts each load completion to the main looper.
 * With the class's own listener, one AudioManager.onAudioLoaded(true) line is logged under the
 * Unity tag, but only after the looper runs. With a caller's listener, the completions go to that
 * listener and nothing is logged. In both cases, repeated plays leave the concurrent count at the
 * pool's max of 4.
 */
package com.alnotor.common.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.SoundPool;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AndroidSoundPoolAudioTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Counts the Unity-tagged log lines that equal message exactly, out of all those logged so far
     * in the test.
     */
    private static long unityMessages(String message) {
        return ShadowLog.getLogsForTag("Unity").stream().filter(log -> log.msg.equals(message)).count();
    }

    @Test
    public void loadsNotifiesUnityOnceAndPlaysWithinMaxStreams() {
        AndroidSoundPoolAudio audio = new AndroidSoundPoolAudio(4, activity);
        audio.load("tap.wav");
        audio.load("ding.wav");
        // Completions wait on the main looper, so nothing can be logged before the idle below.
        assertEquals(0, unityMessages("AudioManager.onAudioLoaded(true)"));
        shadowOf(Looper.getMainLooper()).idle();
        // Two loads complete, yet exactly one message is expected: Unity hears once, not once per
        // sound.
        assertEquals(1, unityMessages("AudioManager.onAudioLoaded(true)"));

        assertTrue(audio.play("tap.wav", 0.8f) > 0);
        // A name that was never loaded has no sample and gives -1.
        assertEquals(-1, audio.play("never.wav", 0.8f));
        for (int i = 0; i < 6; i++) {
            audio.play("ding.wav", 1f);
        }
        // Seven plays in all, but the count stops at the 4 streams the pool was built with.
        assertEquals(4, audio.getConcurrentCount());
    }

    @Test
    public void listenerConstructorHandsOnCompletionsAndKeepsMaxStreams() {
        List<Integer> completed = new ArrayList<>();
        SoundPool.OnLoadCompleteListener listener = (pool, sampleId, status) -> completed.add(status);
        AndroidSoundPoolAudio audio = new AndroidSoundPoolAudio(4, activity, listener);
        audio.load("tap.wav");
        audio.load("ding.wav");
        shadowOf(Looper.getMainLooper()).idle();
        // Each load's status 0 reaches the caller's listener, one entry per load.
        assertEquals(List.of(0, 0), completed);
        // The caller's listener takes the place of the class's own, so no Unity message follows.
        assertEquals(0, unityMessages("AudioManager.onAudioLoaded(true)"));

        for (int i = 0; i < 6; i++) {
            audio.play("tap.wav", 1f);
        }
        assertEquals(4, audio.getConcurrentCount());
    }
}
