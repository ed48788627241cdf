package com.belsavex.nfc;

/**
 * One NFC technology of a tag: sends a command and gives the answer, or a single zero byte on
 * failure.
 */
public interface INFCTag
{
    /**
     * Callers detect failure by a one-byte answer holding 0.
     */
    byte[] Transceive(byte[] data);
}
