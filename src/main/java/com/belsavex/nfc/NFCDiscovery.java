/*
 * Collects NFC tags seen during a timed discovery window and reports each one to native code as a
 * name and address pair. create returns an instance only when NFC is usable. start makes the
 * object the static instance that onNFCTagReceived forwards to, and schedules a 10-second timeout
 * on a shared single-thread executor. Tags that arrive while discovery is active are reported at
 * once, and buffered tags are flushed when the timeout runs. stop can be reached from the caller
 * or from the timeout; it clears the instance, cancels the timeout and sends the finished callback
 * once.
 */
package com.belsavex.nfc;

import android.content.Context;
import android.nfc.Tag;

import com.belsavex.logger.Logger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class NFCDiscovery
{
	Context mContext = null;
	private long m_nNativeDiscovery = 0;
	/**
	 * Set by start and cleared by stop. It decides whether a tag is reported immediately or
	 * buffered in the map.
	 */
	boolean m_bDiscoveryActive = false;
	private ScheduledFuture m_discoveryTimeoutTaskFuture = null;
	/**
	 * Keyed by device name, so a second tag under the same name replaces the first address instead
	 * of adding an entry.
	 */
	HashMap<String, String> m_FoundDeviceMap = null;
	private static ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);
	private static NFCDiscovery instance = null;
	public static final int MILLISECONDS_TO_SEARCH = 10000;		// Time to search for devices before stop discovery
	
	public static native void onDeviceFound(long nativeDiscoveryPtr, String name, String address);
	public static native void onDiscoveryFinished(long nativeDiscoveryPtr);

	public static NFCDiscovery create(Context context)
	{
	    boolean bNFCAvailable = NFCManager.isNFCAvailable(context);
	    Logger.str("NFCDiscovery::create: NFC available? " + (bNFCAvailable ? "YES" : "NO"));
		if(bNFCAvailable)
		{
			return new NFCDiscovery(context);
		}
		
		return null;
	}

	/**
	 * Runs on the executor thread after MILLISECONDS_TO_SEARCH. It reports every buffered entry,
	 * empties the map, then calls stop so native code also receives the finished callback.
	 */
	private class DiscoveryTimeoutTaskRunnable implements Runnable
	{
		public void run()
		{
			Iterator<Map.Entry<String, String>> itDevice = m_FoundDeviceMap.entrySet().iterator();
			while(itDevice.hasNext())
			{
				Map.Entry<String, String> entrySearchedDevice = itDevice.next();
				Logger.str("Device found: " + entrySearchedDevice.getKey());
				onDeviceFound(m_nNativeDiscovery, entrySearchedDevice.getKey(), entrySearchedDevice.getValue());
			}

			m_FoundDeviceMap.clear();

			stop();
		}
	}

	public static void onNFCTagReceived(Tag tag)
	{
		// Only a started discovery is registered here, so a tag that arrives at any other time is
		// dropped without being buffered.
		if(instance != null)
		    instance.processNFCTag(tag);
	}
	
	private void processNFCTag(Tag tag)
	{
	    Logger.str("NFCDiscovery::processNFCTag()");
	    if(tag == null)
	    {
	        Logger.str("null tag");
	        return;
	    }

	    // FormTagID always returns 8 bytes, so the address is "NFC:" followed by the hex form of
	    // all eight bytes, padding included.
	    byte[] IDm = NFCManager.FormTagID(tag);
	    String[] techList = tag.getTechList();
        // Every tag gets the same name, so two buffered tags collapse into one map entry that
        // holds the later address.
        String name = "NFC";
        String address = "NFC:" + Logger.bytesToHexNoSpaces(IDm);
		Logger.str("NFC Device found: name = " + name + "; Address = " + address);

		if(m_bDiscoveryActive)
		{
            Logger.str("Notify device");
			onDeviceFound(m_nNativeDiscovery, name, address);
		}
		else
		{
            Logger.str("Save device");
			m_FoundDeviceMap.put(name, address);
		}
	}

	private synchronized void cancelTimeoutTask()
	{
		// Clearing the field after cancelling makes a second call a no-op, whether it comes from
		// start or from stop.
		if(m_discoveryTimeoutTaskFuture != null)
		{
			m_discoveryTimeoutTaskFuture.cancel(false);	// Not interrupt the task if its already running
			m_discoveryTimeoutTaskFuture = null;
			executor.purge();
		}
	}
	
	public NFCDiscovery(Context context)
	{
	    Logger.str("NFCDiscovery");
	    mContext = context;
	    m_FoundDeviceMap = new HashMap<String, String>();
	    m_FoundDeviceMap.clear();
	}
	
	public boolean start(long nNativeDiscovery)
	{
	    Logger.str("NFC discovery start");
		instance = this;
		m_nNativeDiscovery = nNativeDiscovery;
		m_bDiscoveryActive = true;
		
		// Cancel deferred discovery, but scheduler does not purge tasks automatically
		cancelTimeoutTask();
		m_discoveryTimeoutTaskFuture = executor.schedule(new  DiscoveryTimeoutTaskRunnable(), MILLISECONDS_TO_SEARCH, TimeUnit.MILLISECONDS);

		return true;
	}

	public synchronized void stop()
	{
	    Logger.str("NFC discovery finish");
		// The flag guard means repeated stops, such as one from the caller and one from the
		// timeout, send onDiscoveryFinished only once.
		if(m_bDiscoveryActive)
		{
			m_bDiscoveryActive = false;
			instance = null;

			cancelTimeoutTask();

			onDiscoveryFinished(m_nNativeDiscovery);
		}
	}
}
