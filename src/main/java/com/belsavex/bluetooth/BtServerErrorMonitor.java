/*
 * Detects incoming Bluetooth links that drop before a connection is accepted and restarts the
 * server through BtMan after five such failures. An ACL-connected broadcast is recorded by address
 * only when native code reports the device as a known incoming peer; BtServer.OnConnection removes
 * the address once a connection is accepted. An ACL disconnect for an address still recorded
 * counts as one failure. The receiver is registered on the application context at construction and
 * removed by terminate.
 */
package com.belsavex.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.belsavex.logger.Logger;

import java.util.HashMap;

public class BtServerErrorMonitor extends BroadcastReceiver {

    /**
     * The fifth counted failure triggers a restart.
     */
    private final static int FAIL_ATTEMPTS_MAX_NUMBER = 5;

    private Context m_context = null;

    private int m_nFails = 0;

    /**
     * Used as a set of pending addresses; every stored value is true.
     */
    private HashMap<String, Boolean> m_incomingConnectionAttempts;

    public BtServerErrorMonitor(Context context) {
        Logger.str("BtServerErrorMonitor::BtServerErrorMonitor()");
        m_incomingConnectionAttempts = new HashMap<String, Boolean>();
        m_context = context;

        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        m_context.getApplicationContext().registerReceiver(this, filter);
    }


    /**
     * Example: with four earlier failures the count reaches 5, which meets the limit and resets it
     * to 0 before the restart.
     */
    private void IncreaseAndCheckFailsNumber() {
        m_nFails++;
        Logger.str("BtServerErrorMonitor::IncreaseAndCheckFailsNumber(" + m_nFails + ")");
        if (m_nFails >= FAIL_ATTEMPTS_MAX_NUMBER)
            ResetMonitor();
    }

    /**
     * Pending addresses are cleared too, so links from before the restart cannot count toward the
     * next five failures.
     */
    private void ResetMonitor() {
        Logger.str("BtServerErrorMonitor::resetMonitor()");

        m_incomingConnectionAttempts.clear();
        m_nFails = 0;

        BtMan.RestartServer();
    }

    public void OnIncomingConnection(String remoteAddress) {
        Logger.str("BtServerErrorMonitor::OnIncomingConnection");
        m_incomingConnectionAttempts.remove(remoteAddress);
    }

    private native boolean IsKnownIncoming(String remoteAddress);

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // Ok, we've got a BT connection...
        if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
            Logger.str("BtServerErrorMonitor::onReceive::ACTION_ACL_CONNECTED");
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

            // Native code decides which connecting devices are tracked; others are ignored
            // entirely.
            boolean bIsKnownIncoming = IsKnownIncoming(device.getAddress());

            Logger.str("Device is known incoming ? " + bIsKnownIncoming);

            if (bIsKnownIncoming) {
                m_incomingConnectionAttempts.put(device.getAddress(), true);
            }
        }
        else if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
            Logger.str("BtServerErrorMonitor::onReceive::ACTION_ACL_DISCONNECTED");
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

            // Only still-pending addresses count, and removing each one afterwards means a device
            // is counted at most once per ACL connection.
            if (m_incomingConnectionAttempts.containsKey(device.getAddress())) {
                IncreaseAndCheckFailsNumber();
                m_incomingConnectionAttempts.remove(device.getAddress());
            }
        }
    }

    /**
     * Clearing the context makes a second terminate call skip unregistering.
     */
    public void terminate() {
        if (m_context != null)
            m_context.getApplicationContext().unregisterReceiver(this);
        m_context = null;
    }
}
