/*
 * Schedules wake-up alarms from JSON option strings and hands each fired alarm's id back to native
 * code. set() reads "time" in seconds, wraps the whole JSON in a broadcast PendingIntent aimed at
 * this receiver and registers it with AlarmManager. onReceive() reads "id" from the same JSON and
 * calls onAlarm. Request codes rotate through a fixed number of slots, which is what lets
 * cancelAll() cancel everything by rebuilding one PendingIntent per slot. When both static name
 * fields are non-empty, onReceive() also launches that activity on versions below Q.
 */
package com.belsavex.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.belsavex.logger.Logger;
import com.belsavex.network.Network;

import org.json.JSONObject;

public class Alarm extends BroadcastReceiver
{
    public static native void onAlarm(String str);

    /**
     * Slots are request codes 0 to 9, so at most ten alarms are pending; the eleventh set() reuses
     * slot 0 and replaces the first alarm.
     */
    final static int N_MAX_ALARMS = 10;
    static int m_nLastAlarmRequestCode = 0;

    public static String m_strPackageName = "";
    public static String m_strActivityClassName = "";

    public static void cancelAll(Context context)
    {
        Logger.str("Alarm.cancelAll");
        if (context == null)
            return;
        context = context.getApplicationContext();
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null)
            return;
        for (int i = 0; i < N_MAX_ALARMS; i++)
        {
            // PendingIntent matching ignores extras, so an empty JSON still yields the intent
            // registered for slot i.
            PendingIntent pendingIntent = createPendingIntent(context, "", i);
            if (pendingIntent != null)
            {
                alarmManager.cancel(pendingIntent);
            }
        }
    }

    public static PendingIntent createPendingIntent(Context context, String strJSON, int nRequestCode)
    {
        if (context == null) return null;
        context = context.getApplicationContext();
        Intent intent = new Intent(context, Alarm.class);
        intent.setAction("com.belsavex.ALARM");
        intent.putExtra("options", strJSON);
        // With FLAG_UPDATE_CURRENT, a request code that is already in use keeps its PendingIntent
        // but takes the new "options" extra.
        return PendingIntent.getBroadcast(context, nRequestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Returns 0 when the string is not valid JSON; otherwise it returns the "time" field, with 0
     * as the default.
     */
    public static int getTime(String strJSON)
    {
        JSONObject objOptions = null;
        try
        {
            objOptions = new JSONObject(strJSON);
        }
        catch (Exception e) {}
        return objOptions != null ? Network.getInt(objOptions, "time", 0) : 0;
    }

    public static boolean set(Context context, String strJSON)
    {
        Logger.str("Alarm.set(" + strJSON + ")");
        if (context == null)
            return false;
        context = context.getApplicationContext();
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null)
        {
            return false;
        }

        int time = getTime(strJSON);
        Logger.str("Alarm.set: time = " + time);
        long current_time = System.currentTimeMillis();
        Logger.str("Alarm.set: current time = " + current_time);

        // Picks the slot and advances the counter, for example counter 12 gives slot 2 and leaves
        // 13.
        PendingIntent pendingIntent = createPendingIntent(context, strJSON, (m_nLastAlarmRequestCode++) % N_MAX_ALARMS);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        {
            // From Android 12, exact alarms need permission; without it the inexact set() lets the
            // system delay delivery.
            if (alarmManager.canScheduleExactAlarms())
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, (long)time * 1000, pendingIntent);
            else
                alarmManager.set(AlarmManager.RTC_WAKEUP, (long)time * 1000, pendingIntent);
        }
        else
        {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, (long)time * 1000, pendingIntent);
        }
        return true;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String strJSON = intent == null ? null : intent.getStringExtra("options");
        if (strJSON != null && !strJSON.isEmpty())
        {
            Logger.str("Alarm.onReceive: json = " + strJSON);

            JSONObject objOptions;
            String strId;
            try
            {
                objOptions = new JSONObject(strJSON);
                // Any parse or lookup failure is logged and the alarm is dropped without calling
                // native code.
                strId = Network.getString(objOptions, "id");
            }
            catch (Exception e)
            {
                Logger.str("Error getting alarm ID");
                return;
            }

            try
            {
                objOptions = new JSONObject(strJSON);
            }
            catch (Exception ignored) {
                objOptions = null;
            }

            if (objOptions != null)
            {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
                {
                    // The class name is built as package plus "." plus activity name, for example
                    // "a.b" and "Main" give "a.b.Main"; NEW_TASK is needed because a receiver has
                    // no activity task.
                    if (!m_strPackageName.isEmpty() && !m_strActivityClassName.isEmpty())
                        context.startActivity(new Intent().setClassName(m_strPackageName, m_strPackageName + "." + m_strActivityClassName).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
                onAlarm(strId);
            }
        }
    }
}
