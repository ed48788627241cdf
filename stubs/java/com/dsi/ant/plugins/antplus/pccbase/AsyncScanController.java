/*
 * Stand-in for the ANT+ plug-in library (not served by any registry): a scan for devices of one
 * profile. The scanning radio is a device's, so results come only through deviceFound, which a
 * test calls in its place.
 */
package com.dsi.ant.plugins.antplus.pccbase;

import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;

public class AsyncScanController
{
    public interface IAsyncScanResultReceiver
    {
        void onSearchResult(AsyncScanResultDeviceInfo deviceInfo);
        void onSearchStopped(RequestAccessResult reason);
    }

    public static class AsyncScanResultDeviceInfo
    {
        private final int m_nDeviceNumber;
        private final String m_strDisplayName;

        public AsyncScanResultDeviceInfo(int deviceNumber, String displayName)
        {
            m_nDeviceNumber = deviceNumber;
            m_strDisplayName = displayName;
        }

        public int getAntDeviceNumber()
        {
            return m_nDeviceNumber;
        }

        public String getDeviceDisplayName()
        {
            return m_strDisplayName;
        }
    }

    private volatile IAsyncScanResultReceiver m_receiver;

    public AsyncScanController(IAsyncScanResultReceiver receiver)
    {
        m_receiver = receiver;
    }

    /**
     * Ends the scan: its receiver hears nothing more.
     */
    public void closeScanController()
    {
        m_receiver = null;
    }

    /**
     * The device's part: a device seen by the scan, reported while the scan is open.
     */
    public void deviceFound(AsyncScanResultDeviceInfo deviceInfo)
    {
        IAsyncScanResultReceiver receiver = m_receiver;
        if (receiver != null)
            receiver.onSearchResult(deviceInfo);
    }
}
