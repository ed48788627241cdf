/*
 * Checks ANT+ device discovery under Robolectric. Discovery exists only when the plugins package
 * is installed. The scan controllers that start creates pass found devices to Engine as
 * onDeviceFound calls, and stop or the timeout closes the scans and reports onDiscoveryFinished
 * once. The tests reach the scan controllers held by the ANTManager singleton and call deviceFound
 * on them directly, then compare the strings Engine recorded. A last test checks how ANTManager
 * builds the device name from maker and model.
 */
package com.belsavex.ant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.belsavex.Engine;
import com.dsi.ant.plugins.antplus.pccbase.AsyncScanController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ANTDiscoveryTest
{
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Installs a package under the plugins' name so that create finds the plugins; the version
     * string is only what the package manager reports.
     */
    private void installPlugins()
    {
        PackageInfo plugins = new PackageInfo();
        plugins.packageName = "com.dsi.ant.plugins.antplus";
        plugins.versionName = "3.9.0";
        shadowOf(app.getPackageManager()).installPackage(plugins);
    }

    private static AsyncScanController.AsyncScanResultDeviceInfo device(int number, String name)
    {
        return new AsyncScanController.AsyncScanResultDeviceInfo(number, name);
    }

    @Test
    public void withoutThePluginsThereIsNoDiscovery()
    {
        assertNull(ANTDiscovery.create(app));
        assertNull(com.dalnozo.ant.ANTDiscovery.create(app));
    }

    @Test
    public void foundDevicesReachTheEngineUntilStopClosesTheScans()
    {
        installPlugins();
        ANTDiscovery discovery = ANTDiscovery.create(app);
        assertNotNull(discovery);
        // 9 is the id echoed back in every report, and the main looper must be idled before the
        // scan controllers exist.
        discovery.start(9, 60000);
        shadowOf(Looper.getMainLooper()).idle();

        ANTManager manager = ANTManager.GetInstance();
        AsyncScanController heartRate = manager.mHRScanController;
        manager.mBPScanController.deviceFound(device(111, "Cuff"));
        heartRate.deviceFound(device(12345, "Strap"));
        manager.mWSScanController.deviceFound(device(7, "Scale"));
        // Each report joins the device name with its kind and then gives the number and kind, so
        // 111 "Cuff" from the blood pressure controller becomes CuffBPM, 111:BPM.
        assertEquals(Arrays.asList("ANTDiscovery.onDeviceFound(9, CuffBPM, 111:BPM)", "ANTDiscovery.onDeviceFound(9, StrapHRM, 12345:HRM)",
                "ANTDiscovery.onDeviceFound(9, ScaleWEIGHT, 7:WEIGHT)"), Engine.calls("ANTDiscovery.onDeviceFound"));

        // Stopping twice must still end discovery only once, and the held heart rate controller
        // then shows that a late find is dropped, leaving the count at 3.
        discovery.stop();
        discovery.stop();
        assertNull(manager.mBPScanController);
        assertNull(manager.mHRScanController);
        assertNull(manager.mWSScanController);
        heartRate.deviceFound(device(12345, "Strap"));
        assertEquals(3, Engine.calls("ANTDiscovery.onDeviceFound").size());
        assertEquals(Arrays.asList("ANTDiscovery.onDiscoveryFinished(9)"), Engine.calls("ANTDiscovery.onDiscoveryFinished"));
    }

    @Test
    public void theTimeoutEndsDiscoveryOnce() throws Exception
    {
        installPlugins();
        ANTDiscovery discovery = ANTDiscovery.create(app);
        // A 50 ms limit lets the timeout fire, waitFor lets its report arrive, and the later stop
        // adds no second finish.
        discovery.start(10, 50);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("ANTDiscovery.onDiscoveryFinished(10)"), Engine.waitFor("ANTDiscovery.onDiscoveryFinished", 1));
        assertNull(ANTManager.GetInstance().mHRScanController);
        discovery.stop();
        assertEquals(1, Engine.calls("ANTDiscovery.onDiscoveryFinished").size());
    }

    @Test
    public void theOtherVersionScansAndReportsTheSameWay()
    {
        installPlugins();
        // The class of the same name in the second package must give the same strings for the same
        // scan.
        com.dalnozo.ant.ANTDiscovery discovery = com.dalnozo.ant.ANTDiscovery.create(app);
        discovery.start(11, 60000);
        shadowOf(Looper.getMainLooper()).idle();
        ANTManager.GetInstance().mHRScanController.deviceFound(device(5, "Strap"));
        discovery.stop();
        assertEquals(Arrays.asList("ANTDiscovery.onDeviceFound(11, StrapHRM, 5:HRM)", "ANTDiscovery.onDiscoveryFinished(11)"),
                Engine.calls("ANTDiscovery"));
    }

    @Test
    public void deviceNameNamesTheMakerOnce()
    {
        // The maker is capitalised and put before the model, but it is not repeated when the model
        // already starts with it.
        ShadowBuild.setManufacturer("samsung");
        ShadowBuild.setModel("SM-G991B");
        assertEquals("Samsung SM-G991B", ANTManager.getDeviceName());
        ShadowBuild.setModel("samsung Galaxy");
        assertEquals("Samsung Galaxy", ANTManager.getDeviceName());
    }
}
