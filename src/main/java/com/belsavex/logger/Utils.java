package com.belsavex.logger;

import android.Manifest;
import android.content.Context;
import android.os.Build;

/**
 * Values that cross to the engine as numbers: its permission codes (code 25, exact alarms, is
 * answered by HealthApp itself) and the transport results, whose ordinals it reads.
 */
public final class Utils
{
    /**
     * The engine reads ordinals (OK 0, ERROR 1, and so on), so reordering or inserting changes
     * what it sees.
     */
    public enum TransportOperationResult
    {
        OK, ERROR, BLUETOOTH_OPERATION_ERROR, BLUETOOTH_OPERATION_TIMEOUT
    }

    /**
     * Codes the engine sends; changing a value breaks that mapping.
     */
    public static final int PERMISSION_BLUETOOTH = 1;
    public static final int PERMISSION_LOCATION = 2;
    public static final int PERMISSION_CAMERA = 3;
    public static final int PERMISSION_NOTIFICATIONS = 4;
    public static final int PERMISSION_PHONE_STATE = 5;

    private Utils() {}

    /**
     * The manifest permissions that the engine's permission code needs on this device; an unknown
     * code, or one that this Android version grants without asking, needs none.
     */
    public static String[] getPermissionsList(Context context, int code)
    {
        switch (code)
        {
            case PERMISSION_BLUETOOTH:
                // From Android 12 (for an app that targets it) scanning and connecting are runtime
                // permissions; before, discovery needed the location permission.
                if (isRuntime(context, Build.VERSION_CODES.S))
                    return new String[] { Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT };
                return new String[] { Manifest.permission.ACCESS_FINE_LOCATION };
            case PERMISSION_LOCATION:
                // Both are asked; from Android 12 the precise one is optional, see
                // isPermissionOptional.
                return new String[] { Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION };
            case PERMISSION_CAMERA:
                return new String[] { Manifest.permission.CAMERA };
            case PERMISSION_NOTIFICATIONS:
                if (isRuntime(context, Build.VERSION_CODES.TIRAMISU))
                    return new String[] { Manifest.permission.POST_NOTIFICATIONS };
                // An empty list means there is nothing to ask for.
                return new String[0];
            case PERMISSION_PHONE_STATE:
                return new String[] { Manifest.permission.READ_PHONE_STATE };
            default:
                return new String[0];
        }
    }

    /**
     * From Android 12 the user may grant approximate location only, so the precise one is
     * optional for the location code.
     */
    public static boolean isPermissionOptional(Context context, int code, String permission)
    {
        // Coarse location is never optional, and no other code has an optional permission.
        return code == PERMISSION_LOCATION && Manifest.permission.ACCESS_FINE_LOCATION.equals(permission)
                && isRuntime(context, Build.VERSION_CODES.S);
    }

    private static boolean isRuntime(Context context, int sdk)
    {
        // Both the device and the target must reach sdk: an Android 12 device with target 30 still
        // asks for location for the Bluetooth code.
        return Build.VERSION.SDK_INT >= sdk && context.getApplicationInfo().targetSdkVersion >= sdk;
    }
}
