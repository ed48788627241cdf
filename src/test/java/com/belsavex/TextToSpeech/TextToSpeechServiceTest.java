package com.belsavex.TextToSpeech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;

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

    @Test
    public void sayTextQueuesWorkThatClearQueueDrops()
    {
        TextToSpeechService.sayText(app, "Good morning");
        assertNotNull(jobs.getPendingJob(TextToSpeechService.Companion.getJOB_ID()));

        TextToSpeechService.clearQueue(app);
        assertNull(jobs.getPendingJob(TextToSpeechService.Companion.getJOB_ID()));
    }

    @Test
    public void theServiceSpeaksAtTheSystemRateAndPitch() throws Exception
    {
        Settings.Secure.putInt(app.getContentResolver(), "tts_default_rate", 150);
        Settings.Secure.putInt(app.getContentResolver(), "tts_default_pitch", 80);
        TextToSpeechService.Companion.setTts(null);
        TextToSpeechService service = Robolectric.buildService(TextToSpeechService.class).create().get();

        service.onHandleWork(new Intent().putExtra(TextToSpeechService.Companion.getKEY_MESSAGE(), "Good morning"));
        TextToSpeech tts = null;
        for (int i = 0; i < 200 && (tts = TextToSpeechService.Companion.getTts()) == null; i++)
            Thread.sleep(10);
        assertNotNull(tts);
        ShadowTextToSpeech shadow = shadowOf(tts);
        // The engine's part: it reports itself ready.
        shadow.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        for (int i = 0; i < 200 && shadow.getLastSpokenText() == null; i++)
            Thread.sleep(10);
        assertEquals("Good morning", shadow.getLastSpokenText());
        Bundle params = ReflectionHelpers.getField(tts, "mParams");
        assertEquals(150, params.getInt(TextToSpeech.Engine.KEY_PARAM_RATE));
        assertEquals(80, params.getInt(TextToSpeech.Engine.KEY_PARAM_PITCH));

        TextToSpeechService.clearQueue(app);
        assertTrue(shadow.isStopped());
    }
}
