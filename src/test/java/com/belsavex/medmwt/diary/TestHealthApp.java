package com.belsavex.medmwt.diary;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

import com.google.firebase.FirebaseApp;
import com.google.firebase.sessions.SessionLifecycleService;

import org.robolectric.Robolectric;

/**
 * HealthApp as the tests run it. On a device Firebase's own content provider (in the manifest)
 * initialises Firebase before the application's onCreate, and binding to Firebase's session
 * service (in the manifest too) reaches that service; Robolectric does neither by itself, so this
 * does both at that point.
 */
public class TestHealthApp extends HealthApp
{
    @Override
    public void onCreate()
    {
        // The binder comes from a created SessionLifecycleService, so a bind to that component
        // gets a connection.
        shadowOf(this).setComponentNameAndServiceForBindService(new ComponentName(this, SessionLifecycleService.class),
                Robolectric.buildService(SessionLifecycleService.class).create().get().onBind(new Intent()));
        FirebaseApp.initializeApp(this);
        // Last, so HealthApp's own start, Crashlytics included, finds Firebase ready.
        super.onCreate();
    }
}
