package com.belsavex;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/**
 * What reached the engine stand-in (stubs/native), and what it answers.
 */
public final class Engine
{
    private Engine() {}

    /** The calls that start with prefix, one line each, in order. */
    public static List<String> calls(String prefix)
    {
        List<String> calls = new ArrayList<String>();
        // Only lines logged under the "native" tag count as calls.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("native"))
            if (item.msg.startsWith(prefix))
                calls.add(item.msg);
        return calls;
    }

    /**
     * The calls that start with prefix, once there are count of them or five seconds have passed;
     * meanwhile the main looper runs what is due on it.
     */
    public static List<String> waitFor(String prefix, int count) throws InterruptedException
    {
        // At most 500 rounds of 10 ms: five seconds.
        for (int i = 0; i < 500 && calls(prefix).size() < count; i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // One more idle, so what the last call posted runs before the calls are read.
        shadowOf(Looper.getMainLooper()).idle();
        return calls(prefix);
    }

    /** What the stand-in's method returns from now on, until clearAnswers. */
    public static void answer(String method, String value)
    {
        // A system property, seen by every thread and kept across tests until clearAnswers.
        System.setProperty("native." + method, value);
    }

    public static void clearAnswers()
    {
        for (String key : System.getProperties().stringPropertyNames())
            if (key.startsWith("native."))
                System.clearProperty(key);
    }
}
