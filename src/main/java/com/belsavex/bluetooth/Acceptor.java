/*
 * Listens for incoming Bluetooth RFCOMM connections on a thread of its own. init() must run before
 * start(), because it obtains the server socket from the subclass's initSocket and run() needs
 * that socket. run() loops on accept() and passes each socket, with the remote and local
 * addresses, to BtServer's static callback. terminate() sets the shared volatile flag and closes
 * the socket, which makes a blocked accept() throw so the loop ends without an error report; it
 * then notifies the owning server.
 */
package com.belsavex.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import com.belsavex.logger.Logger;

import java.io.IOException;

/**
 * A thread that listens on one RFCOMM server socket and hands every accepted connection to
 * BtServer; the subclasses say how the socket is opened.
 */
abstract class Acceptor extends Thread {

    private final BtServer m_server;
    /**
     * The field is volatile because init and terminate write it on the caller's thread while run
     * reads it on this thread; it stays null when there is no adapter or initSocket returns null.
     */
    private volatile BluetoothServerSocket m_serverSocket = null;
    private volatile boolean m_bTerminated = false;

    Acceptor(BtServer server) {
        m_server = server;
    }

    public abstract BluetoothServerSocket initSocket(BluetoothAdapter adapter);

    public void init() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null)
            m_serverSocket = initSocket(adapter);
    }

    /**
     * The RFCOMM channel listened on (not public API, hence reflection), or -1 without a socket.
     */
    public int getPort() {
        if (m_serverSocket == null)
            return -1;
        try {
            // Any exception from the lookup, the invocation or the cast is caught below and gives
            // -1.
            return (Integer) m_serverSocket.getClass().getMethod("getChannel").invoke(m_serverSocket);
        } catch (Exception e) {
            Logger.str("[E]Acceptor::getPort(): " + e);
            return -1;
        }
    }

    @Override
    public void run() {
        // The field is read once, so the whole loop uses a single socket.
        BluetoothServerSocket serverSocket = m_serverSocket;
        if (serverSocket == null) {
            Logger.str("[E]" + getName() + ": no listening socket");
            BtServer.OnConnectionError();
            return;
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The local address is empty when the device has no adapter.
        String localAddress = adapter != null ? adapter.getAddress() : "";
        while (!m_bTerminated) {
            try {
                BluetoothSocket socket = serverSocket.accept();
                Logger.str(getName() + ": connection accepted");
                BtServer.OnConnection(socket, socket.getRemoteDevice().getAddress(), localAddress);
            } catch (IOException e) {
                // Closing the socket in terminate() ends accept() this way too.
                if (!m_bTerminated) {
                    // A failure is reported only while the thread is running; either way the
                    // thread ends, so this acceptor takes no more connections.
                    Logger.str("[E]" + getName() + ": accept failed: " + e.getMessage());
                    BtServer.OnConnectionError();
                }
                return;
            }
        }
    }

    public void terminate() {
        // The flag is set before closing, so the IOException this causes in accept() counts as a
        // normal shutdown.
        m_bTerminated = true;
        try {
            if (m_serverSocket != null)
                m_serverSocket.close();
        } catch (IOException e) {
            Logger.str("[E]" + getName() + ": close failed: " + e.getMessage());
        }
        m_server.notifyTerminate(this);
    }
}
