/*
 * Bridges a Bluetooth RFCOMM link to a native listener that is addressed by a long pointer, and
 * reports connection, pairing, reads, unpairing and disconnects through static native callbacks.
 * Callers either attach a socket that is already open, or ask by address to connect, pair or
 * unregister; those three first ask BtMan to turn Bluetooth on and carry on in its listener. Each
 * attach, and each connect or pair once Bluetooth is on, starts a ConnectorThread. When the thread
 * has an address it bonds and opens a socket, then it reads the input stream until that fails and
 * tears down through disconnect. The socket, its two streams and the stop and disconnecting flags
 * are shared between caller threads and the connector thread. Call setListener before any
 * operation, since every callback except onUnpair is dropped while the pointer is zero.
 */
package com.belsavex.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.ParcelUuid;
import android.os.SystemClock;

import com.belsavex.logger.Logger;
import com.belsavex.logger.Utils;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.UUID;

public class BtRCTransport {
	static final UUID RFCOMM_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	static final UUID MFI_UUID = UUID.fromString("00000000-deca-fade-deca-deafdecacaff");

	/**
	 * Bond wait limit in milliseconds; doPair polls every 50 ms, so 40000 allows about 800 checks
	 * of the bond state.
	 */
	static final int N_BOND_TIMEOUT = 40000;
	/**
	 * Unbond wait limit in milliseconds; at 50 ms per poll, 15000 gives about 300 checks.
	 */
	static final int N_UNPAIR_TIMEOUT = 15000;
	
	private volatile BluetoothSocket        m_socket = null;
	private volatile InputStream			m_inStream = null;
	private volatile OutputStream           m_outStream = null;
	/**
	 * Set for the whole of disconnect, so that a reentrant call returns at once and onFailRead
	 * only clears references.
	 */
	private volatile boolean				m_bDisconnecting = false;
	private volatile long					m_nListenerPtr = 0;
	/**
	 * Polled by doPair and unPair and checked by doConnect; run clears it after each address-based
	 * attempt.
	 */
	private volatile boolean				m_bStopPairing = false;
	private volatile Context				m_context = null;
	private volatile String					m_strTargetAddress = null;
	private BtMan.Listener					m_btManListener = null;
	
	/**
	 * Guards the socket and stream fields during attach, doConnect, cleanup and the tail of
	 * disconnect.
	 */
	private final Object					m_lockObject = new Object();
	
	private BtRCTransport(Context context) {
		m_context = context;
	}
	
	/**
	 * Only drops references under the lock and closes nothing; disconnect closes the socket before
	 * calling this.
	 */
	private void cleanup() {
		synchronized (m_lockObject) {
			m_socket = null;
			m_inStream = null;
			m_outStream = null;
		}
	}
	
	/**
	 * Implemented natively, and each takes the pointer set by setListener; the private wrappers
	 * below pass TransportOperationResult as its ordinal.
	 */
	private native static void onConnected(long listenerPtr);
	private native static void onDisconnected(long listenerPtr, int nResult, String strDeviceId);
	private native static void onPairResult(long listenerPtr, int nResult);
	private native static void onRead(long listenerPtr, byte[] data, int dataLen);
	private native static void onUnpair(long listenerPtr);
	
	public static BtRCTransport create(Context context) {
		return new BtRCTransport(context);
	}
	
	/**
	 * Adopts a socket opened elsewhere, so the connector thread gets a null address, skips pairing
	 * and goes straight to reading.
	 */
	public void attach(BluetoothSocket socket) {
		synchronized (m_lockObject) {
			// A null socket is allowed; the log shows "NULL", no streams are opened and the connector
			// thread reports a disconnect.
			BluetoothDevice bluetoothDevice = (socket != null) ? socket.getRemoteDevice() : null;
			Logger.str("BT attach, address = " + ((bluetoothDevice != null) ? bluetoothDevice.getAddress() : "NULL"));
			m_socket = socket;
			m_bStopPairing = false;
			
			if ( null != m_socket ) {
				try {
					m_inStream = m_socket.getInputStream();
					m_outStream = m_socket.getOutputStream();
				} catch (Exception ex) {
					Logger.str("[E]BT no streams");
				}
			}
			BtMan.registerBtActivity(this);
			
			// Regardless if MFi or not, regardless the address -- always try to connect...
			new ConnectorThread(null, false).start();
		}
	}
	
