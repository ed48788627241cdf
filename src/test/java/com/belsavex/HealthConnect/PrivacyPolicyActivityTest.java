/*
 * Checks how the privacy-policy activity reacts to the action it is started with. For the
 * rationale and permission-usage actions it opens the URL the engine answers with in a viewer and
 * finishes. When the URL is empty it opens nothing but still finishes. Any other action leaves the
 * activity open and never asks the engine for the URL.
 */
package com.belsavex.HealthConnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.belsavex.Engine;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrivacyPolicyActivityTest
{
    @After
    public void clear()
    {
        // The answer is held in system properties, so clearing it keeps one test's URL from
        // reaching the next.
        Engine.clearAnswers();
    }

    private PrivacyPolicyActivity open(String action)
    {
        // Only create() runs, so what is checked is what onCreate does.
        return Robolectric.buildActivity(PrivacyPolicyActivity.class, new Intent(action)).create().get();
    }

    @Test
    public void rationaleOpensTheEnginesUrlAndFinishes()
    {
        Engine.answer("getPrivacyPolicyURL", "https://example.org/privacy");
        PrivacyPolicyActivity activity = open("androidx.health.ACTION_SHOW_PERMISSIONS_RATIONALE");
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://example.org/privacy", opened.getDataString());
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void emptyUrlFinishesWithoutOpening()
    {
        // No URL is answered here, so the activity has nothing to open.
        PrivacyPolicyActivity activity = open("android.intent.action.VIEW_PERMISSION_USAGE");
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void otherActionsLeaveItOpen()
    {
        Engine.answer("getPrivacyPolicyURL", "https://example.org/privacy");
        PrivacyPolicyActivity activity = open(Intent.ACTION_MAIN);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
        // No engine call is recorded under the activity's name, so the URL was not even requested.
        assertEquals(0, Engine.calls("PrivacyPolicyActivity").size());
    }
}
