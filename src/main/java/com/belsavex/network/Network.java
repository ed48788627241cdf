package com.belsavex.network;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON helpers for the engine's option strings, and the activity that a notification opens.
 */
public final class Network
{
    /**
     * Null until set; shared by the whole process.
     */
    public static Class<?> m_activityToOpen = null;

    private Network() {}

    /**
     * The value under key as an int (a numeric string counts), or defaultValue.
     */
    public static int getInt(JSONObject object, String key, int defaultValue)
    {
        // Missing or non-numeric values give defaultValue; a fraction is cut, so 2.9 or "2.9"
        // gives 2.
        return object.optInt(key, defaultValue);
    }

    /**
     * Throws when key is missing, so a caller can treat that as an error.
     */
    public static String getString(JSONObject object, String key) throws JSONException
    {
        // Non-string values come back as text: 5 gives "5".
        return object.getString(key);
    }
}