	/**
	 * Only records the target and asks for Bluetooth to be on; the connector thread starts from
	 * onBluetoothTurnedOn, and an error or timeout reports a native disconnect with that result
	 * instead. Keeping the listener in m_btManListener lets disconnect unregister it if it has not
	 * fired yet.
	 */
	public void connect(String strDeviceId) {
		Logger.str("BT connect, address = " + strDeviceId);
		m_bStopPairing = false;
		m_strTargetAddress = strDeviceId;
		
		BtMan.registerBtActivity(this);
		
		m_btManListener = new BtMan.Listener() {
			@Override
			public void onBluetoothTurnedOn() {
				Logger.str("BtRCTransport::BtMan.Listener::onBluetoothTurnedOn()");
				// Each callback unregisters itself first, so it fires once per request.
				BtMan.unregisterListener(this);
				
				if (null != BluetoothAdapter.getDefaultAdapter()) {
					// Reads m_strTargetAddress when Bluetooth comes on, so a later connect or pair
					// call made before then changes which device is used.
					new ConnectorThread(m_strTargetAddress, false).start();
				}
			}

			@Override
			public void onError() {
				Logger.str("BtRCTransport::BtMan.Listener::onError()");
				BtMan.unregisterListener(this);
				BtRCTransport.this.onDisconnected(true, Utils.TransportOperationResult.BLUETOOTH_OPERATION_ERROR);
			};
			
			@Override
			public void onTimeout() {
				Logger.str("BtRCTransport::BtMan.Listener::onTimeout()");
				BtMan.unregisterListener(this);
				BtRCTransport.this.onDisconnected(true, Utils.TransportOperationResult.BLUETOOTH_OPERATION_TIMEOUT);
			}
		};
		BtMan.TurnBluetooth(true, false, m_btManListener);
	}
	
	/**
	 * The flag is set under this object's monitor, so a second concurrent or reentrant call
	 * returns at once. The socket is closed outside m_lockObject because doConnect holds that lock
	 * while connecting; closing also makes a blocked read throw, which sends the reader to
	 * onFailRead.
	 */
	public void disconnect(boolean bNative) {
		synchronized (this) {
			if ( m_bDisconnecting ) return; // IMO must not be
			m_bDisconnecting = true;
		}
		
		Logger.str("BT disconnect begin");
		try {
			if (m_socket != null) {
				Logger.str("BT before closing socket");
				m_socket.close();
				Logger.str("BT after closing socket");
			}
		} catch (Exception e) {
			Logger.str("BT cleanup socket exception: " + e.toString());
    	}
		
		synchronized (m_lockObject) {
			BtMan.unregisterListener(m_btManListener);
			cleanup();
			Logger.str("BT disconnect end");
			// With bNative false, only BtMan's activity registration is dropped and the native
			// side hears nothing.
			onDisconnected(bNative, Utils.TransportOperationResult.OK);
			m_bDisconnecting = false;
		}
	}
	
	/**
	 * Same flow as connect, but the connector thread runs in pair-only mode, and BtMan errors or
	 * timeouts come back as pair results rather than as disconnects.
	 */
	public void pair(String strDeviceId) {
		Logger.str("BT pair, address = " + strDeviceId);
		m_bStopPairing = false;
		m_strTargetAddress = strDeviceId;

		BtMan.registerBtActivity(this);

		m_btManListener = new BtMan.Listener() {
			@Override
			public void onBluetoothTurnedOn() {
				Logger.str("BtRCTransport::BtMan.Listener::onBluetoothTurnedOn()");
				BtMan.unregisterListener(this);
				
				if (null != BluetoothAdapter.getDefaultAdapter()) {
					new ConnectorThread(m_strTargetAddress, true).start();
				}
			}
			
			@Override
			public void onError() {
				Logger.str("BtRCTransport::BtMan.Listener::onError()");
				BtMan.unregisterListener(this);
				BtRCTransport.this.onPairResult(Utils.TransportOperationResult.BLUETOOTH_OPERATION_ERROR);
			}
			
			@Override
			public void onTimeout() {
				Logger.str("BtRCTransport::BtMan.Listener::onTimeout()");
				BtMan.unregisterListener(this);
				BtRCTransport.this.onPairResult(Utils.TransportOperationResult.BLUETOOTH_OPERATION_TIMEOUT);
			}
		};
		BtMan.TurnBluetooth(true, false, m_btManListener);
	}
	
	public void setListener(long nListenerPtr) {
		m_nListenerPtr = nListenerPtr;
	}
	
