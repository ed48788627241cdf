package com.belsavex.medmwt.diary;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.view.WindowManager;

import com.belsavex.layoutengine.LayoutEngineActivity;
import com.belsavex.layoutengine.LayoutEngineView;
import com.belsavex.nfc.NFCDiscovery;
import com.belsavex.nfc.NFCTransport;
import com.dalnozo.SmartLock.SmartLock;

/**
 * The launcher: hosts the engine's view, and hands on what arrives for the engine (activity
 * results, a tapped push notification, NFC tags).
 */
public class HealthActivity extends LayoutEngineActivity
{
    /**
     * Null when no activity exists; read by isKioskAlwaysOnModeActive.
     */
    private static HealthActivity s_instance = null;

    private AppUpdater m_appUpdater;

    @Override public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        s_instance = this;
        setContentView(R.layout.health_activity);
        m_appUpdater = new AppUpdater(this);
        setView(R.id.engine_frame, new LayoutEngineView(this, R.id.edit_box) {});
        // For a cold start from a notification; onNewIntent handles taps while the activity runs.
        handleNotificationTap(getIntent());
    }

    @Override public void onDestroy()
    {
        // An older instance destroyed after a newer one's onCreate must not clear the newer one.
        if (s_instance == this)
            s_instance = null;
        super.onDestroy();
    }

    /**
     * While resumed, NFC tags are dispatched to this activity (onNewIntent).
     */
    @Override public void onResume()
    {
        super.onResume();
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(this);
        if (adapter != null)
        {
            // SINGLE_TOP hands the tag to this instance through onNewIntent instead of starting
            // another.
            Intent intent = new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Mutable because the system adds the tag extras to this PendingIntent; from Android
            // 12 the mutability must be stated.
            adapter.enableForegroundDispatch(this, PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_MUTABLE), null, null);
        }
    }

    @Override public void onPause()
    {
        // Foreground dispatch must be disabled before onPause returns.
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(this);
        if (adapter != null)
            adapter.disableForegroundDispatch(this);
        super.onPause();
    }

    @Override protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        if (tag != null)
        {
            // Both the discovery and the transport get every tag.
            NFCDiscovery.onNFCTagReceived(tag);
            NFCTransport.onNFCTagReceived(tag);
        }
        handleNotificationTap(intent);
    }

    /**
     * A notification that the push service showed opens this activity with the message's data as
     * extras, its id among them.
     */
    private static void handleNotificationTap(Intent intent)
    {
        Bundle extras = intent.getExtras();
        // Extras without the message id are not a push notification and are ignored.
        if (extras != null && extras.containsKey("google.message_id"))
            FcmListenerService.onRemoteNotificationClicked(extras);
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        SmartLock.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * For the engine, which asks for in-app updates through it.
     */
    public AppUpdater getAppUpdater()
    {
        return m_appUpdater;
    }

    /**
     * Whether the system reports the app in lock-task (kiosk) mode.
     */
    public static boolean isKioskModeActive()
    {
        HealthApp app = HealthApp.getInstance();
        // Without the application object the mode is reported as off.
        if (app == null)
            return false;
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        return am != null && am.getLockTaskModeState() != ActivityManager.LOCK_TASK_MODE_NONE;
    }

    /**
     * Whether the activity's window keeps the screen on.
     */
    public static boolean isKioskAlwaysOnModeActive()
    {
        // Read once, since another thread may clear the field.
        HealthActivity activity = s_instance;
        return activity != null
                && (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }
}
