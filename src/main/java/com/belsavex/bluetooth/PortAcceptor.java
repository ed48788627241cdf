/*
 * Supplies the listening socket for an Acceptor thread bound to a fixed RFCOMM channel number,
 * calling the adapter's listenUsingInsecureRfcommOn by reflection. The thread is named after the
 * channel, and any failure is returned as null.
 */
package com.belsavex.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;

import com.belsavex.logger.Logger;

import java.lang.reflect.Method;

class PortAcceptor extends Acceptor {

    private final int m_nPort;

    public PortAcceptor(BtServer server, int port) {
        super(server);
        m_nPort = port;
        // Example: port 7 gives the thread name PortAcceptorThread_7.
        this.setName("PortAcceptorThread_" + Integer.toString(m_nPort));
    }

    @Override
    public BluetoothServerSocket initSocket(BluetoothAdapter adapter)
    {
        // Create a new listening server socket
        BluetoothServerSocket tmp = null ;

        try
        {
            Logger.str("PortAcceptor::initSocket(): calling listenUsingInsecureRfcommOn via reflection");
            // listenUsingInsecureRfcommOn is looked up and called via reflection
            Method listenerMethod = adapter.getClass().getDeclaredMethod("listenUsingInsecureRfcommOn", new Class[] { int.class });
            // The int channel is boxed for invoke; a missing method, access refusal or exception
            // inside the call all end in the catch below and yield null.
            tmp = (BluetoothServerSocket)listenerMethod.invoke(adapter, m_nPort);
        }
        catch(Exception e)
        {
            Logger.str("[E]Failed to create socket at port " + Integer.toString(m_nPort) + ", exception: " + e.getMessage());
            tmp = null ;
        }

        return tmp ;
    }
}
