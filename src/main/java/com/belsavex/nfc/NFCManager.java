/*
 * Shared NFC helpers: one checks for NFC hardware plus this app's NFC permission, and one turns a
 * tag UID into a fixed 8-byte ID.
 */
package com.belsavex.nfc;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.nfc.Tag;

import java.util.UUID;

public class NFCManager
{
    public final static String INTENT_TAG_DISCOVERED = "com.swissmedmobel.nfc.action.tag_discovered" + UUID.randomUUID();

    /**
     * Copies a UID of up to 8 bytes to the front and zero-pads the rest, so a 7-byte UID ends in
     * one 0x00. A longer UID yields all zeros.
     */
    public static byte[] FormTagID(Tag tag)
    {
        byte[] out = new byte[8];
        byte[] nfcTagUID = tag.getId();
        if(nfcTagUID.length <= 8)
            System.arraycopy(nfcTagUID, 0, out, 0, nfcTagUID.length);
        return out;
    }

	public static boolean isNFCAvailable(Context context)
	{
        PackageManager packageManager = context.getPackageManager();
        // Checking hardware and permissions
		if(packageManager.hasSystemFeature(PackageManager.FEATURE_NFC) &&
            packageManager.checkPermission(Manifest.permission.NFC, context.getApplicationContext().getPackageName()) == PackageManager.PERMISSION_GRANTED)
        {
            return  true;
        }

		return false;
	}
}