	/**
	 * Only sets the flag; bond and unbond waits see it within 50 ms and doConnect refuses new
	 * attempts, but a connect that is already blocking is not interrupted.
	 */
	public void stopPairing() {
		Logger.str("BT stop pairing");
		m_bStopPairing = true;
	}
	
	/**
	 * Removes the bond once Bluetooth is on, without any connector thread; onUnpair is reported on
	 * success, error and timeout alike.
	 */
	public void unregister(String strDeviceId) {
		Logger.str("BtRCtransport::unregister()");
		m_strTargetAddress = strDeviceId;
		
		BtMan.TurnBluetooth(true, false, new BtMan.Listener() {
			@Override
			public void onBluetoothTurnedOn() {
				Logger.str("BtRCTransport::BtMan.Listener::onBluetoothTurnedOn()");
				BtMan.unregisterListener(this);
				BtMan.UnpairDevice(m_strTargetAddress);
				BtRCTransport.this.onUnpair();
			}
			
			@Override
			public void onError() {
				Logger.str("BtRCTransport::BtMan.Listener::onError()");
				BtMan.unregisterListener(this);
				BtRCTransport.this.onUnpair();
			}
			
			@Override
			public void onTimeout() {
				Logger.str("BtRCTransport::BtMan.Listener::onTimeout()");
				BtMan.unregisterListener(this);
				BtRCTransport.this.onUnpair();
			}
		});
	}
	
    /**
     * Does nothing before streams exist, and exceptions are only logged, so the caller gets no
     * failure signal. Each write holds the calling thread for a further 100 ms.
     */
    public void write(byte[] data) {
    	try {
    		if (data != null && m_outStream != null)  {
    			m_outStream.write(data);
    			SystemClock.sleep(100);
    		}
    	} catch (Exception ex) {
			Logger.str("[E]BT write exception: " + ex.toString());
		}
    }
	
	private void onConnected() {
		if ( 0 != m_nListenerPtr ) {
			onConnected(m_nListenerPtr);
		}
	}
	
	private void onDisconnected(boolean bNative, Utils.TransportOperationResult result) {
		if ( 0 != m_nListenerPtr ) {
			if ( bNative ) {
				onDisconnected(m_nListenerPtr, result.ordinal(), "");
			}
		}
		
		// Activity unregistration happens on every path, even when no native call is made.
		BtMan.unregisterBtActivity(this);
	}
	
	private void onPairResult(Utils.TransportOperationResult result) {
		if ( 0 != m_nListenerPtr ) {
			onPairResult(m_nListenerPtr, result.ordinal());
		}
	}
	
	private void onRead(byte[] data, int nDataLen) {
		if ( 0 != m_nListenerPtr ) {
			onRead(m_nListenerPtr, data, nDataLen);
		}
	}
	
	private void onUnpair() {
		onUnpair(m_nListenerPtr);
		BtMan.unregisterBtActivity(this);
	}
	
	/**
	 * One thread per attempt; its name carries the address, or Incoming for an attached socket.
	 */
	public class ConnectorThread extends Thread {
		private final String 	m_strAddress;
		private final boolean 	m_bPairOnly;
		
		public ConnectorThread(String deviceId, boolean bPair) {
			super("ConnectorThread_" + (deviceId != null ? deviceId : "Incoming"));
			m_strAddress = deviceId;
			m_bPairOnly = bPair;
		}

		/**
		 * Holds m_lockObject across the blocking connect, so cleanup and the tail of disconnect
		 * wait until it returns. Returns true only with a connected socket and both streams; any
		 * failure is logged and returns false, so tryConnect moves on to its next variant.
		 */
		private boolean doConnect(BluetoothDevice bluetoothDevice, boolean bSecure, UUID uuid) {
			synchronized (m_lockObject) {
				Logger.str("doConnect, secure: " + bSecure + ", uuid: " + uuid + ", address = " + ((bluetoothDevice != null) ? bluetoothDevice.getAddress() : "NULL"));
				if (bluetoothDevice == null || m_bStopPairing || m_bDisconnecting) return false;
				
				try {
					m_socket = bSecure ? 
								bluetoothDevice.createRfcommSocketToServiceRecord(uuid) : 
								bluetoothDevice.createInsecureRfcommSocketToServiceRecord(uuid);
				} catch (Exception e) {
					Logger.str("BT create socket exception (secure = " + bSecure + ", address = " + bluetoothDevice.getAddress() + "): " + e.toString());
					m_socket = null;
				} finally {
					// Runs in finally; a socket is connected only if creation succeeded, since a
					// failed creation leaves m_socket null.
					if (m_socket != null) {
						try {
							m_socket.connect();
						} catch (Exception e) {
							Logger.str("BT connect exception, address = " + bluetoothDevice.getAddress() + ": " + e.toString());
							try {
								if (m_socket != null) {
									m_socket.close();
									m_socket = null;
								}
							} catch ( Exception e2 ) {
								Logger.str("BT connect secondary exception on close attempt: " + e2.toString());
							}
							return false;
						}
						
						if (m_socket != null) {
							try {
								m_inStream = m_socket.getInputStream();
								m_outStream = m_socket.getOutputStream();
								return true;
							} catch (Exception e) {
								Logger.str("BT no streams: " + e.toString());
								try {
									m_socket.close();
								} catch ( Exception e2 ) {
									Logger.str("BT no streams secondary exception on close attempt: " + e2.toString());
								} 
							}
						}
					}
				}
			}
			return false;
		}
		
