package com.belsavex.logger;

import android.util.Log;

/**
 * The app's log: every line goes to android.util.Log under one tag.
 */
public final class Logger
{
    public static final String TAG = "health";

    private Logger() {}

    public static void str(String message)
    {
        Log.i(TAG, message);
    }

    public static void err(String message, Throwable error)
    {
        Log.e(TAG, message, error);
    }

    /**
     * "01 A2 FF": two upper-case hex digits a byte, spaced.
     */
    public static String bytesToHex(byte[] bytes)
    {
        return toHex(bytes, " ");
    }

    /**
     * "01A2FF".
     */
    public static String bytesToHexNoSpaces(byte[] bytes)
    {
        return toHex(bytes, "");
    }

    private static String toHex(byte[] bytes, String separator)
    {
        StringBuilder builder = new StringBuilder();
        // An empty array gives an empty string; a null array throws.
        for (int i = 0; i < bytes.length; i++)
        {
            if (i > 0)
                builder.append(separator);
            // Masking stops sign extension: byte -1 prints as "FF", not "FFFFFFFF".
            builder.append(String.format("%02X", bytes[i] & 0xff));
        }
        return builder.toString();
    }
}
