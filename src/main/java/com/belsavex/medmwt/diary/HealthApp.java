/*
 * Application subclass that loads the native health library, starts native code with the display
 * size and install paths, and offers device, permission, wake lock and location queries. onCreate
 * sets alarm and network targets, initializes Bluetooth and native code, installs an exception
 * handler and registers a screen-off receiver that wakes the device in kiosk always-on mode. A
 * static instance, set in onCreate, lets receivers and restoreHealthApp reach the application.
 * Pending push notification strings are kept in a static list that every access locks on.
 */
package com.belsavex.medmwt.diary;

import android.app.AlarmManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.belsavex.TextToSpeech.TextToSpeechService;
import com.belsavex.alarm.Alarm;
import com.belsavex.bluetooth.BtMan;
import com.belsavex.logger.ExceptionHandler;
import com.belsavex.logger.Logger;
import com.belsavex.logger.Utils;
import com.belsavex.network.Network;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HealthApp extends Application
{
	/**
	 * Null until onCreate runs; restoreHealthApp checks it and getInstance returns it as is.
	 */
	private static HealthApp instance = null;
	/**
	 * Every access synchronizes on this list object, and the reference is never reassigned.
	 */
	private static ArrayList<String> pendingGCMNotifications = new ArrayList<String>();

	private static native void initApp(Object application, int displayWidth, int displayHeight, String publicSourceDir, String dataDir, String sourceDir);
	public static  native boolean isRetail();

	private PowerManager.WakeLock cpuWakeLock;
	private PowerManager.WakeLock wakeupWakeLock;

	/**
	 * Native methods such as initApp need the library, so it is loaded when the class initializes.
	 */
	static 
	{
		Log.d("health", "com.belsavex.medmwt.diary.HealthApp.static");
		System.loadLibrary("health");
	}

	private OnScreenOffReceiver  onScreenOffReceiver;

	public class OnScreenOffReceiver extends BroadcastReceiver
	{
		/**
		 * A held lock is released first so the acquire below is a fresh one that turns the screen
		 * on; the immediate release leaves nothing held.
		 */
		private void wakeUpDevice(HealthApp context) 
		{
			PowerManager.WakeLock wakeupWakeLock = context.getWakeupWakeLock();
			if (wakeupWakeLock.isHeld()) 
				wakeupWakeLock.release();

			wakeupWakeLock.acquire();
			wakeupWakeLock.release();
		}

		@Override
		public void onReceive(Context context, Intent intent) 
		{
			if(Intent.ACTION_SCREEN_OFF.equals(intent.getAction()))
			{
				// Both kiosk flags must be on; otherwise the screen stays off.
				if(HealthActivity.isKioskModeActive() && HealthActivity.isKioskAlwaysOnModeActive())
				{
					Logger.str("KioskMode: OnScreenOffReceiver.onReceive(Intent.ACTION_SCREEN_OFF), waking device up...");
					wakeUpDevice(HealthApp.getInstance());
				}
			}
		}
	}

	private void registerKioskModeScreenOffReceiver() 
	{
		final IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
		// Registered at runtime because screen-off broadcasts reach only receivers registered this
		// way.
		onScreenOffReceiver = new OnScreenOffReceiver();
		registerReceiver(onScreenOffReceiver, filter);
	}

	@Override
    public void onCreate ()
	{
		Log.d("health", "com.belsavex.medmwt.diary.HealthApp.onCreate");
		super.onCreate();

		Logger.str("HealthApp.onCreate");

		Alarm.m_strPackageName = "com.belsavex.medmwt.diary";
		Alarm.m_strActivityClassName = "HealthActivity";

		ApplicationInfo info = this.getApplicationInfo();
		DisplayMetrics metrics = this.getResources().getDisplayMetrics();
		// Set before BtMan.init and initApp, so code they run can already use getInstance.
		HealthApp.instance = this;
		BtMan.init(this);
		initApp(this, metrics.widthPixels, metrics.heightPixels, info.publicSourceDir, info.dataDir, info.sourceDir);
		ExceptionHandler.installHandler();
		registerKioskModeScreenOffReceiver();
        Network.m_activityToOpen = HealthActivity.class;

        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);

        TextToSpeechService.clearQueue(this);
	}

	/**
	 * Joins version name and code with a dot, e.g. name 2.0 and code 7 give "2.0.7"; a lookup
	 * failure is logged and an empty string returned.
	 */
	public String GetBuildVersion()
	{
		String packageName = this.getPackageName();
		PackageManager pm = this.getPackageManager();
		String buildVersion;
		try 
		{
			PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
			buildVersion = packageInfo.versionName + "." + packageInfo.versionCode;
		}
		catch (Exception e)
		{
			buildVersion = "";
			Logger.err("GetBuildVersion()", e);
		}
		return buildVersion;
	}

	public String GetDeviceModel()
	{
		return "";
	}

	public String GetDeviceID()
	{
		return "";
	}
	
	public int GetPlatformVersionNumber()
	{
		return Build.VERSION.SDK_INT;
	}
	
	public String GetPlatformVersion()
	{
		return Build.VERSION.RELEASE;
	}

    /**
     * Code 25 is answered by whether exact alarms may be scheduled: true below Android 12, false
     * there without an alarm manager. Any other code maps to permission keys and passes only if
     * each key is granted or optional, e.g. one granted and one optional key give true, one denied
     * required key gives false, and an empty list gives true.
     */
    public boolean hasPermission(int permission){
        if(permission == 25){
            AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                return (alarmMgr != null && alarmMgr.canScheduleExactAlarms());
            }
            return true;
        }
        boolean permissionStatus = true;
        String[] permissionKeyList = Utils.getPermissionsList(this, permission);
        for (String permissionKey : permissionKeyList) {
            // Once a key fails, the earlier false short-circuits the check and the status stays
            // false.
            if(permissionStatus && ((ContextCompat.checkSelfPermission(this, permissionKey) == PackageManager.PERMISSION_GRANTED) || Utils.isPermissionOptional(this, permission, permissionKey))){
                permissionStatus &= true;
            }
            else{
                permissionStatus = false;
            }
        }
        return permissionStatus;
    }
	
    public PowerManager.WakeLock getWakeupWakeLock() {
        if (wakeupWakeLock == null) {
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // ACQUIRE_CAUSES_WAKEUP makes acquiring turn the screen on; the kiosk screen-off
            // receiver uses this lock.
            wakeupWakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "wakeup");
        }
        return wakeupWakeLock;
    }

    /**
     * Acquired without a timeout; wake locks count acquisitions by default, so each call needs its
     * own release, and releaseCPUWakeLock does nothing when the lock is absent or not held.
     */
    public void acquireCPUWakeLock() {
        if (cpuWakeLock == null) {
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            cpuWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ExampleCo:cpuWakelock");
        }
        cpuWakeLock.acquire();
    }

    public void releaseCPUWakeLock() {
        if (cpuWakeLock != null && cpuWakeLock.isHeld()) {
            cpuWakeLock.release();
        }
    }

    /**
     * From Android 9 the location manager answers directly; before that the secure location-mode
     * setting is read, and a missing setting counts as disabled.
     */
    public boolean areLocationServicesEnabled() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            return locationManager.isLocationEnabled();
        } else {
            int locationMode;
            try {
                locationMode = Settings.Secure.getInt(getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
                return false;
            }
            return locationMode != Settings.Secure.LOCATION_MODE_OFF;
        }
    }

	/**
	 * Returns JSON with an IMEI object keyed by slot index, e.g. two slots give keys "0" and "1";
	 * with no slots below API 29 one id is stored under "0". A JSON error is logged and an object
	 * without IMEI is returned.
	 */
	public String GetPlatformImei() {
		JSONObject jsonObject = new JSONObject();
		Map<String, String> simImeiList = new HashMap<>();
		try {
			TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
			int simsNumber = telephonyManager.getPhoneCount();
			Logger.str("simsNumber = " + simsNumber);
			// When no phone slots are reported on API 29 or later, or the app may not read the
			// identifiers (from API 29 only privileged apps may), an empty IMEI object is returned.
			try {
				if (simsNumber > 0) {
					for (int i = 0; i < simsNumber; i++) {
						String imei = telephonyManager.getDeviceId(i);
						Logger.str("imei = " + imei);
						simImeiList.put(Integer.toString(i), imei);
					}
				} else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
					String imei = telephonyManager.getDeviceId();
					Logger.str("single imei = " + imei);
					simImeiList.put("0", imei);
				}
			} catch (SecurityException securityException) {
				Logger.err("No right to read the IMEI in GetPlatformImei()", securityException);
			}

			JSONObject jsonSimImeiList = new JSONObject(simImeiList);
			jsonObject.put("IMEI", jsonSimImeiList);
		} catch(JSONException jsonException) {
			Logger.err("JSON error during GetPlatformImei()", jsonException);
		}
		return jsonObject.toString();
	}

	/**
	 * Collects Build fields and the supported ABIs into one JSON string; on a JSON error it logs
	 * and returns the fields added so far.
	 */
	public String GetPlatformInfoJSON()
	{
		JSONObject platformInfo = new JSONObject( );
		try
		{
			platformInfo.put( "board", Build.BOARD );
			platformInfo.put( "brand", Build.BRAND );
			platformInfo.put( "device", Build.DEVICE );
			platformInfo.put( "manufacturer", Build.MANUFACTURER );
			platformInfo.put( "model", Build.MODEL );
			platformInfo.put( "product", Build.PRODUCT );
			platformInfo.put( "abis", new JSONArray(Arrays.asList(Build.SUPPORTED_ABIS)) );
		} 
		catch (JSONException e)
		{
			Logger.err("JSON error during GetPlatformInfoJSON()", e);
		}
		return platformInfo.toString();

	}

	/**
	 * Does nothing when an instance exists; otherwise it builds one on the given context and runs
	 * its onCreate directly, which sets instance.
	 */
	public static void restoreHealthApp(Context context)
	{
		Log.d("health", "com.belsavex.medmwt.diary.HealthApp.restoreHealthApp");
		
		if (instance == null)
		{
			Log.d("health", "com.belsavex.medmwt.diary.HealthApp.onCreate: instance is null");
			HealthApp app = new HealthApp();
			app.attachBaseContext(context);
			app.onCreate();
		}
	}
	
    public static HealthApp getInstance()
    {
        return instance;
    }



	/**
	 * Appends under the list lock; duplicates are kept.
	 */
	public static void addPendingGCMNotification(String notification)
	{
		synchronized (pendingGCMNotifications)
		{
			pendingGCMNotifications.add(notification);
		}
	}
	
	/**
	 * Returns a copy taken under the lock, so callers can iterate it while other threads add or
	 * clear.
	 */
	public static ArrayList<String> getPendingGCMNotifications( )
	{
		ArrayList<String> notifications;
		synchronized (pendingGCMNotifications)
		{
			notifications = new ArrayList<String>(pendingGCMNotifications);
		}
		return notifications;
	}
	
	/**
	 * Removes every pending entry under the same lock.
	 */
	public static void clearPendingGCMNotification( )
	{
		synchronized (pendingGCMNotifications)
		{
			pendingGCMNotifications.clear();
		}		
	}
}
