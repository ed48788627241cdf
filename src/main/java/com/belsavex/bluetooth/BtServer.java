/*
 * Runs a single Bluetooth server instance that, once created, asks BtMan to turn Bluetooth on and,
 * only when that succeeds, starts listeners on a single-thread executor: one acceptor published
 * under a service name plus one PortAcceptor per configured port. After that first start it also
 * listens for scan-mode changes so the requested discoverability is reapplied. Accepted sockets
 * pass through OnConnection, which tells the error monitor before handing the socket to native
 * code, while a Bluetooth timeout or error goes to the native error callback. terminate detaches
 * from BtMan, stops every acceptor, unregisters both receivers and clears the instance so a later
 * create builds a fresh server.
 */
package com.belsavex.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.belsavex.logger.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BtServer extends BroadcastReceiver
{
    /**
     * Set by create and cleared by terminate; setDiscoverable and OnConnection silently do nothing
     * for the instance while it is null.
     */
    private static BtServer instance;
    /**
     * Service name handed to the NamedAcceptor, which also uses it in its thread name.
     */
    private static final String NAME = "PWAccessP";
    private final Context m_context;
    private NamedAcceptor namedAcceptor;
    /**
     * Guarded by its own monitor; stop swaps in a new list instead of clearing this one in place.
     */
    private ArrayList<Acceptor> portAcceptors = new ArrayList<Acceptor>();
    /**
     * Last value passed to setDiscoverable, kept so onReceive can reapply it after every scan-mode
     * change.
     */
    private boolean m_bDiscoverable = false;
    private boolean m_bRegisteredAsReceiver = false;
    /**
     * One worker thread, so initialize and the receiver registration run off the BtMan callback
     * and never overlap.
     */
    private ExecutorService m_BTExecutor = Executors.newSingleThreadExecutor();
    private BtServerErrorMonitor m_errorMonitor = null;

    /**
     * Seconds of discoverability asked for through EXTRA_DISCOVERABLE_DURATION.
     */
    private final int DISCOVERABLE_DURATION = 300;

    private BtServer(Context context)
    {
        Logger.str("BtServer::BtServer()");
        m_context = context;
        m_errorMonitor = new BtServerErrorMonitor(context);

        if (m_context != null)
        {
            Logger.str("BtServer:register BtMan receiver");

            // Each callback unregisters the listener first, so whichever outcome arrives first is
            // handled once and later callbacks are not delivered to it.
            class BtServerOnBluetoothTurnedOn implements BtMan.Listener
            {
                @Override
                public void onBluetoothTurnedOn()
                {
                    Logger.str("BtRCServer::BtMan.Listener::onBluetoothTurnedOn()");
                    BtMan.unregisterListener(this);
                    // Starting the acceptors is queued on the executor rather than done inside the
                    // listener callback.
                    getExecutor(BtServer.this).submit(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            Logger.str("BtRCServer::BtMan.Listener::onBluetoothTurnedOn() initialize server");

                            initialize();

                            if (getContext(BtServer.this) != null)
                            {
                                // The flag is set before registerReceiver, so a second pass
                                // through here cannot register the same receiver twice.
                                if (!isRegisteredAsReceiver(BtServer.this))
                                {
                                    Logger.str("BtRCServer::register receiver");
                                    setRegisteredAsReceiver(BtServer.this);
                                    getContext(BtServer.this).registerReceiver(BtServer.this,
                                            new IntentFilter(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED));
                                }
                            }
                        }
                    });
                }

                @Override
                public void onTimeout()
                {
                    Logger.str("BtRCServer::BtMan.Listener::onTimeout()");
                    BtMan.unregisterListener(this);
                    // A timeout, like an error, starts no acceptors and only reports the failure
                    // to native code.
                    onIncomingConnectionError();
                }

                @Override
                public void onError()
                {
                    Logger.str("BtRCServer::BtMan.Listener::onError()");
                    BtMan.unregisterListener(this);
                    onIncomingConnectionError();
                }
            }

            // Nothing listens until this request reaches onBluetoothTurnedOn; the constructor
            // itself starts no acceptor.
            BtMan.TurnBluetooth(true, false, new BtServerOnBluetoothTurnedOn());
        }
    }

    // Native methods to be called on error or successful incoming BT connection
    native public static boolean onIncomingConnection(BluetoothSocket socket,
                                                      String remoteAddress,
                                                      String localAddress);

    native public static void onIncomingConnectionError();

    /**
     * Removes the remote address from the monitor's pending attempts first, so the link's later
     * ACL disconnect is not counted as a failed attempt, then returns native code's answer.
     */
    public static boolean OnConnection(BluetoothSocket socket,
                                       String remoteAddress,
                                       String localAddress)
    {
        Logger.str("BtServer::OnConnection()");

        if (instance != null && instance.m_errorMonitor != null)
            instance.m_errorMonitor.OnIncomingConnection(remoteAddress);

        return onIncomingConnection(socket, remoteAddress, localAddress);
    }

    public static void OnConnectionError()
    {
        Logger.str("BtServer::OnConnectionError()");
        onIncomingConnectionError();
    }

    public static ExecutorService getExecutor(BtServer instance)
    {
        return instance.m_BTExecutor;
    }

    public static boolean isRegisteredAsReceiver(BtServer instance)
    {
        return instance.m_bRegisteredAsReceiver;
    }

    public static Context getContext(BtServer instance)
    {
        return instance.m_context;
    }

    /**
     * Repeated calls while an instance exists are ignored, even with a different context; only
     * after terminate can a new server be built.
     */
    public static void create(Context context)
    {
        Logger.str("BtServer.create");

        if (instance == null)
        {
            instance = new BtServer(context);
            BtMan.registerBtActivity(instance);
        }
    }
    public static void setRegisteredAsReceiver(BtServer instance)
    {
        instance.m_bRegisteredAsReceiver = true;
    }

    /**
     * The flag is stored even when there is no adapter, and false only records the wish: no
     * request is made to end discoverability. For true, a request is sent only if the scan mode is
     * not already connectable and discoverable, e.g. a connectable-only adapter triggers the
     * system prompt for 300 seconds.
     */
    private void doSetDiscoverable(boolean on)
    {
        m_bDiscoverable = on;
        BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
        if (defaultAdapter != null)
        {
            Logger.str("BT scan mode is " + defaultAdapter.getScanMode() + ", setDiscoverable(" + on + ")");
            if (m_context != null && on && defaultAdapter.getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE)
            {
                Logger.str("BT making discoverable");
                Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
                discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, DISCOVERABLE_DURATION);
                // NEW_TASK is required because the activity is started from the application
                // context, not from an activity.
                discoverableIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                m_context.getApplicationContext().startActivity(discoverableIntent);
            }
        }
    }

    public static BtServer getInstance()
    {
        return instance;
    }

    public static void setDiscoverable(boolean on)
    {
        if (instance != null)
            instance.doSetDiscoverable(on);
    }

    /**
     * Tears down listeners and the scan-mode receiver but leaves the error monitor and the BtMan
     * registration to terminate.
     */
    private void stop()
    {
        Logger.str("BtServer.stop");

        if (namedAcceptor != null)
        {
            namedAcceptor.terminate();
            namedAcceptor = null;
        }
        synchronized (portAcceptors)
        {
            // The list is replaced before the loop, so any removal through notifyTerminate while
            // acceptors shut down touches the fresh list, not the one being iterated.
            ArrayList<Acceptor> acceptors = portAcceptors;
            portAcceptors = new ArrayList<Acceptor>();

            for (Acceptor acceptor : acceptors)
                acceptor.terminate();
            acceptors.clear();

            // Unregister (un)registered
            if (m_context != null && m_bRegisteredAsReceiver)
            {
                Logger.str("BtServer:unregister receiver");
                m_bRegisteredAsReceiver = false;
                m_context.unregisterReceiver(this);
            }
        }
    }

    /**
     * The instance is cleared even though the monitor is terminated last, so the static entry
     * points stop forwarding immediately after.
     */
    public static void terminate()
    {
        Logger.str("BtServer.terminate");
        if (instance != null)
        {
            BtMan.unregisterBtActivity(instance);
            instance.stop();
            instance.m_errorMonitor.terminate();
        }
        instance = null;
    }

    /**
     * The named acceptor is created only if none exists; port acceptors skip -1 and the named
     * acceptor's own port. Example: named port 5 with configured ports {5, -1, 7} starts a single
     * PortAcceptor on 7.
     */
    public void initialize()
    {
        Logger.str("BtServer::initialize()");

        if (namedAcceptor == null)
        {
            namedAcceptor = new NamedAcceptor(this, NAME);
            namedAcceptor.init();
            namedAcceptor.start();
        }
        int namedPort = namedAcceptor.getPort();
        int[] ports = BtMan.getPorts();
        Logger.str(String.format("named port = %d, config ports = %s", namedPort, Arrays.toString(ports)));
        synchronized (portAcceptors)
        {
            for (int port : ports)
            {
                if (port != -1 && port != namedPort)
                {
                    PortAcceptor acceptor = new PortAcceptor(this, port);
                    acceptor.init();
                    acceptor.start();
                    portAcceptors.add(acceptor);
                }
            }
        }
    }

    /**
     * Dropping the reference lets a later initialize create a new named acceptor and keeps stop
     * from terminating an acceptor that has already ended.
     */
    public synchronized void notifyTerminate(Acceptor terminatedAcceptor)
    {
        Logger.str("BtServer::notifyTerminate()");

        if (namedAcceptor == terminatedAcceptor)
        {
            namedAcceptor = null;
        }
        synchronized (portAcceptors)
        {
            if (portAcceptors.contains(terminatedAcceptor))
                portAcceptors.remove(terminatedAcceptor);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        // If the system drops discoverability while it is still wanted, this issues a new
        // discoverable request.
        if (BluetoothAdapter.ACTION_SCAN_MODE_CHANGED.equals(action))
        {
            BtServer.setDiscoverable(m_bDiscoverable);
        }
    }
}
