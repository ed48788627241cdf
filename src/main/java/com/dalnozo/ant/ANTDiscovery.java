/*
 * Runs a timed ANT+ scan for blood pressure monitors, heart rate monitors and weight scales, and
 * reports each device found and the end of the scan to native code. start stores the native
 * pointer, opens the three scan controllers on the main thread and schedules a timeout on a shared
 * single-thread executor. The controllers live in the ANTManager singleton, not in this object.
 * The timeout, any scan stopping and a failed request all lead to stop, which closes the open
 * controllers and sends the finish event once. After that the pointer is cleared and further
 * results are dropped.
 */
package com.dalnozo.ant;

import android.content.Context;
import android.os.Handler;

import com.dsi.ant.plugins.antplus.pcc.AntPlusBloodPressurePcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusHeartRatePcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusWeightScalePcc;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.AsyncScanController;
import com.belsavex.ant.ANTManager;
import com.belsavex.logger.Logger;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ANTDiscovery
{
    /**
     * Default search length, used when start gets a timeout of 0.
     */
    private static int SECONDS_TO_SEARCH = 5;
    private Context mContext = null;
    /**
     * Native receiver for the running discovery; 0 means none, which silences both device reports
     * and the finish event.
     */
    private long m_nNativeDiscoveryPtr = 0;

    private AntPlusHeartRatePcc hrPcc = null;
    private AntPlusBloodPressurePcc bpPcc = null;
    private AntPlusWeightScalePcc wsPcc = null;
    private Handler mMainHandler;

    /**
     * Static, so one timer thread serves every instance.
     */
    private static ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);

    private ScheduledFuture m_discoveryTimeoutTaskFuture = null;

    public ANTDiscovery(Context context)
    {
        mContext = context;
        ReleasePCC();
        // Bound to the main looper so the scan requests in start run on the main thread whichever
        // thread calls start.
        mMainHandler = new Handler(mContext.getMainLooper());
    }

    /**
     * Returns null when ANT is not available, so callers must check the result before use.
     */
    public static ANTDiscovery create(Context context){
        if(ANTManager.isANTAvailable(context)){
            return new ANTDiscovery(context);
        }
        return null;
    }

    AsyncScanController.IAsyncScanResultReceiver mBPScanResultReceiver =  new AsyncScanController.IAsyncScanResultReceiver()
    {
        @Override
        public void onSearchStopped(RequestAccessResult resultCode)
        {
            Logger.str("mBPScanResultReceiver::onSearchStopped, result = " + resultCode);
            // Any single scan stopping ends the whole discovery and closes the other scans; later
            // stops find the pointer cleared and report nothing.
            stop();
            ANTManager.GetInstance().mBPScanController = null;
        }
        @Override
        public void onSearchResult(AsyncScanController.AsyncScanResultDeviceInfo deviceFound) {
            // Each receiver tags results with its own device type, so one discovery returns all
            // three kinds through the same path.
            onDeviceFound(deviceFound, deviceFound.getAntDeviceNumber(), ANTManager.DeviceType.BPM);
        }
    };

    AsyncScanController.IAsyncScanResultReceiver mHRScanResultReceiver =  new AsyncScanController.IAsyncScanResultReceiver()
    {
        @Override
        public void onSearchStopped(RequestAccessResult resultCode)
        {
            Logger.str("mHRScanResultReceiver::onSearchStopped, result = " + resultCode);
            stop();
            ANTManager.GetInstance().mHRScanController = null;
        }
        @Override
        public void onSearchResult(AsyncScanController.AsyncScanResultDeviceInfo deviceFound) {
            onDeviceFound(deviceFound, deviceFound.getAntDeviceNumber(), ANTManager.DeviceType.HRM);
        }
    };

    AsyncScanController.IAsyncScanResultReceiver mWSScanResultReceiver =  new AsyncScanController.IAsyncScanResultReceiver()
    {
        @Override
        public void onSearchStopped(RequestAccessResult resultCode)
        {
            Logger.str("mWSScanResultReceiver::onSearchStopped, result = " + resultCode);
            stop();
            ANTManager.GetInstance().mWSScanController = null;
        }
        @Override
        public void onSearchResult(AsyncScanController.AsyncScanResultDeviceInfo deviceFound) {
            onDeviceFound(deviceFound, deviceFound.getAntDeviceNumber(), ANTManager.DeviceType.WEIGHT);
        }
    };

    /**
     * Always returns true. The controllers are requested later on the main thread, so a failure
     * there shows only as an early finish event.
     */
    public boolean start(long nativeDiscoveryPtr, int millisecondsTimeOut)
    {
        Logger.str("ANT discovery start");
        m_nNativeDiscoveryPtr = nativeDiscoveryPtr;

        Logger.str("Missing Dependency:" + AntPlusHeartRatePcc.getMissingDependencyName());
        Runnable discoveryTask = new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // Each controller is stored in ANTManager so that stop, on whichever thread it
                    // runs, can find and close it.
                    ANTManager.GetInstance().mBPScanController = AntPlusBloodPressurePcc.requestAsyncScanController(mContext, 0, mBPScanResultReceiver);
                    ANTManager.GetInstance().mHRScanController = AntPlusHeartRatePcc.requestAsyncScanController(mContext, 0, mHRScanResultReceiver);
                    ANTManager.GetInstance().mWSScanController = AntPlusWeightScalePcc.requestAsyncScanController(mContext, 0, mWSScanResultReceiver);
                    Logger.str("ANTDiscovery::start() every controller initialized = " + (
                            (ANTManager.GetInstance().mBPScanController != null) &&
                            (ANTManager.GetInstance().mHRScanController != null) &&
                            (ANTManager.GetInstance().mWSScanController != null)));
                }
                catch(RuntimeException e)
                {
                    Logger.str("RuntimeException " + e.getLocalizedMessage());
                    // A failed request closes the scans already opened and still sends the finish
                    // event, so native code is not left waiting.
                    stop();
                }
            }
        };

        mMainHandler.post(discoveryTask);

        // For example a timeout of 0 becomes 5 * 1000 = 5000 ms; any other value is used as given.
        if (millisecondsTimeOut == 0) millisecondsTimeOut = SECONDS_TO_SEARCH * 1000;

        // A timeout left from an earlier start is cancelled first, so it cannot end this new
        // discovery early.
        cancelTimeoutTask();
        m_discoveryTimeoutTaskFuture = executor.schedule(new Runnable() {
            @Override
            public void run()
            {
                stop();
            }
        }, millisecondsTimeOut, TimeUnit.MILLISECONDS);

        return true;
    }

    /**
     * Can run more than once and from the main or the timer thread. Closed controllers are nulled
     * and the finish event goes out only while the pointer is non-zero, so repeats do nothing more
     * than log.
     */
    public synchronized void stop()
    {
        Logger.str("ANT discovery stop");
        if(ANTManager.GetInstance().mBPScanController != null) {
            ANTManager.GetInstance().mBPScanController.closeScanController();
            ANTManager.GetInstance().mBPScanController = null;
        }
        if(ANTManager.GetInstance().mHRScanController != null) {
            ANTManager.GetInstance().mHRScanController.closeScanController();
            ANTManager.GetInstance().mHRScanController = null;
        }
        if(ANTManager.GetInstance().mWSScanController != null) {
            ANTManager.GetInstance().mWSScanController.closeScanController();
            ANTManager.GetInstance().mWSScanController = null;
        }
        // This also cancels the pending timeout, so a stop from a scan callback leaves no timer
        // behind.
        onDiscoveryFinished();
    }

    private void onDeviceFound(AsyncScanController.AsyncScanResultDeviceInfo deviceFound, int deviceNumber, ANTManager.DeviceType type){
        Logger.str("ANT device found: " + deviceFound.getDeviceDisplayName() + "(" + deviceFound.getAntDeviceNumber() + ") " + type.name());
        // Results that arrive after the finish event, when the pointer is 0, are only logged.
        if (m_nNativeDiscoveryPtr == 0) return;
        // The name joins display name and type with no separator. The ID is number, colon and
        // type: device 12345 from the heart rate scan gives "12345:HRM", so equal numbers of
        // different types stay distinct.
        onDeviceFound(m_nNativeDiscoveryPtr, deviceFound.getDeviceDisplayName() + type.name(), Integer.toString(deviceNumber) + ":" + type.name());
    }

    public static native void onDeviceFound(long nativeDiscoveryPtr, String deviceName, String deviceID);
    public static native void onDiscoveryFinished(long nativeDiscoveryPtr);

    private synchronized void onDiscoveryFinished()
    {
        Logger.str("ANT discovery finished");
        // When the timeout task itself is the caller, cancel(false) does not interrupt it, and the
        // stop it runs goes on to report finish.
        cancelTimeoutTask();

        if (m_nNativeDiscoveryPtr == 0) return;
        onDiscoveryFinished(m_nNativeDiscoveryPtr);

        // Cleared after the call, so a second stop from another scan or from the timeout does not
        // report finish twice.
        m_nNativeDiscoveryPtr = 0;
    }

    private synchronized void cancelTimeoutTask()
    {
        if (m_discoveryTimeoutTaskFuture != null)
        {
            m_discoveryTimeoutTaskFuture.cancel(false);
            m_discoveryTimeoutTaskFuture = null;
            // purge takes the cancelled task out of the executor's queue at once instead of
            // leaving it there until its delay passes.
            executor.purge();
        }
    }

    /**
     * Releases access to each held device connection and clears its field; null fields are
     * skipped, so repeated calls do no harm.
     */
    private void ReleasePCC()
    {
        if(bpPcc != null){
            bpPcc.releaseAccess();
            bpPcc = null;
        }
        if(hrPcc != null){
            hrPcc.releaseAccess();
            hrPcc = null;
        }
        if(wsPcc != null){
            wsPcc.releaseAccess();
            wsPcc = null;
        }
    }
}
