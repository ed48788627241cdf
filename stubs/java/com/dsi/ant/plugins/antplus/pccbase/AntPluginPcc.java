/*
 * Stand-in for the ANT+ plug-in library (not served by any registry): the members that the app
 * calls, written from its callers. The ANT+ plug-ins are an installed app; this answers from the
 * PackageManager whether it is there.
 */
package com.dsi.ant.plugins.antplus.pccbase;

import android.content.Context;
import android.content.pm.PackageManager;

public abstract class AntPluginPcc
{
    /** The package of the ANT+ plug-in service app. */
    static final String PLUGIN_PACKAGE = "com.dsi.ant.plugins.antplus";

    /**
     * The installed plug-ins' version name, or null when they are not installed.
     */
    public static String getInstalledPluginsVersionString(Context context)
    {
        try
        {
            return context.getPackageManager().getPackageInfo(PLUGIN_PACKAGE, 0).versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return null;
        }
    }

    /**
     * The package that the plug-ins need installed.
     */
    public static String getMissingDependencyName()
    {
        return PLUGIN_PACKAGE;
    }

    /**
     * Gives back device access; this stand-in grants none, so there is nothing to release.
     */
    public void releaseAccess()
    {
    }
}