		/**
		 * With bUnpairFirst (pair mode) an existing bond is removed before bonding again; in
		 * connect mode a device that is already bonded leaves the loop at once. A createBond
		 * failure is only logged, and the loop then waits until the state changes, the timeout
		 * passes or stopPairing is called.
		 */
		private boolean doPair(BluetoothDevice bluetoothDevice, boolean bUnpairFirst) {
			if (bluetoothDevice == null || m_bStopPairing) return false;
			
			if (bUnpairFirst && bluetoothDevice.getBondState() != BluetoothDevice.BOND_NONE) {
				Logger.str("BTRCTransport::doPair: going to unpair device, address = " + bluetoothDevice.getAddress());				
				if (!unPair(bluetoothDevice)) {
					Logger.str("[E]BTRCTransport::doPair: unpair failed, exiting, address = " + bluetoothDevice.getAddress());
					return false;
				}
			}
			
			Logger.str("BT before bond loop, address = " + bluetoothDevice.getAddress()); 
			long nTimeStart = System.currentTimeMillis();
			try {
				bluetoothDevice.createBond();
			} catch (Exception e) {
				Logger.str("[E]BT create bond exception, address = " + bluetoothDevice.getAddress() + ": " + e.toString());
			}
			while (bluetoothDevice.getBondState() != BluetoothDevice.BOND_BONDED) {	    	
				if (m_bStopPairing) {
					try {
						// cancelBondProcess is reached by reflection; a lookup or invoke failure
						// is only logged, and the method still returns false.
						Method m = bluetoothDevice.getClass().getMethod("cancelBondProcess", (Class[]) null);
						m.invoke(bluetoothDevice, (Object[]) null);
					} catch (Exception e) {
						Logger.str("BT cancel bond exception: " + e.toString());
					}
					Logger.str("BT bond cancelled");
					return false;
				}
				
				if (System.currentTimeMillis() > nTimeStart + N_BOND_TIMEOUT) {
					Logger.str("BT bond timeout");
	        		return false;	
				}
				SystemClock.sleep(50);
			}
			Logger.str("BT bond ok");
			return true;
		}
				
		/**
		 * Uses the device's cached service UUIDs; a null array counts as not offered.
		 */
		private boolean hasGuid(BluetoothDevice device, UUID uuid) {
			ParcelUuid[] parcelUuids = device.getUuids();
			if (parcelUuids == null) {
				return false;
			}
			
			for (ParcelUuid currentParcelUuid : parcelUuids) {
				if (uuid.equals(currentParcelUuid.getUuid())) {
					return true;
				}
			}
			
			return false;
		}
		
		/**
		 * Tries up to four sockets in order: insecure then secure on RFCOMM_UUID, then, only if
		 * the device lists MFI_UUID, insecure then secure on that. For example, a device that
		 * refuses both RFCOMM_UUID attempts and does not list MFI_UUID fails after two tries.
		 */
		private boolean tryConnect(BluetoothDevice bluetoothDevice) {
			UUID tryUuid = RFCOMM_UUID;
			if (!doConnect(bluetoothDevice, false, tryUuid)) {
				if (!doConnect(bluetoothDevice, true, tryUuid)) {			
					tryUuid = MFI_UUID;
					if (hasGuid(bluetoothDevice, tryUuid)) {
						if (!doConnect(bluetoothDevice, false, tryUuid)) {
							if (!doConnect(bluetoothDevice, true, tryUuid)) {				
								return false;
							}
						}
					} else {
						return false;
					}
				}
			}
			return true;
		}
		
