/*
 * Sends one command to a tag over NfcA, making a single connection attempt per call.
 */
package com.belsavex.nfc;

import android.nfc.Tag;
import android.nfc.tech.NfcA;

import com.belsavex.logger.Logger;

import java.io.IOException;

public class NfcATag implements INFCTag
{
    Tag m_tag;

    public NfcATag(Tag tag)
    {
        m_tag = tag;
    }

    @Override
    public byte[] Transceive(byte[] data)
    {
        NfcA nfcA = NfcA.get(m_tag);
        // NFC transceive
        try
        {
            // Closing first resets any connection left open by an earlier call before
            // reconnecting.
            nfcA.close();
            nfcA.connect();
            if(nfcA.isConnected())
            {
                Logger.str("transceive");
                return nfcA.transceive(data);
            }
            else
                Logger.str("connect fail");
        }
        catch(IOException e)
        {
            Logger.str("Error");
            Logger.str("Reason = " + e.getMessage());
        }

        // Callers cannot tell this failure result from a tag that really answered with one zero
        // byte.
        return new byte[]{0x00};
    }
}
