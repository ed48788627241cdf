package com.belsavex.medmwt.diary;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.belsavex.logger.Logger;

/**
 * Started by AlarmReceiver before the engine handles an alarm, so the process runs as a service
 * while it does.
 */
public class HealthService extends Service
{
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        Logger.str("HealthService.onStartCommand(" + (intent != null ? intent.getAction() : null) + ")");
        // Not restarted after the process is killed; there is nothing here to resume.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Binding is refused.
        return null;
    }
}
