/*
 * Runs a timed search for ANT+ blood pressure, heart rate and weight scale devices and reports
 * each find, and the end of the search, to a native object identified by a pointer. start() stores
 * the pointer, posts creation of three async scan controllers to the main thread, keeps them in
 * the ANTManager singleton, and schedules a timeout that calls stop(). stop() closes and clears
 * whichever controllers exist, then onDiscoveryFinished() cancels the timeout, notifies native
 * code and zeroes the pointer. After that, late results and repeated stops reach native code no
 * more.
 */
package com.belsavex.ant;

import android.content.Context;
import android.os.Handler;

import com.dsi.ant.plugins.antplus.pcc.AntPlusBloodPressurePcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusHeartRatePcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusWeightScalePcc;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.AsyncScanController;
import com.belsavex.logger.Logger;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ANTDiscovery
{
    public static native void onDeviceFound(long nNativeDiscoveryPtr, String strName, String strId);
    public static native void onDiscoveryFinished(long nNativeDiscoveryPtr);

    private Context mContext;

    /**
     * Zero means no native listener: finds are only logged and the finish callback is skipped.
     */
    private long m_nNativeDiscoveryPtr = 0L;

    private AntPlusHeartRatePcc hrPcc = null;
    private AntPlusBloodPressurePcc bpPcc = null;
    private AntPlusWeightScalePcc wsPcc = null;

    private Handler mMainHandler;
    private ScheduledFuture m_discoveryTimeoutTaskFuture = null;
    /**
     * Static and single-threaded, so timeouts of all instances share one thread and run stop() off
     * the main thread.
     */
    private static ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);
    /**
     * Default search length, used when start() is given a timeout of 0.
     */
    private static int SECONDS_TO_SEARCH = 5;

    /**
     * Each scan type has its own receiver; every onSearchStopped stops the whole discovery, which
     * closes the other scans and reports the discovery finished, and clears its controller in the
     * shared ANTManager.
     */
    AsyncScanController.IAsyncScanResultReceiver mBPScanResultReceiver = new AsyncScanController.IAsyncScanResultReceiver()
    {
        @Override
        public void onSearchResult(AsyncScanController.AsyncScanResultDeviceInfo deviceInfo)
        {
            notifyDeviceFound(ANTDiscovery.this, deviceInfo, deviceInfo.getAntDeviceNumber(), ANTManager.DeviceType.BPM);
        }

        @Override
        public void onSearchStopped(RequestAccessResult reason)
        {
            Logger.str("mBPScanResultReceiver::onSearchStopped, result = " + reason);
            ANTDiscovery.this.stop();
            ANTManager.GetInstance().mBPScanController = null;
        }
    };

    AsyncScanController.IAsyncScanResultReceiver mHRScanResultReceiver = new AsyncScanController.IAsyncScanResultReceiver()
    {
        @Override
        public void onSearchResult(AsyncScanController.AsyncScanResultDeviceInfo deviceInfo)
        {
            notifyDeviceFound(ANTDiscovery.this, deviceInfo, deviceInfo.getAntDeviceNumber(), ANTManager.DeviceType.HRM);
        }

        @Override
        public void onSearchStopped(RequestAccessResult reason)
        {
            Logger.str("mHRScanResultReceiver::onSearchStopped, result = " + reason);
            ANTDiscovery.this.stop();
            ANTManager.GetInstance().mHRScanController = null;
        }
    };

    AsyncScanController.IAsyncScanResultReceiver mWSScanResultReceiver = new AsyncScanController.IAsyncScanResultReceiver()
    {
        @Override
        public void onSearchResult(AsyncScanController.AsyncScanResultDeviceInfo deviceInfo)
        {
            notifyDeviceFound(ANTDiscovery.this, deviceInfo, deviceInfo.getAntDeviceNumber(), ANTManager.DeviceType.WEIGHT);
        }

        @Override
        public void onSearchStopped(RequestAccessResult reason)
        {
            Logger.str("mWSScanResultReceiver::onSearchStopped, result = " + reason);
            ANTDiscovery.this.stop();
            ANTManager.GetInstance().mWSScanController = null;
        }
    };

    public ANTDiscovery(Context context)
    {
        mContext = context;
        ReleasePCC();

        // Scan controller requests are posted through this handler, so they run on the main
        // thread.
        mMainHandler = new Handler(context.getMainLooper());
    }

    /**
     * Releases each plugin access it holds and nulls the field, so a second call releases nothing
     * twice.
     */
    private void ReleasePCC()
    {
        if (bpPcc != null)
        {
            bpPcc.releaseAccess();
            bpPcc = null;
        }
        if (hrPcc != null)
        {
            hrPcc.releaseAccess();
            hrPcc = null;
        }
        if (wsPcc != null)
        {
            wsPcc.releaseAccess();
            wsPcc = null;
        }
    }

    public static Context getContext(ANTDiscovery anInstance)
    {
        return anInstance.mContext;
    }

    /**
     * These static helpers let the anonymous receivers and runnables reach the instance's private
     * methods.
     */
    public static void notifyDeviceFound(ANTDiscovery anInstance, AsyncScanController.AsyncScanResultDeviceInfo deviceInfo, int antDeviceNumber, ANTManager.DeviceType deviceType)
    {
        anInstance.onDeviceFound(deviceInfo, antDeviceNumber, deviceType);
    }

    public static void notifyDiscoveryFinished(ANTDiscovery anInstance)
    {
        anInstance.onDiscoveryFinished();
    }

    /**
     * cancel(false) does not interrupt a timeout already running; purge() drops the cancelled task
     * from the executor queue.
     */
    private synchronized void cancelTimeoutTask()
    {
        if (m_discoveryTimeoutTaskFuture != null)
        {
            m_discoveryTimeoutTaskFuture.cancel(false);
            m_discoveryTimeoutTaskFuture = null;
            executor.purge();
        }
    }

    public static ANTDiscovery create(Context context)
    {
        // Returns null when the ANT+ plugins report no version, so callers must check before
        // start().
        return ANTManager.isANTAvailable(context) ? new ANTDiscovery(context): null;
    }

    private void onDeviceFound(AsyncScanController.AsyncScanResultDeviceInfo deviceInfo, int antDeviceNumber, ANTManager.DeviceType deviceType)
    {
        Logger.str("ANT device found: " + deviceInfo.getDeviceDisplayName() + "(" + deviceInfo.getAntDeviceNumber() + ") " + deviceType.name());
        // The name has the type appended, and the id joins device number and type, for example
        // 12345 and HRM give "12345:HRM". This keeps a heart rate monitor and a scale that share a
        // number apart.
        if (m_nNativeDiscoveryPtr != 0L)
            onDeviceFound(m_nNativeDiscoveryPtr, deviceInfo.getDeviceDisplayName() + deviceType.name(), Integer.toString(antDeviceNumber) + ":" + deviceType.name());
    }

    private synchronized void onDiscoveryFinished()
    {
        Logger.str("ANT discovery finished");
        cancelTimeoutTask();
        if (m_nNativeDiscoveryPtr != 0L)
            onDiscoveryFinished(m_nNativeDiscoveryPtr);
        // Clearing the pointer makes the first finish the only one reported, even when a
        // receiver's onSearchStopped and the timeout both call stop().
        m_nNativeDiscoveryPtr = 0L;
    }

    public boolean start(long nNativeDiscoveryPtr, int nTimeoutMs)
    {
        Logger.str("ANT discovery start");
        // Set before the scans are posted, so results that arrive early still reach native code.
        m_nNativeDiscoveryPtr = nNativeDiscoveryPtr;

        Logger.str("Missing Dependency:" + AntPluginPcc.getMissingDependencyName());
        // The post is asynchronous: start() returns true before any controller exists. A
        // RuntimeException from a request ends the discovery through stop().
        mMainHandler.post(new Runnable()
        {
            public void run()
            {
                try
                {
                    ANTManager.GetInstance().mBPScanController = AntPlusBloodPressurePcc.requestAsyncScanController(getContext(ANTDiscovery.this), 0, mBPScanResultReceiver);
                    ANTManager.GetInstance().mHRScanController = AntPlusHeartRatePcc.requestAsyncScanController(getContext(ANTDiscovery.this), 0, mHRScanResultReceiver);
                    ANTManager.GetInstance().mWSScanController = AntPlusWeightScalePcc.requestAsyncScanController(getContext(ANTDiscovery.this), 0, mWSScanResultReceiver);
                    Logger.str("ANTDiscovery::start() every controller initialized = " + (ANTManager.GetInstance().mBPScanController != null && ANTManager.GetInstance().mHRScanController != null && ANTManager.GetInstance().mWSScanController != null));
                }
                catch (RuntimeException e)
                {
                    Logger.str("RuntimeException " + e.getLocalizedMessage());
                    stop();
                }
            }
        });

        if (nTimeoutMs == 0)
            nTimeoutMs = SECONDS_TO_SEARCH * 1000;

        // Cancels any earlier timer first, so a timeout left over from a previous search cannot
        // stop this one.
        cancelTimeoutTask();
        this.m_discoveryTimeoutTaskFuture = executor.schedule(new Runnable()
        {
            @Override
            public void run()
            {
                stop();
            }
        }, nTimeoutMs, TimeUnit.MILLISECONDS);
        return true;
    }

    /**
     * Synchronized with the timeout and finish paths, so the executor thread and main-thread
     * callbacks never close the shared controllers at the same time. Each controller is closed
     * before its field is cleared.
     */
    public synchronized void stop()
    {
        Logger.str("ANT discovery stop");
        if (ANTManager.GetInstance().mBPScanController != null)
        {
            ANTManager.GetInstance().mBPScanController.closeScanController();
            ANTManager.GetInstance().mBPScanController = null;
        }

        if (ANTManager.GetInstance().mHRScanController != null)
        {
            ANTManager.GetInstance().mHRScanController.closeScanController();
            ANTManager.GetInstance().mHRScanController = null;
        }

        if (ANTManager.GetInstance().mWSScanController != null)
        {
            ANTManager.GetInstance().mWSScanController.closeScanController();
            ANTManager.GetInstance().mWSScanController = null;
        }

        onDiscoveryFinished();
    }
}
