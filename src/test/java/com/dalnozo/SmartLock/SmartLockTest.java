/*
 * Tests, under Robolectric, that SmartLock reports activity results and calls made without the
 * sign-in service to the Engine, whose recorded calls are read back as strings. Each test gets a
 * fresh HealthActivity with a SmartLock whose listener is set to 7, which is why 7 leads every
 * expected call. Teardown runs the activity through pause, stop and destroy.
 */
package com.dalnozo.SmartLock;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.belsavex.Engine;
import com.belsavex.medmwt.diary.HealthActivity;
import com.google.android.gms.auth.api.credentials.Credential;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SmartLockTest
{
    /**
     * Request codes fed to onActivityResult: the assertions expect READ results to come out as
     * onReadResult and SAVE results as onSaveResult.
     */
    private static final int READ = 22344;
    private static final int SAVE = 38723;
    private ActivityController<HealthActivity> controller;
    private HealthActivity activity;
    private SmartLock smartLock;

    @Before
    public void start()
    {
        controller = Robolectric.buildActivity(HealthActivity.class).setup();
        activity = controller.get();
        smartLock = SmartLock.create(activity);
        smartLock.setListener(7);
    }

    @After
    public void finish()
    {
        controller.pause().stop().destroy();
    }

    @Test
    public void theChosenCredentialReachesTheEngineAndOtherResultsReportFailure()
    {
        Credential credential = new Credential.Builder("ann@example.org").setPassword("s3cret").build();
        // With RESULT_OK, the credential's id and password travel in the intent extra and are
        // expected to be reported with true.
        shadowOf(activity).callOnActivityResult(READ, Activity.RESULT_OK, new Intent().putExtra(Credential.EXTRA_KEY, credential));
        // A cancelled read with no intent is expected to report false with null id and password.
        shadowOf(activity).callOnActivityResult(READ, Activity.RESULT_CANCELED, null);
        assertEquals(Arrays.asList("SmartLock.onReadResult(7, true, ann@example.org, s3cret)", "SmartLock.onReadResult(7, false, null, null)"),
                Engine.calls("SmartLock.onReadResult"));
        // Save results carry no intent, so only the result code decides whether true or false is
        // reported.
        shadowOf(activity).callOnActivityResult(SAVE, Activity.RESULT_OK, null);
        shadowOf(activity).callOnActivityResult(SAVE, Activity.RESULT_CANCELED, null);
        assertEquals(Arrays.asList("SmartLock.onSaveResult(7, true)", "SmartLock.onSaveResult(7, false)"),
                Engine.calls("SmartLock.onSaveResult"));
    }

    @Test
    public void withoutTheSignInServiceReadAndSaveReportFailure() throws Exception
    {
        // The test name says no sign-in service is present; Engine.waitFor waits until one
        // onReadResult call is recorded rather than reading the list at once.
        smartLock.readCredentials();
        assertEquals(Arrays.asList("SmartLock.onReadResult(7, false, null, null)"), Engine.waitFor("SmartLock.onReadResult", 1));
        smartLock.saveCredentials("ann@example.org", "s3cret");
        assertEquals(Arrays.asList("SmartLock.onSaveResult(7, false)"), Engine.waitFor("SmartLock.onSaveResult", 1));
    }
}
