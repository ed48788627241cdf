/*
 * Checks the text-to-speech work service under Robolectric. sayText schedules a job and clearQueue
 * cancels it and stops speech. A work item creates a speech engine, speaks at the rate and pitch
 * from secure settings once the engine reports a successful init, and blocks until the speech is
 * done. An engine whose init fails is dropped, and the next message creates a new one. The engine
 * is held in a shared static, so every test resets it first.
 */
package com.belsavex.TextToSpeech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TextToSpeechServiceTest
{
    private final Application app = RuntimeEnvironment.getApplication();
    private final JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    private TextToSpeechService service;

    @Before
    public void start()
    {
        // Clearing the shared engine keeps one test from seeing an engine made by another.
        TextToSpeechService.Companion.setTts(null);
        service = Robolectric.buildService(TextToSpeechService.class).create().get();
    }

    /** One work item, handled off the main thread as JobIntentService does. */
    private Thread work(String text)
    {
        // onHandleWork blocks until speech ends, so it runs on its own thread while the test
        // drives the main looper.
        Thread work = new Thread(() -> service.onHandleWork(new Intent().putExtra(TextToSpeechService.Companion.getKEY_MESSAGE(), text)));
        work.start();
        return work;
    }

    /** The engine that the service has made, other than the one given. */
    private static TextToSpeech engine(TextToSpeech other) throws InterruptedException
    {
        TextToSpeech tts = null;
        // Polls for up to 200 × 10 ms, about 2 s; on timeout it returns null or the excluded
        // engine itself.
        for (int i = 0; i < 200 && ((tts = TextToSpeechService.Companion.getTts()) == null || tts == other); i++)
            Thread.sleep(10);
        return tts;
    }

    /** Speech is the engine's: it reports on the main thread, while the work item waits for it. */
    private static void speakUntilDone(ShadowTextToSpeech shadow, Thread work) throws InterruptedException
    {
        // Reporting a successful init is what lets the waiting work item speak.
        shadow.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        for (int i = 0; i < 200 && shadow.getLastSpokenText() == null; i++)
            Thread.sleep(10);
        // The text has been spoken but not yet reported done, so the work item must still be
        // waiting.
        assertTrue(work.isAlive());
        for (int i = 0; i < 200 && work.isAlive(); i++)
        {
            // Runs what is posted to the main looper, where the engine reports, then gives the
            // work thread up to 10 ms to end, for about 2 s at most.
            shadowOf(Looper.getMainLooper()).idle();
            work.join(10);
        }
        assertFalse(work.isAlive());
    }

    @Test
    public void sayTextQueuesWorkThatClearQueueDrops()
    {
        TextToSpeechService.sayText(app, "Good morning");
        assertNotNull(jobs.getPendingJob(TextToSpeechService.Companion.getJOB_ID()));

        TextToSpeechService.clearQueue(app);
        assertNull(jobs.getPendingJob(TextToSpeechService.Companion.getJOB_ID()));
    }

    @Test
    public void theServiceSpeaksAtTheSystemRateAndPitchAndTheWorkLastsUntilSpoken() throws Exception
    {
        // Secure settings rate 150 and pitch 80 must reach the engine's speech parameters
        // unchanged.
        Settings.Secure.putInt(app.getContentResolver(), "tts_default_rate", 150);
        Settings.Secure.putInt(app.getContentResolver(), "tts_default_pitch", 80);

        Thread work = work("Good morning");
        TextToSpeech tts = engine(null);
        assertNotNull(tts);
        ShadowTextToSpeech shadow = shadowOf(tts);
        speakUntilDone(shadow, work);
        assertEquals("Good morning", shadow.getLastSpokenText());
        // The engine's private parameter bundle is read by reflection to see the values that were
        // applied.
        Bundle params = ReflectionHelpers.getField(tts, "mParams");
        assertEquals(150, params.getInt(TextToSpeech.Engine.KEY_PARAM_RATE));
        assertEquals(80, params.getInt(TextToSpeech.Engine.KEY_PARAM_PITCH));

        // clearQueue also stops the current engine, not only the pending job.
        TextToSpeechService.clearQueue(app);
        assertTrue(shadow.isStopped());
    }

    @Test
    public void anEngineThatFailsToStartIsDroppedAndTheNextMessageStartsAnother() throws Exception
    {
        Thread work = work("Good morning");
        TextToSpeech failed = engine(null);
        // A failed init must end the work item without speaking; join gives it up to 2 s.
        shadowOf(failed).getOnInitListener().onInit(TextToSpeech.ERROR);
        work.join(2000);

        work = work("Good evening");
        // Waits for an engine other than the failed one, which shows the failed engine was
        // dropped.
        TextToSpeech tts = engine(failed);
        assertNotSame(failed, tts);
        speakUntilDone(shadowOf(tts), work);
        assertEquals("Good evening", shadowOf(tts).getLastSpokenText());
        assertNull(shadowOf(failed).getLastSpokenText());
    }
}
