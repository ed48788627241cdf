/*
 * Carries request and response exchanges with one NFC tag chosen by address, and reports
 * connection, data and disconnection to a native listener. connect marks the transport active and
 * makes it the static instance that onNFCTagReceived feeds. A tag whose 8-byte ID forms the target
 * address triggers the connected callback. write sends bytes through the NfcF, NfcA or NfcV
 * wrapper that the tag supports, and the response reaches native code 10 ms later through a shared
 * executor. disconnect clears the active state at once and reports disconnection after the same
 * delay, which is when the tag fields are released.
 */
package com.belsavex.nfc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;

import com.belsavex.logger.Logger;

import java.nio.ByteBuffer;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class NFCTransport
{
    public static final int SMALL_WAITING_TIME = 10;            // Delay in milliseconds before notifying read data or disconnection
    /**
     * Shared by all instances. Each cancel is followed by purge, which removes cancelled tasks
     * from this executor's queue.
     */
    static private ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(3);
    static private NFCTransport instance = null;
    private long m_nListenerPtr = 0;
    private boolean m_bTransportActive = false;
    private Tag m_tag = null;
    private byte[] m_IDm;
    private String m_strTargetAddress = null;
    private ScheduledFuture m_notifyDataTimerTaskFuture = null;
    private ScheduledFuture m_disconnectTimeoutTaskFuture = null;

    /**
     * Also nulls whichever tracked field holds this future, so cancelling the same field again
     * does nothing. cancel(false) lets a task that is already running finish.
     */
    private synchronized void cancelTimerTask(ScheduledFuture future)
    {
        if(future != null)
        {
            future.cancel(false); 	// Not interrupt the task if its already running
            if(future == m_disconnectTimeoutTaskFuture)
                m_disconnectTimeoutTaskFuture = null;
            else if(future == m_notifyDataTimerTaskFuture)
                m_notifyDataTimerTaskFuture = null;
            executor.purge();
        }
    }

	public static NFCTransport create(Context context)
	{
		if(NFCManager.isNFCAvailable(context))
			return new NFCTransport(context);
		
		return null;
	}

    private NFCTransport(Context context)
    {
    }

    /**
     * The broadcast receiver and the scheduled tasks reach this instance's fields and handlers
     * through these static accessors and dispatch wrappers.
     */
    public static boolean isTransportActive(NFCTransport obj)
    {
        return obj.m_bTransportActive;
    }

    public static String getTargetAddress(NFCTransport obj)
    {
        return obj.m_strTargetAddress;
    }

    public static byte[] getIDm(NFCTransport obj)
    {
        return obj.m_IDm;
    }

    public static void setIDm(NFCTransport obj, byte[] id)
    {
        obj.m_IDm = id;
    }

    public static Tag getTag(NFCTransport obj)
    {
        return obj.m_tag;
    }

    public static void setTag(NFCTransport obj, Tag tag)
    {
        obj.m_tag = tag;
    }

    public static void dispatchConnected(NFCTransport obj)
    {
        obj.onConnected();
    }

    public static void dispatchDisconnected(NFCTransport obj)
    {
        obj.onDisconnected();
    }

    public static void dispatchRead(NFCTransport obj, byte[] data)
    {
        obj.onRead(data);
    }

    /**
     * Handles tag discovery that arrives as a broadcast, but only for the action string from
     * NFCManager. The tag and ID are stored for any tag, while a connection is reported only for
     * the target address.
     */
    public class NFCEventReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Logger.str("TransportBroadcast: " + intent.getAction());
            if (NFCManager.INTENT_TAG_DISCOVERED.equals(intent.getAction()))
            {
                Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
                setTag(NFCTransport.this, tag);
                String[] techList = tag.getTechList();
                for(String tech : techList)
                    Logger.str("Tech found: " + tech);
                setIDm(NFCTransport.this, NFCManager.FormTagID(getTag(NFCTransport.this)));
                String address = "NFC:" + Logger.bytesToHexNoSpaces(getIDm(NFCTransport.this));
                Logger.str("m_bTransportActive = " + isTransportActive(NFCTransport.this));
                // compareTo returning 0 means the built address equals the exact string that was
                // passed to connect.
                if(isTransportActive(NFCTransport.this) && (address.compareTo(getTargetAddress(NFCTransport.this)) == 0))
                    dispatchConnected(NFCTransport.this);
            }
        }
    }

    private void processNFCTag(Tag tag)
    {
        Logger.str("NFCTransport::processNFCTag()");
        // The tag and ID are stored for every arriving tag, whether or not it matches the target.
        m_tag = tag;
        String[] techList = tag.getTechList();
        for(String tech : techList)
            Logger.str("Tech found: " + tech);
        m_IDm = NFCManager.FormTagID(m_tag);
        String address = "NFC:" + Logger.bytesToHexNoSpaces(m_IDm);
        Logger.str("m_bTransportActive = " + m_bTransportActive);
        if(m_bTransportActive && (address.compareTo(m_strTargetAddress) == 0))
        {
            onConnected();
        }
    }

    public static void onNFCTagReceived(Tag tag)
    {
        if(instance != null)
            instance.processNFCTag(tag);
    }

    /**
     * Only marks the transport active; connection is reported later when a tag with this address
     * arrives. A disconnect report still pending leaves this target and tag in place.
     */
    public synchronized void connect(String targetAddress)
    {
        Logger.str("NFC connect");
        m_bTransportActive = true;
        m_strTargetAddress = targetAddress;
        instance = this;
    }

    private void onConnected()
    {
        Logger.str("NFC onConnected: listener = " + m_nListenerPtr);
        // The callback reaches native code only when a listener pointer is set and the transport
        // is still active.
        if(m_nListenerPtr != 0 && m_bTransportActive)
            onConnected(m_nListenerPtr);
    }

    public void disconnect()
    {
        m_bTransportActive = false;
        // Clearing instance first stops new tags from reaching this object while the disconnect
        // report is pending.
        instance = null;
        cancelTimerTask(m_disconnectTimeoutTaskFuture);
        // Replaces any earlier pending report, so several disconnect calls within 10 ms produce a
        // single onDisconnected.
        m_disconnectTimeoutTaskFuture = executor.schedule(new Runnable()
        {
            @Override
            public void run()
            {
                dispatchDisconnected(NFCTransport.this);
            }
        }, SMALL_WAITING_TIME, TimeUnit.MILLISECONDS);
    }

    private void onDisconnected()
    {
        Logger.str("NFC onDisconnected: listener = " + m_nListenerPtr);

        // Drops any pending response so that no read is reported after disconnection.
        cancelTimerTask(m_notifyDataTimerTaskFuture);
        cancelTimerTask(m_disconnectTimeoutTaskFuture);
        synchronized (this)
        {
            // This check holds the same lock as connect, so a connect that races with this report
            // sees the state either fully cleared or not cleared at all.
            if(!m_bTransportActive)
            {
                m_tag = null;
                m_strTargetAddress = null;
                m_IDm = null;
            }
        }
        // Reported even if connect has made the transport active again in the meantime.
        if(m_nListenerPtr != 0)
            onDisconnected(m_nListenerPtr);
    }

    public void setListener(long listenerPtr)
    {
        m_nListenerPtr = listenerPtr;
    }
    public static native void onRead(long listenerPtr, byte[] data, int length);
    public static native void onConnected(long listenerPtr);
    public static native void onDisconnected(long listenerPtr);

    private void onRead(byte[] data)
    {
        ByteBuffer inBuff;
        // A one-byte payload is treated as an error packet and replaced by a single zero byte, so
        // {0x6A} becomes {0x00}. This matches the {0x00} that the tag wrappers return on failure.
        if(data.length == 1)
        {
            Logger.str("error package");
            inBuff = ByteBuffer.allocate(1);
            inBuff.put((byte) 0);
        }
        else
        {
            // Longer payloads are copied unchanged. An empty array gives a zero-length buffer and
            // is forwarded with length 0.
            inBuff = ByteBuffer.allocate(data.length);
            System.arraycopy(data, 0, inBuff.array(), 0, data.length);
        }

        Logger.str("NFCTransport::OnRead() size = " + inBuff.array().length +
                ", bytes = " + Logger.bytesToHex(inBuff.array()));
        // The response is dropped if disconnect ran after the write but before this delayed task.
        if (m_nListenerPtr != 0 && m_bTransportActive)
            onRead(m_nListenerPtr, inBuff.array(), inBuff.array().length);
    }

    /**
     * Carries one response to the executor thread, where run passes it to onRead.
     */
    public class NotifyDataTimerTask implements Runnable
    {
        public byte[] data;

        public NotifyDataTimerTask(byte[] data)
        {
            this.data = data;
        }

        @Override
        public void run()
        {
            dispatchRead(NFCTransport.this, data);
        }
    }

	public void write(byte[] data)
	{
        // Writes made before connect, after disconnect, or before any tag has arrived are ignored
        // without notice.
        if(m_bTransportActive == false || m_tag == null)
        {
            return;
        }

        SendCmd(data);
	}

    public void SendCmd(byte[] data)
    {
        // Runs on the caller's thread, and the wrapper's connect and transceive calls block it
        // until they finish.
        String[] techList = m_tag.getTechList();
        byte[] respond = new byte []{0x00};
        // Each matching technology sends the data again and overwrites respond, so a tag that
        // lists several technologies gets the command once per match and the last match's answer
        // wins. With no match, the response stays {0x00}.
        for(String tech : techList)
        {
            if(tech.contains("NfcF"))
            {
                INFCTag nfcF = new NfcFTag(m_tag);
                respond = nfcF.Transceive(data);
            }
            if(tech.contains("NfcA"))
            {
                INFCTag nfcA = new NfcATag(m_tag);
                respond = nfcA.Transceive(data);
            }
            if(tech.contains("NfcV"))
            {
                INFCTag nfcV = new NfcVTag(m_tag);
                respond = nfcV.Transceive(data);
            }
        }
        Logger.str("NFC answer = " + Logger.bytesToHex(respond));
        // Replacing a pending notification means that two writes within 10 ms deliver only the
        // second response.
        cancelTimerTask(m_notifyDataTimerTaskFuture);
        m_notifyDataTimerTaskFuture = executor.schedule(new NotifyDataTimerTask(respond), SMALL_WAITING_TIME, TimeUnit.MILLISECONDS);
    }
}
