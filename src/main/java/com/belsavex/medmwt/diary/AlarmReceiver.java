/*
 * Handles an alarm broadcast by logging it, starting HealthService with an explicit start action
 * on the application context, and then calling the native OnAlarm hook.
 */
package com.belsavex.medmwt.diary;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.belsavex.logger.Logger;

public class AlarmReceiver extends BroadcastReceiver
{
    public static native void OnAlarm();

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Logger.str("AlarmReceiver.onReceive()");
		context.startService(new Intent("com.belsavex.medmwt.diary.action.healthservice.START").setClass(context.getApplicationContext(), HealthService.class));
        OnAlarm();
    }
}