		/**
		 * removeBond is invoked by reflection; success means the bond state reached BOND_NONE
		 * within N_UNPAIR_TIMEOUT.
		 */
		private boolean unPair(BluetoothDevice bluetoothDevice) {
			if (bluetoothDevice == null || m_bStopPairing) return false;
						
			Logger.str("BTRCTransport::unPair: invoking removeBond, address = " + bluetoothDevice.getAddress());				
			long nTimeStart = System.currentTimeMillis();
			try  {
				Method m = bluetoothDevice.getClass().getMethod("removeBond", (Class[]) null);
				m.invoke(bluetoothDevice, (Object[]) null);
			} catch (Exception e) {
				Logger.str("BTRCTransport::unPair: remove bond exception, address = " + bluetoothDevice.getAddress() + ": " + e.toString());
			}
					
	        while (bluetoothDevice.getBondState() != BluetoothDevice.BOND_NONE) {
	        	if (m_bStopPairing) {
	        		Logger.str("BTRCTransport::unPair: pairing cancelled, stop waiting for unPair");
	        		return false;
	        	}
	        		        
	        	if (System.currentTimeMillis() > nTimeStart + N_UNPAIR_TIMEOUT) {
	        		Logger.str("BTRCTransport::unPair: timeout");
	        		return false;	
	        	}
	        	SystemClock.sleep(50);
	        }
	        Logger.str("BTRCTransport::unPair: ok");
	        return true;
		}
		
		/**
		 * While a disconnect is already running, only the references are cleared, so it does not
		 * recurse into disconnect; otherwise a full disconnect notifies the native side.
		 */
		public void onFailRead() {
			if ( !m_bDisconnecting )
				disconnect(true);
			else
				cleanup();
		}

		@Override
		public void run() {
			BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			
			// Without an adapter, even a pair request ends in a native disconnect rather than a
			// pair result.
			if ( null == bluetoothAdapter ) {
				Logger.str("[E]BT no adapter");
				disconnect(true);
				return;
			}
			
			// Regardless the address is here 
			// -- in case it is you can try different behavior, say connect and keep connection like soft phones, or even pair first, then disconnect...
			if ( null != m_strAddress && !m_strAddress.equals("") ) {
        		BluetoothDevice bluetoothDevice = bluetoothAdapter.getRemoteDevice(m_strAddress);
				
	    		boolean bConnected = false;
				if ( !m_bStopPairing ) {
					// By short-circuit order, pair mode stops after bonding, while connect mode
					// bonds without unpairing first and then tries sockets. A failed attempt
					// sleeps 500 ms before it is reported.
					bConnected = doPair(bluetoothDevice, m_bPairOnly) && (m_bPairOnly || tryConnect(bluetoothDevice));
					Logger.str("Connection attempt result, address = " + m_strAddress + ": " + bConnected);
					if ( !bConnected )
						SystemClock.sleep(500);
				}
				// Cleared so that a stop request only affects this attempt.
				m_bStopPairing = false;
				
				if (m_bPairOnly) {
					onPairResult(bConnected ? Utils.TransportOperationResult.OK : Utils.TransportOperationResult.ERROR);
					return;
				}
				else if ( !bConnected ) {
					disconnect(true);
					return;
				}
			}
			else if ( null == m_socket || null == m_inStream ) {
				// An attached socket that is missing or gave no streams has nothing to read: the
				// native side hears a disconnect, not a connection.
				disconnect(true);
				return;
			}
			
			// Reached either with a socket connected by tryConnect or with an attached socket that
			// has streams.
			onConnected();
			
			// The 128-byte buffer is reused, so each onRead only has its first bytes values as new
			// data; a read of zero or -1 ends the loop as a failure.
			byte data[] = new byte[128];
        	// The condition also ends the loop when cleanup clears the fields from another thread.
        	while (null != m_socket && null != m_inStream) {
                try {
                    int bytes = m_inStream.read(data);
                    if (bytes > 0) {
                    	onRead(data, bytes);
                    } else {
                      	onFailRead();
                      	return;
                    }
                } catch (Exception e) {
            		Logger.str("BT read exception, address = " + m_strAddress + ": " + e);
            		onFailRead();
            		return;
                }
        	}
        	
        	// in case we got here the situation is odd -- disconnect reentrant call needed for cleanup, etc.
        	if ( !m_bDisconnecting ) {
        		Logger.str("ConnectorThread ended, cleaning up");
        		disconnect(false);
        	}
		}
	}
}
