/*
 * Stand-in for the ANT+ plug-in library (not served by any registry): the weight scale profile, of which
 * the app only starts scans.
 */
package com.dsi.ant.plugins.antplus.pcc;

import android.content.Context;

import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.AsyncScanController;

public class AntPlusWeightScalePcc extends AntPluginPcc
{
    public static AsyncScanController requestAsyncScanController(Context context, int searchProximityThreshold,
            AsyncScanController.IAsyncScanResultReceiver receiver)
    {
        // Starts no scan, unlike the library, which binds the plug-in service.
        return new AsyncScanController(receiver);
    }
}
