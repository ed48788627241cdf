/*
 * Lazily created singleton that holds the three ANT+ scan controllers, which ANTDiscovery fills
 * and clears, plus helpers that check whether the ANT+ plugins are installed and build a readable
 * device name. The controller fields are public and shared by every discovery instance, so only
 * one search's controllers are held at a time.
 */
package com.belsavex.ant;

import android.content.Context;
import android.os.Build;

import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.AsyncScanController;
import com.belsavex.logger.Logger;

import java.util.ArrayList;

public class ANTManager
{
    static private ANTManager instance;

    /**
     * Static, but it is refilled by the constructor, which runs only once through GetInstance().
     */
    static private ArrayList<String> supportedDevices;

    static public ANTManager GetInstance()
    {
        if (instance == null)
            instance = new ANTManager();

        return instance;
    }

    public AsyncScanController mBPScanController = null;
    public AsyncScanController mHRScanController = null;
    public AsyncScanController mWSScanController = null;

    public enum DeviceType
    {
        HRM, BPM, WEIGHT
    }

    public enum DeviceCommands
    {
        NONE,
        WEIGHT_SCALE_REQUEST_BASIC_MEASUREMENT,
        WEIGHT_SCALE_REQUEST_ADVANCED_MEASUREMENT,
        WEIGHT_SCALE_REQUEST_HISTORY,
    }

    private ANTManager()
    {
        supportedDevices = new ArrayList<String>();
        supportedDevices.add("Sony Ericsson LT18a");
        supportedDevices.add("Sony Ericsson MT15i");
    }

    /**
     * Uppercases only the first character; null or empty gives "", and "samsung" gives "Samsung".
     */
    private static String capitalize(String s)
    {
        if (s == null || s.length() == 0)
            return "";
        char first = s.charAt(0);
        if (Character.isUpperCase(first))
            return s;
        else
            return Character.toUpperCase(first) + s.substring(1);
    }

    public static String getDeviceName()
    {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Avoids repeating the maker: a model that already starts with the manufacturer is used
        // alone, otherwise "samsung" and "SM-X" give "Samsung SM-X".
        if (model.startsWith(manufacturer))
            return capitalize(model);
        else
            return capitalize(manufacturer) + " " + model;
    }

    public static boolean isANTAvailable(Context context)
    {
        // Creates the singleton here, so the controller fields exist before any discovery uses
        // them.
        GetInstance();
        String version = AntPluginPcc.getInstalledPluginsVersionString(context);
        Logger.str("ANT+ Plugins Version:" + version);
        // A null version string means the ANT+ plugins are not installed.
        return version != null;
    }
}
