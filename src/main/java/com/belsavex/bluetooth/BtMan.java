package com.belsavex.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import com.belsavex.logger.Logger;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

/**
 * Process-wide Bluetooth state: the application context, the listeners waiting for the adapter to
 * turn on, the RFCOMM channels that the engine configures for the server, and the objects (client
 * transports, the server) now using Bluetooth.
 */
public final class BtMan
{
    /**
     * A listener that does not unregister in onBluetoothTurnedOn is still waiting, and also gets
     * onTimeout when the time runs out.
     */
    public interface Listener
    {
        void onBluetoothTurnedOn();
        void onError();
        void onTimeout();
    }

    /**
     * In milliseconds: 15 seconds.
     */
    static final int N_TURN_ON_TIMEOUT = 15000;
    /**
     * Channels past the fourth are dropped by setPorts.
     */
    static final int N_MAX_PORTS = 4;

    private static Context s_context = null;
    private static final ArrayList<Listener> s_waitingListeners = new ArrayList<Listener>();
    private static final HashSet<Object> s_btActivities = new HashSet<Object>();
    /**
     * All slots -1 until the engine calls setPorts.
     */
    private static int[] s_ports = unusedPorts();
    /**
     * Null until init; TurnBluetooth posts its timeout on it, so init must come first.
     */
    private static Handler s_handler = null;

    private BtMan() {}

    /**
     * Keeps the application context, and hears there when the adapter turns on.
     */
    public static void init(Context context)
    {
        // The application context, so the receiver and RestartServer do not hold an activity.
        s_context = context.getApplicationContext();
        s_handler = new Handler(Looper.getMainLooper());
        s_context.registerReceiver(new StateReceiver(), new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    /**
     * Asks for the adapter to be on and tells the listener once it is. bAskUser is false at every
     * call: the adapter is enabled directly, with no system dialog.
     */
    public static void TurnBluetooth(boolean bOn, boolean bAskUser, final Listener listener)
    {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null)
        {
            Logger.str("[E]BtMan: no Bluetooth adapter");
            listener.onError();
            return;
        }
        // Already on: the listener is told at once. Already off: nothing is reported.
        if (adapter.isEnabled() == bOn)
        {
            if (bOn)
                listener.onBluetoothTurnedOn();
            return;
        }
        // Turning off gives no callback at all.
        if (!bOn)
        {
            adapter.disable();
            return;
        }

        // Added before enable(), so a STATE_ON broadcast that comes quickly still finds the
        // listener.
        synchronized (s_waitingListeners)
        {
            s_waitingListeners.add(listener);
        }
        // A listener still waiting when the time is up is dropped and told so.
        s_handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                boolean bWaiting;
                synchronized (s_waitingListeners)
                {
                    bWaiting = s_waitingListeners.remove(listener);
                }
                if (bWaiting)
                    listener.onTimeout();
            }
        }, N_TURN_ON_TIMEOUT);
        Logger.str("BtMan: enabling Bluetooth");
        adapter.enable();
    }

    public static void unregisterListener(Listener listener)
    {
        synchronized (s_waitingListeners)
        {
            s_waitingListeners.remove(listener);
        }
    }

    private static class StateReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Every other state, turning off included, is ignored; waiting listeners stay.
            if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR) != BluetoothAdapter.STATE_ON)
                return;
            Logger.str("BtMan: Bluetooth turned on");
            // Listeners unregister themselves while they are told, so a copy is walked.
            ArrayList<Listener> listeners;
            synchronized (s_waitingListeners)
            {
                // The callbacks run outside the lock.
                listeners = new ArrayList<Listener>(s_waitingListeners);
            }
            for (Listener listener : listeners)
                listener.onBluetoothTurnedOn();
        }
    }

    /**
     * Removes the bond with the device; removeBond is not public API, so it is reached by
     * reflection, as BtRCTransport does.
     */
    public static boolean UnpairDevice(String address)
    {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || address == null)
            return false;
        try
        {
            BluetoothDevice device = adapter.getRemoteDevice(address);
            Method removeBond = device.getClass().getMethod("removeBond", (Class[]) null);
            // False too when there is no adapter, no address, or the call throws.
            return (Boolean) removeBond.invoke(device, (Object[]) null);
        }
        catch (Exception e)
        {
            Logger.str("[E]BtMan::UnpairDevice(" + address + "): " + e);
            return false;
        }
    }

    /**
     * Uses the context kept by init, so init must have run.
     */
    public static void RestartServer()
    {
        Logger.str("BtMan::RestartServer()");
        BtServer.terminate();
        BtServer.create(s_context);
    }

    /**
     * Called by the engine: the RFCOMM channels that the server listens on, N_MAX_PORTS at most.
     */
    public static void setPorts(int[] ports)
    {
        // Short input leaves -1 in the rest: {3, 5} gives {3, 5, -1, -1}. A null array throws.
        int[] configured = unusedPorts();
        System.arraycopy(ports, 0, configured, 0, Math.min(ports.length, N_MAX_PORTS));
        // The new array is filled before it replaces the old one, so a reader never sees it
        // half-written.
        s_ports = configured;
    }

    /**
     * One slot a configurable channel; -1 marks an unused slot.
     */
    public static int[] getPorts()
    {
        // A copy, so callers cannot change the configured channels.
        return s_ports.clone();
    }

    private static int[] unusedPorts()
    {
        int[] ports = new int[N_MAX_PORTS];
        Arrays.fill(ports, -1);
        return ports;
    }

    /**
     * A set: registering one object twice counts once, and one unregister removes it.
     */
    public static void registerBtActivity(Object activity)
    {
        synchronized (s_btActivities)
        {
            s_btActivities.add(activity);
        }
    }

    public static void unregisterBtActivity(Object activity)
    {
        synchronized (s_btActivities)
        {
            s_btActivities.remove(activity);
        }
    }

    /**
     * Whether any client transport or the server is using Bluetooth now.
     */
    public static boolean isBtActive()
    {
        synchronized (s_btActivities)
        {
            return !s_btActivities.isEmpty();
        }
    }
}
