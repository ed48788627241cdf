/*
 * Tests BtServer, the singleton that listens for incoming Bluetooth connections and hands them to
 * Engine. Each test starts with an enabled adapter, creates the server and polls until its
 * acceptor thread holds a server socket. Each test ends with terminate and cleared Engine answers,
 * so the next test starts with a new server. Connections are simulated through the shadow server
 * socket and links through ACL broadcasts, and Engine.answer sets the reply to the server's
 * IsKnownIncoming question.
 */
package com.belsavex.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.content.Intent;
import android.os.Looper;

import com.belsavex.Engine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class BtServerTest
{
    private final Application app = RuntimeEnvironment.getApplication();
    private BluetoothAdapter adapter;

    @Before
    public void start() throws Exception
    {
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // The local address set here appears as the last field of onIncomingConnection.
        shadowOf(adapter).setAddress("AA:BB:CC:DD:EE:FF");
        BtServer.create(app);
        waitForListening();
    }

    @After
    public void stop()
    {
        BtServer.terminate();
        Engine.clearAnswers();
    }

    private void waitForListening() throws InterruptedException
    {
        // Polls every 10 ms for at most 300 rounds, about 3 s, because the acceptor opens its
        // socket on its own thread.
        for (int i = 0; i < 300 && !listening(); i++)
            Thread.sleep(10);
        assertTrue(listening());
    }

    private boolean listening()
    {
        Acceptor acceptor = ReflectionHelpers.getField(BtServer.getInstance(), "namedAcceptor");
        // Listening means the acceptor thread is alive and has opened its server socket; both
        // fields are private and are read by reflection.
        return acceptor != null && acceptor.isAlive() && serverSocket(acceptor) != null;
    }

    private static BluetoothServerSocket serverSocket(Acceptor acceptor)
    {
        return ReflectionHelpers.getField(acceptor, "m_serverSocket");
    }

    private void connectTo(BluetoothDevice device)
    {
        Acceptor acceptor = ReflectionHelpers.getField(BtServer.getInstance(), "namedAcceptor");
        // The shadow server socket hands this device to the waiting accept as if it had connected.
        shadowOf(serverSocket(acceptor)).deviceConnected(device);
    }

    private void link(String action, BluetoothDevice device)
    {
        // The receiver runs on the main looper, so the broadcast only takes effect after the
        // looper is idled.
        app.sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void anIncomingConnectionReachesTheEngine() throws Exception
    {
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        connectTo(device);
        // The report names the socket type, then the remote address, then the adapter's own
        // address.
        assertEquals(Arrays.asList("BtServer.onIncomingConnection(BluetoothSocket, 00:11:22:33:44:55, AA:BB:CC:DD:EE:FF)"),
                Engine.waitFor("BtServer.onIncomingConnection", 1));
        assertTrue(BtMan.isBtActive());
    }

    @Test
    public void fiveKnownLinksThatDropBeforeAConnectionRestartTheServer() throws Exception
    {
        Engine.answer("IsKnownIncoming", "true");
        BtServer server = BtServer.getInstance();
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        // Each link from a known device that drops before a connection is accepted counts, and
        // four such drops still leave the server in place.
        for (int i = 0; i < 4; i++)
        {
            link(BluetoothDevice.ACTION_ACL_CONNECTED, device);
            link(BluetoothDevice.ACTION_ACL_DISCONNECTED, device);
        }
        // A completed connection does not count when its link drops.
        link(BluetoothDevice.ACTION_ACL_CONNECTED, device);
        // Accepting a connection on this link means its later drop is not counted, so the same
        // server remains.
        connectTo(device);
        Engine.waitFor("BtServer.onIncomingConnection", 1);
        link(BluetoothDevice.ACTION_ACL_DISCONNECTED, device);
        assertSame(server, BtServer.getInstance());

        // Nor does an unknown device.
        Engine.answer("IsKnownIncoming", "false");
        link(BluetoothDevice.ACTION_ACL_CONNECTED, device);
        link(BluetoothDevice.ACTION_ACL_DISCONNECTED, device);
        assertSame(server, BtServer.getInstance());

        Engine.answer("IsKnownIncoming", "true");
        // This fifth counted drop replaces the server instance, and the new instance must reach
        // the listening state again.
        link(BluetoothDevice.ACTION_ACL_CONNECTED, device);
        link(BluetoothDevice.ACTION_ACL_DISCONNECTED, device);
        assertNotSame(server, BtServer.getInstance());
        waitForListening();
    }

    @Test
    public void setDiscoverableAsksTheSystemOnceWhileDiscoverable()
    {
        // Asks the system for 300 seconds of discoverability through an activity intent.
        BtServer.setDiscoverable(true);
        Intent asked = shadowOf(app).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, asked.getAction());
        assertEquals(300, asked.getIntExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0));

        shadowOf(adapter).setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        // While the scan mode is discoverable, a repeated call starts no activity.
        BtServer.setDiscoverable(true);
        assertNull(shadowOf(app).getNextStartedActivity());

        // The discoverable time ends: the wish stands, so the system is asked again.
        shadowOf(adapter).setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void terminateClosesTheListeningSocket()
    {
        BluetoothServerSocket socket = serverSocket(ReflectionHelpers.getField(BtServer.getInstance(), "namedAcceptor"));
        // terminate must close the server socket, clear the instance, report no accept error and
        // release BtMan's use of Bluetooth.
        BtServer.terminate();
        // The shadow's accept() does not end on close as a device's does; its socket shows the close.
        assertTrue(ReflectionHelpers.<Boolean>getField(shadowOf(socket), "closed"));
        assertNull(BtServer.getInstance());
        assertEquals(Collections.emptyList(), Engine.calls("BtServer.onIncomingConnectionError"));
        assertFalse(BtMan.isBtActive());
    }
}
