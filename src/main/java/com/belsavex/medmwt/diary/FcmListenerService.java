/*
 * Receives Firebase Cloud Messaging events and forwards them to native code as JSON strings.
 * Message data and clicked-notification extras are each copied key by key into a JSON object and
 * passed to onRemoteNotification, with true for received messages and false for clicks. New
 * registration tokens go straight to setFCMRegistrationID.
 */
package com.belsavex.medmwt.diary;

import android.os.Bundle;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.belsavex.logger.Logger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FcmListenerService extends FirebaseMessagingService
{
    private static native boolean onRemoteNotification(boolean inForeground, String message);

	/**
	 * Any key whose put throws is logged and left out; the native result is returned to the
	 * caller.
	 */
	public static boolean onRemoteNotificationClicked(Bundle bundle)
	{
		JSONObject notification = new JSONObject( );
		for (String key : bundle.keySet()) 
		{
			try
			{
				notification.put(key, JSONObject.wrap(bundle.get(key)));
			}
			catch (JSONException e)
			{
				Logger.err("onRemoteNotificationClicked", e);
			}
		}

		return onRemoteNotification(false, notification.toString());
	}

	@Override
    public void onMessageReceived(RemoteMessage message)
	{
		String from = message.getFrom();
		// Copied into a mutable map before reading the message value and building the JSON.
		Map<String, String> map = new HashMap<>(message.getData());
		String value = map.get("message");
		Logger.str("Received push message: " + value + " From: " + from);
		Logger.str("Bundle: " + map);

		JSONObject notification = new JSONObject( );
		for (String key : map.keySet()) 
		{
			try
			{
				notification.put(key, JSONObject.wrap(map.get(key)));
			}
			catch (JSONException e)
			{
				Logger.err("onMessageReceived", e);
			}
		}

		onRemoteNotification(true, notification.toString());
    }

    @Override
    public void onNewToken(String token)
	{
		setFCMRegistrationID(token);
    }

    public static native void setFCMRegistrationID(String id);
}
