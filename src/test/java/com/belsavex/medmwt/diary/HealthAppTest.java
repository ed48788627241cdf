/*
 * Checks HealthApp under Robolectric: what start-up hands the native engine, how permission groups
 * map onto Android permissions, the platform queries, the CPU wake lock, the pending push list,
 * the uncaught-exception chain and the screen-off wake-up. Each test reads Android state through
 * Robolectric shadows or reads the list that Engine.calls gives for a call name. The app is the
 * instance HealthApp.getInstance returns, so state set on it or on its shadows early in a test
 * body holds for the rest of that test.
 */
package com.belsavex.medmwt.diary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.location.LocationManager;
import android.os.Build;
import android.os.Looper;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.belsavex.Engine;
import com.belsavex.layoutengine.LayoutEngineView;
import com.belsavex.logger.ExceptionHandler;
import com.belsavex.logger.Utils;
import com.belsavex.network.Network;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HealthAppTest
{
    /**
     * The tests rely on getInstance returning the application that Robolectric created for this
     * test.
     */
    private final HealthApp app = HealthApp.getInstance();

    @Test
    public void startHandsTheEngineTheDisplayAndPathsThenShowsItsView()
    {
        DisplayMetrics metrics = app.getResources().getDisplayMetrics();
        ApplicationInfo info = app.getApplicationInfo();
        // The expected call is built from the same display metrics and ApplicationInfo that the
        // app reads, so it holds whatever screen size and paths Robolectric gives. The first
        // argument names the test application class.
        assertEquals(Arrays.asList("HealthApp.initApp(TestHealthApp, " + metrics.widthPixels + ", " + metrics.heightPixels + ", "
                + info.publicSourceDir + ", " + info.dataDir + ", " + info.sourceDir + ")"), Engine.calls("HealthApp.initApp"));
        // Start-up must also set HealthActivity as the activity the network code opens, install
        // the logger's handler as the default uncaught handler and turn Crashlytics collection on.
        assertSame(HealthActivity.class, Network.m_activityToOpen);
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof ExceptionHandler);
        assertTrue(FirebaseCrashlytics.getInstance().isCrashlyticsCollectionEnabled());

        // setup drives create, start and resume. By the end the engine view is the frame's first
        // child and the activation has been reported with index 0.
        HealthActivity activity = Robolectric.buildActivity(HealthActivity.class).setup().get();
        FrameLayout frame = activity.findViewById(R.id.engine_frame);
        assertTrue(frame.getChildAt(0) instanceof LayoutEngineView);
        assertEquals(Arrays.asList("LayoutEngineActivity.OnActivated(0, HealthActivity)"), Engine.calls("LayoutEngineActivity.OnActivated"));
    }

    @Test
    public void hasPermissionNeedsEveryPermissionOfTheCodeButOptionalOnes()
    {
        // Each group starts denied and is granted one Android permission at a time, to show which
        // permissions the group needs.
        assertFalse(app.hasPermission(Utils.PERMISSION_CAMERA));
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        assertTrue(app.hasPermission(Utils.PERMISSION_CAMERA));

        assertFalse(app.hasPermission(Utils.PERMISSION_BLUETOOTH));
        // Bluetooth needs both scan and connect: with scan alone the answer is still false.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN);
        assertFalse(app.hasPermission(Utils.PERMISSION_BLUETOOTH));
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        assertTrue(app.hasPermission(Utils.PERMISSION_BLUETOOTH));

        // Approximate location is enough: the precise one is optional.
        assertFalse(app.hasPermission(Utils.PERMISSION_LOCATION));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        assertTrue(app.hasPermission(Utils.PERMISSION_LOCATION));

        // A group number the code does not map, such as 1000, is answered true rather than
        // refused.
        assertTrue(app.hasPermission(1000));
    }

    @Test
    public void exactAlarmPermissionFollowsTheAlarmManager()
    {
        // Group 25 follows only the alarm manager's exact-alarm check, with no runtime permission
        // granted. The shadow's flag is static, so each value is set just before it is read.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        assertTrue(app.hasPermission(25));
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        assertFalse(app.hasPermission(25));
    }

    @Test
    public void platformAnswers() throws Exception
    {
        // The version string is pinned, so this check fails whenever the app's version changes.
        assertEquals("3.12.11.191", app.GetBuildVersion());
        assertEquals(Build.VERSION.SDK_INT, app.GetPlatformVersionNumber());

        // Platform info comes back as JSON text, and only the model and the count of supported
        // ABIs are compared.
        JSONObject platform = new JSONObject(app.GetPlatformInfoJSON());
        assertEquals(Build.MODEL, platform.getString("model"));
        assertEquals(Build.SUPPORTED_ABIS.length, platform.getJSONArray("abis").length());

        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // Two slots with one identifier each; the IMEI object is keyed by the slot index as a
        // string.
        shadowOf(telephony).setPhoneCount(2);
        shadowOf(telephony).setDeviceId(0, "356938035643809");
        shadowOf(telephony).setDeviceId(1, "356938035643817");
        JSONObject imei = new JSONObject(app.GetPlatformImei()).getJSONObject("IMEI");
        assertEquals("356938035643809", imei.getString("0"));
        assertEquals("356938035643817", imei.getString("1"));
        // From Android 10 only privileged apps may read it: no identifiers then.
        shadowOf(telephony).setReadPhoneStatePermission(false);
        assertEquals(0, new JSONObject(app.GetPlatformImei()).getJSONObject("IMEI").length());

        // Location services follow the location manager's enabled flag in both directions.
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setLocationEnabled(false);
        assertFalse(app.areLocationServicesEnabled());
        shadowOf(location).setLocationEnabled(true);
        assertTrue(app.areLocationServicesEnabled());
    }

    @Test
    public void cpuWakeLockIsHeldUntilReleased()
    {
        // Acquire must create a new wake lock, which the test finds as the latest one the power
        // manager made; release must then let that same lock go.
        app.acquireCPUWakeLock();
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        app.releaseCPUWakeLock();
        assertFalse(lock.isHeld());
    }

    @Test
    public void pendingPushNotificationsAreKeptUntilCleared()
    {
        // The list taken before the clear keeps its entry, so clearing does not empty a list that
        // has already been handed out.
        HealthApp.addPendingGCMNotification("{\"a\":1}");
        ArrayList<String> pending = HealthApp.getPendingGCMNotifications();
        HealthApp.clearPendingGCMNotification();
        assertEquals(Arrays.asList("{\"a\":1}"), pending);
        assertTrue(HealthApp.getPendingGCMNotifications().isEmpty());
    }

    @Test
    public void uncaughtExceptionsAreLoggedThenHandedOn()
    {
        final List<Throwable> handedOn = new ArrayList<Throwable>();
        // A recording handler set first plays the previous default handler. installHandler must
        // wrap it, so an uncaught error is passed on to it unchanged.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> handedOn.add(error));
        ExceptionHandler.installHandler();
        RuntimeException error = new RuntimeException("boom");
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), error);
        assertEquals(Arrays.asList(error), handedOn);
    }

    /**
     * Builds a fresh resumed activity, sets the lock-task state and optionally
     * FLAG_KEEP_SCREEN_ON, then sends SCREEN_OFF. It returns how often the wake-up lock was
     * acquired, and the lock must already be released again.
     */
    private int wakeUpsAfterScreenOff(boolean lockTask, boolean keepScreenOn)
    {
        ActivityController<HealthActivity> controller = Robolectric.buildActivity(HealthActivity.class).setup();
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setLockTaskModeState(lockTask ? ActivityManager.LOCK_TASK_MODE_LOCKED : ActivityManager.LOCK_TASK_MODE_NONE);
        if (keepScreenOn)
            controller.get().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // The broadcast is delivered on the main looper, so without idle the receiver would not
        // have run yet.
        shadowOf(Looper.getMainLooper()).idle();
        PowerManager.WakeLock lock = app.getWakeupWakeLock();
        assertFalse(lock.isHeld());
        return shadowOf(lock).getTimesHeld();
    }

    @Test
    public void screenOffInKioskWithScreenKeptOnWakesTheDevice()
    {
        assertEquals(1, wakeUpsAfterScreenOff(true, true));
    }

    @Test
    public void screenOffOutsideKioskOrWithoutScreenKeptOnDoesNot()
    {
        // Either condition alone is not enough, so both calls expect no wake-up.
        assertEquals(0, wakeUpsAfterScreenOff(false, true));
        assertEquals(0, wakeUpsAfterScreenOff(true, false));
    }
}
