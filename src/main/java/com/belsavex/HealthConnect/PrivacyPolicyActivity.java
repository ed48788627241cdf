/*
 * Opens the privacy policy page in a Custom Tab when the activity is launched for a Health Connect
 * permission rationale or permission usage request, then closes itself. The URL comes from a
 * native method, reached through the companion's private wrapper.
 */
package com.belsavex.HealthConnect;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.browser.customtabs.CustomTabsIntent;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class PrivacyPolicyActivity extends Activity
{
    private static native String getPrivacyPolicyURL();
    public static final Companion companion = new Companion(null);

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Only handle Health Connect permission rationale / permission usage requests
        if (!"androidx.health.ACTION_SHOW_PERMISSIONS_RATIONALE".equals(getIntent().getAction()))
        {
            if (!Intent.ACTION_VIEW_PERMISSION_USAGE.equals(getIntent().getAction()))
                return;
        }
        // A Custom Tabs intent is a plain view intent with extras for the browser, so it only
        // needs its data set before launch.
        Intent intent = new CustomTabsIntent.Builder().build().intent;

        String strPrivacyPolicyURL = companion.getPrivacyPolicyURL();
        // An empty URL skips the browser, but the activity still finishes and never shows a window
        // of its own.
        if (strPrivacyPolicyURL.length() > 0)
        {
            intent.setData(Uri.parse(strPrivacyPolicyURL));
            startActivity(intent);
        }
        finish();
    }

    public static final class Companion
    {
        public Companion(DefaultConstructorMarker marker)
        {
            this();
        }

        private Companion() {}

        private final String getPrivacyPolicyURL()
        {
            return PrivacyPolicyActivity.getPrivacyPolicyURL();
        }
    }
}
