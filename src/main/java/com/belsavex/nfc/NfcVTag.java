/*
 * Sends one command to a tag over NfcV. It retries the close, connect and transceive sequence up
 * to TRANSCEIVE_ATTEMPTS_LIMIT times and returns a single zero byte if every attempt fails.
 */
package com.belsavex.nfc;

import android.nfc.Tag;
import android.nfc.tech.NfcV;

import com.belsavex.logger.Logger;

import java.io.IOException;

public class NfcVTag implements INFCTag
{
    Tag m_tag;

    public NfcVTag(Tag tag)
    {
        m_tag = tag;
    }

    private static int TRANSCEIVE_ATTEMPTS_LIMIT = 5;           // Attempts to transceive data

    @Override
    public byte[] Transceive(byte[] data)
    {
        NfcV nfcV = NfcV.get(m_tag);
        boolean breakFlag = false;
        int counter = 0;

        // A connection that reports not connected and an IOException each use up one attempt.
        // After five failed attempts counter reaches 5 and the loop stops.
        while(!breakFlag)
        {
            try
            {
                nfcV.close();
                nfcV.connect();
                if(nfcV.isConnected())
                {
                    Logger.str("transceive");
                    // If transceive throws, the catch below logs the reason and the whole sequence
                    // repeats, so the tag may receive the same command more than once.
                    return nfcV.transceive(data);
                }
                else
                {
                    Logger.str("transceive fail");
                }
            }
            catch(IOException e)
            {
                Logger.str("Error");
                Logger.str("Reason = " + e.getMessage());
            }

            counter++;
            if(counter >= TRANSCEIVE_ATTEMPTS_LIMIT)
            {
                breakFlag = true;
                Logger.str("connect fail");
            }
        }

        return new byte[]{0x00};
    }
}
