/*
 * Sends one command to a tag over NfcF. It repeats the close, connect and transceive sequence up
 * to TRANSCEIVE_ATTEMPTS_LIMIT times before returning a single zero byte.
 */
package com.belsavex.nfc;

import android.nfc.Tag;
import android.nfc.tech.NfcF;

import com.belsavex.logger.Logger;

import java.io.IOException;

public class NfcFTag implements INFCTag
{
    Tag m_tag;

    public NfcFTag(Tag tag)
    {
        m_tag = tag;
    }

    private static int TRANSCEIVE_ATTEMPTS_LIMIT = 5;   // Attempts to transceive data

    @Override
    public byte[] Transceive(byte[] data)
    {
        NfcF nfcF = NfcF.get(m_tag);

        boolean breakFlag = false;
        int counter = 0;

        // A failed isConnected check and an IOException each count as one attempt. With the limit
        // of 5, the fifth failure raises counter to 5 and ends the loop.
        while(!breakFlag)
        {
            try
            {
                nfcF.close();
                nfcF.connect();
                if (nfcF.isConnected())
                {
                    Logger.str("transceive");
                    // An IOException thrown by transceive itself is also caught, so the command is
                    // sent again on the next attempt.
                    return nfcF.transceive(data);
                }
                else
                {
                    Logger.str("transceive fail");
                }
            } catch (IOException e) {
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
