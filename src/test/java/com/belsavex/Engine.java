package com.belsavex;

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
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("native"))
            if (item.msg.startsWith(prefix))
                calls.add(item.msg);
        return calls;
    }

    /** What the stand-in's method returns from now on, until clearAnswers. */
    public static void answer(String method, String value)
    {
        System.setProperty("native." + method, value);
    }

    public static void clearAnswers()
    {
        for (String key : System.getProperties().stringPropertyNames())
            if (key.startsWith("native."))
                System.clearProperty(key);
    }
}
