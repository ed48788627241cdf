package com.belsavex.medmwt.diary;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start (README): HealthApp, then HealthActivity created, started and resumed under
 * Robolectric; prints each call that reached the engine. Not one of the tests: Maven runs it only
 * when asked by name.
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
    @Test
    public void start()
    {
        Robolectric.buildActivity(HealthActivity.class).setup();
        // Calls reaching the engine are read back from the log tag native.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("native"))
            System.out.println("native: " + item.msg);
    }
}
