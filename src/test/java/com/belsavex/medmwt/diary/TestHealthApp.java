package com.belsavex.medmwt.diary;

import com.google.firebase.FirebaseApp;

/**
 * HealthApp as the tests run it. On a device Firebase's own content provider (in the manifest)
 * initialises Firebase before the application's onCreate; Robolectric starts no provider first, so
 * this does the provider's work at that point.
 */
public class TestHealthApp extends HealthApp
{
    @Override
    public void onCreate()
    {
        FirebaseApp.initializeApp(this);
        super.onCreate();
    }
}
