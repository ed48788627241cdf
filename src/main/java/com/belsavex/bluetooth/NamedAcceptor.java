/*
 * Supplies the listening socket for an Acceptor thread: an insecure RFCOMM socket published with a
 * service record under the given name and BtRCTransport.RFCOMM_UUID, with the thread named after
 * that service. Failure is returned as null rather than thrown.
 */
package com.belsavex.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;

import com.belsavex.logger.Logger;

import java.io.IOException;

class NamedAcceptor extends Acceptor {

    private final String m_serviceName;

    public NamedAcceptor(BtServer server, String serviceName) {
        super(server);
        m_serviceName = serviceName;
        // The thread name carries the service name so this listener can be told apart in thread
        // dumps and logs.
        this.setName("NamedAcceptorThread_" + m_serviceName);
    }

    @Override
    public BluetoothServerSocket initSocket(BluetoothAdapter adapter) {
        Logger.str("NamedAcceptor::initSocket()");
        // Create a new listening server socket
        BluetoothServerSocket tmp = null;
        try {
            Logger.str("NamedAcceptor::initSocket(): trying to create server socket " + m_serviceName);
            // The insecure variant does not require an authenticated link key, so unpaired or
            // unauthenticated peers can connect.
            tmp = adapter.listenUsingInsecureRfcommWithServiceRecord(m_serviceName, BtRCTransport.RFCOMM_UUID);
            if (tmp != null) {
                Logger.str("NamedAcceptor::initSocket(): server socket create succeeded: " + tmp);
            } else {
                Logger.str("[E]NamedAcceptor::initSocket(): server socket create failed (returned null)");
            }
        } catch (IOException e) {
            Logger.str("[E]NamedAcceptor::initSocket() failed, exception " + e.getMessage());
            // Both an IOException and a null result from the adapter reach the caller as null.
            tmp = null;
        }
        return tmp;
    }
}
