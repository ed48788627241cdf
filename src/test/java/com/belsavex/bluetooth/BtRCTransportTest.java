/*
 * Drives BtRCTransport against Robolectric's Bluetooth shadows and checks what it reports to
 * Engine: connecting once the adapter turns on, reading and writing through the socket,
 * disconnecting, pairing and unpairing. Every report carries the listener id 3, which is set
 * before each test. The second number in onDisconnected is a reason code: 0 for a plain close, 2
 * with no adapter and 3 when the adapter does not turn on in time. Reports from background work
 * are awaited with Engine.waitFor, while work on the main looper runs when the shadow looper is
 * idled.
 */
package com.belsavex.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;

import com.belsavex.Engine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class BtRCTransportTest
{
    private static final String ADDRESS = "00:11:22:33:44:55";

    private final Application app = RuntimeEnvironment.getApplication();
    private BluetoothAdapter adapter;
    private BluetoothDevice device;
    private BtRCTransport transport;

    @Before
    public void start()
    {
        adapter = BluetoothAdapter.getDefaultAdapter();
        device = adapter.getRemoteDevice(ADDRESS);
        transport = BtRCTransport.create(app);
        // 3 is the id that appears first in every recorded callback.
        transport.setListener(3);
    }

    /**
     * Turning the shadow adapter on is not enough by itself, because the transport waits for the
     * ACTION_STATE_CHANGED broadcast, which is only delivered once the main looper is idled.
     */
    static void turnOn(Application app, BluetoothAdapter adapter)
    {
        shadowOf(adapter).setEnabled(true);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void connectWaitsForBluetoothThenConnectsReadsWritesAndDisconnectsOnce() throws Exception
    {
        // With the adapter off, connect only waits: nothing is reported yet, but BtMan already
        // counts Bluetooth as in use.
        shadowOf(adapter).setEnabled(false);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        transport.connect(ADDRESS);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.emptyList(), Engine.calls("BtRCTransport"));
        assertTrue(BtMan.isBtActive());

        turnOn(app, adapter);
        assertEquals(Arrays.asList("BtRCTransport.onConnected(3)"), Engine.waitFor("BtRCTransport.onConnected", 1));

        // The socket is taken from the private field so the test can feed bytes in and read back
        // what was written out.
        BluetoothSocket socket = ReflectionHelpers.getField(transport, "m_socket");
        shadowOf(socket).getInputStreamFeeder().write(new byte[] { 0x01, 0x02, 0x03 });
        // A read is reported as hex bytes separated by spaces, followed by the count, so 01 02 03
        // is followed by 3.
        assertEquals(Arrays.asList("BtRCTransport.onRead(3, 01 02 03, 3)"), Engine.waitFor("BtRCTransport.onRead", 1));

        transport.write(new byte[] { 0x0A, 0x0B });
        byte[] written = new byte[2];
        assertEquals(2, shadowOf(socket).getOutputStreamSink().read(written));
        assertArrayEquals(new byte[] { 0x0A, 0x0B }, written);

        // The disconnect is reported later, so the test sleeps before checking for exactly one
        // report with code 0 and that BtMan no longer counts Bluetooth as in use.
        transport.disconnect(true);
        Thread.sleep(1500);
        assertEquals(Arrays.asList("BtRCTransport.onDisconnected(3, 0, )"), Engine.calls("BtRCTransport.onDisconnected"));
        assertFalse(BtMan.isBtActive());
    }

    @Test
    public void attachWithoutASocketReportsADisconnectAndNoConnection() throws Exception
    {
        // A null socket yields a disconnect with code 0 and never onConnected.
        transport.attach(null);
        assertEquals(Arrays.asList("BtRCTransport.onDisconnected(3, 0, )"), Engine.waitFor("BtRCTransport.onDisconnected", 1));
        assertEquals(Collections.emptyList(), Engine.calls("BtRCTransport.onConnected"));
    }

    @Test
    public void withoutAnAdapterConnectReportsABluetoothError() throws Exception
    {
        // With no Bluetooth support, connect fails with code 2.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        transport.connect(ADDRESS);
        assertEquals(Arrays.asList("BtRCTransport.onDisconnected(3, 2, )"), Engine.waitFor("BtRCTransport.onDisconnected", 1));
    }

    @Test
    public void bluetoothThatDoesNotTurnOnInTimeReportsATimeout()
    {
        shadowOf(adapter).setEnabled(false);
        transport.connect(ADDRESS);
        // Advancing the looper by BtMan.N_TURN_ON_TIMEOUT is enough for the transport to give up
        // with code 3.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BtMan.N_TURN_ON_TIMEOUT));
        assertEquals(Arrays.asList("BtRCTransport.onDisconnected(3, 3, )"), Engine.calls("BtRCTransport.onDisconnected"));
        // Turned on too late: the transport no longer waits.
        turnOn(app, adapter);
        assertEquals(Collections.emptyList(), Engine.calls("BtRCTransport.onConnected"));
    }

    @Test
    public void pairReportsOkOnceBondedAndErrorWhenStopped() throws Exception
    {
        shadowOf(adapter).setEnabled(true);
        shadowOf(device).setBondState(BluetoothDevice.BOND_NONE);
        transport.pair(ADDRESS);
        // The pause lets pairing start before the bond state changes; BOND_BONDED then yields
        // result 0, and stopPairing on a second, unbonded device yields 1.
        Thread.sleep(200);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        assertEquals(Arrays.asList("BtRCTransport.onPairResult(3, 0)"), Engine.waitFor("BtRCTransport.onPairResult", 1));

        BluetoothDevice other = adapter.getRemoteDevice("00:11:22:33:44:66");
        shadowOf(other).setBondState(BluetoothDevice.BOND_NONE);
        transport.pair("00:11:22:33:44:66");
        Thread.sleep(200);
        transport.stopPairing();
        assertEquals("BtRCTransport.onPairResult(3, 1)", Engine.waitFor("BtRCTransport.onPairResult", 2).get(1));
    }

    @Test
    public void unregisterAlwaysReportsUnpair() throws Exception
    {
        shadowOf(adapter).setEnabled(true);
        // onUnpair is expected for both calls, with and without Bluetooth support.
        transport.unregister(ADDRESS);
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        transport.unregister(ADDRESS);
        assertEquals(Arrays.asList("BtRCTransport.onUnpair(3)", "BtRCTransport.onUnpair(3)"), Engine.calls("BtRCTransport.onUnpair"));
    }
}
