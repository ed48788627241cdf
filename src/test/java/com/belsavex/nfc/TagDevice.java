package com.belsavex.nfc;

import android.nfc.INfcTag;
import android.nfc.Tag;
import android.nfc.TransceiveResult;
import android.os.Bundle;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * The device's part of an NFC tag: the tag service behind android.nfc.Tag, answering every
 * transceive with one answer (or failing when it is null), and keeping what it was sent.
 */
final class TagDevice
{
    final List<byte[]> received = new ArrayList<byte[]>();
    private final byte[] answer;

    TagDevice(byte[] answer)
    {
        this.answer = answer;
    }

    Tag tag(byte[] id, int... technologies)
    {
        // One empty bundle per technology, since the tag reads its extras per technology.
        Bundle[] extras = new Bundle[technologies.length];
        for (int i = 0; i < extras.length; i++)
            extras[i] = new Bundle();
        INfcTag service = (INfcTag) Proxy.newProxyInstance(INfcTag.class.getClassLoader(), new Class<?>[] { INfcTag.class },
                (proxy, method, args) ->
                {
                    switch (method.getName())
                    {
                        // True, so the tag is never treated as out of date.
                        case "isTagUpToDate": return true;
                        case "isPresent": return true;
                        case "connect": return 0;
                        case "transceive":
                            // The data sent is the second argument of transceive.
                            received.add((byte[]) args[1]);
                            return new TransceiveResult(answer != null ? TransceiveResult.RESULT_SUCCESS : TransceiveResult.RESULT_FAILURE, answer);
                        default:
                            // A proxy that returns null for a primitive return type throws on
                            // unboxing, so int and boolean get 0 and false.
                            return method.getReturnType() == int.class ? 0 : method.getReturnType() == boolean.class ? false : null;
                    }
                });
        Tag tag = new Tag(id, technologies, extras, 1, 1, service);
        // Robolectric's connect() marks only the technology object connected; the tag's side of
        // it is the device's.
        tag.setConnectedTechnology(technologies[0]);
        return tag;
    }
}
