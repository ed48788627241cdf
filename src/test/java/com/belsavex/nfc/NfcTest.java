/*
 * Drives the NFC discovery and transport classes with tags built by TagDevice and delivered as
 * ACTION_TAG_DISCOVERED intents to a resumed HealthActivity, then checks what reached the engine.
 * Each test starts with NFC reported present and the activity already set up. The After step stops
 * discovery and disconnects the transport, so neither outlives its test. A tag address is "NFC:"
 * followed by the hex of the eight-byte ID that FormTagID builds. Several checks use
 * Engine.waitFor because those results are reported asynchronously.
 */
package com.belsavex.nfc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.TagTechnology;

import com.belsavex.Engine;
import com.belsavex.medmwt.diary.HealthActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class NfcTest
{
    /**
     * A four-byte ID; padded to eight bytes it gives the address NFC:0102030400000000 used
     * throughout.
     */
    private static final byte[] ID = { 0x01, 0x02, 0x03, 0x04 };

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<HealthActivity> activity;
    private NFCDiscovery discovery;
    private NFCTransport transport;

    @Before
    public void start()
    {
        // Both the package feature and the shadow adapter must report NFC, or create returns null,
        // as the test without NFC shows.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        activity = Robolectric.buildActivity(HealthActivity.class).setup();
    }

    @After
    public void stop()
    {
        // Each field is null when the test made none. A test that has already disconnected its
        // transport also sets the field back to null.
        if (discovery != null)
            discovery.stop();
        if (transport != null)
            transport.disconnect();
    }

    private void arrive(Tag tag)
    {
        // newIntent hands the tag to the running activity as a new intent, the way a tag
        // dispatched to the foreground activity arrives.
        activity.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag));
    }

    @Test
    public void tagIdIsEightBytesPaddedWithZerosAndZeroWhenLonger()
    {
        Tag tag = new TagDevice(null).tag(ID, TagTechnology.NFC_A);
        // Four bytes are copied and zero-filled to eight. A ten-byte ID does not fit and yields
        // eight zeros, not a truncated ID.
        assertArrayEquals(new byte[] { 1, 2, 3, 4, 0, 0, 0, 0 }, NFCManager.FormTagID(tag));
        Tag longer = new TagDevice(null).tag(new byte[10], TagTechnology.NFC_A);
        assertArrayEquals(new byte[8], NFCManager.FormTagID(longer));
    }

    @Test
    public void withoutNfcThereIsNoDiscoveryNorTransport()
    {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, false);
        assertNull(NFCDiscovery.create(app));
        assertNull(NFCTransport.create(app));
    }

    @Test
    public void theResumedActivityHasTagsDispatchedToIt()
    {
        // Resume enables foreground dispatch for this activity, and pause disables it for the same
        // activity.
        assertEquals(activity.get(), shadowOf(NfcAdapter.getDefaultAdapter(app)).getEnabledActivity());
        activity.pause();
        assertEquals(activity.get(), shadowOf(NfcAdapter.getDefaultAdapter(app)).getDisabledActivity());
    }

    @Test
    public void discoveryReportsEachTagThenFinishesOncePerStart()
    {
        discovery = NFCDiscovery.create(app);
        assertNotNull(discovery);
        // The number given to start is echoed in every callback, here 7.
        discovery.start(7);
        arrive(new TagDevice(null).tag(ID, TagTechnology.NFC_A));
        arrive(new TagDevice(null).tag(new byte[10], TagTechnology.NFC_A));
        assertEquals(Arrays.asList("NFCDiscovery.onDeviceFound(7, NFC, NFC:0102030400000000)", "NFCDiscovery.onDeviceFound(7, NFC, NFC:0000000000000000)"),
                Engine.calls("NFCDiscovery.onDeviceFound"));

        // A second stop reports nothing more, and a tag that arrives after stop is not reported.
        discovery.stop();
        discovery.stop();
        arrive(new TagDevice(null).tag(ID, TagTechnology.NFC_A));
        assertEquals(2, Engine.calls("NFCDiscovery.onDeviceFound").size());
        assertEquals(Arrays.asList("NFCDiscovery.onDiscoveryFinished(7)"), Engine.calls("NFCDiscovery.onDiscoveryFinished"));
    }

    @Test
    public void aTagKeptWhileInactiveIsReportedWhenTheTimeoutEndsDiscovery() throws Exception
    {
        discovery = NFCDiscovery.create(app);
        discovery.start(8);
        // The state that stop leaves for a moment: the instance still set, discovery inactive.
        discovery.m_bDiscoveryActive = false;
        // A tag that arrives while discovery is inactive is kept rather than reported.
        arrive(new TagDevice(null).tag(ID, TagTechnology.NFC_A));
        assertEquals(Collections.emptyList(), Engine.calls("NFCDiscovery"));
        discovery.m_bDiscoveryActive = true;

        // Once the search time has passed, the kept tag is reported before the finish callback.
        // waitFor waits until both calls are in.
        Thread.sleep(NFCDiscovery.MILLISECONDS_TO_SEARCH);
        assertEquals(Arrays.asList("NFCDiscovery.onDeviceFound(8, NFC, NFC:0102030400000000)", "NFCDiscovery.onDiscoveryFinished(8)"),
                Engine.waitFor("NFCDiscovery", 2));
    }

    @Test
    public void transportConnectsToTheTagWithItsAddressOnly()
    {
        transport = NFCTransport.create(app);
        transport.setListener(5);
        // connect takes an address, not a tag. Only a tag whose formed address matches connects,
        // so the first tag, with ID 09 09 09 09, is ignored.
        transport.connect("NFC:0102030400000000");
        arrive(new TagDevice(null).tag(new byte[] { 9, 9, 9, 9 }, TagTechnology.NFC_A));
        assertEquals(Collections.emptyList(), Engine.calls("NFCTransport.onConnected"));
        arrive(new TagDevice(null).tag(ID, TagTechnology.NFC_A));
        assertEquals(Arrays.asList("NFCTransport.onConnected(5)"), Engine.calls("NFCTransport.onConnected"));
    }

    @Test
    public void aConnectRightAfterADisconnectKeepsItsTarget() throws Exception
    {
        transport = NFCTransport.create(app);
        transport.setListener(5);
        transport.connect("NFC:0102030400000000");
        // The disconnect is reported asynchronously. The connect made straight after it must keep
        // its target, so the later matching tag still connects.
        transport.disconnect();
        transport.connect("NFC:0102030400000000");
        assertEquals(Arrays.asList("NFCTransport.onDisconnected(5)"), Engine.waitFor("NFCTransport.onDisconnected", 1));
        arrive(new TagDevice(null).tag(ID, TagTechnology.NFC_A));
        assertEquals(Arrays.asList("NFCTransport.onConnected(5)"), Engine.calls("NFCTransport.onConnected"));
    }

    @Test
    public void writeTransceivesThroughTheTagAndTheAnswerReachesTheEngine() throws Exception
    {
        TagDevice device = new TagDevice(new byte[] { 0x10, 0x20, 0x30 });
        transport = NFCTransport.create(app);
        transport.setListener(5);
        transport.connect("NFC:0102030400000000");
        arrive(device.tag(ID, TagTechnology.NFC_F));
        // write sends the bytes unchanged through the tag's transceive. The answer reaches the
        // engine as hex bytes followed by its length, 3 here.
        transport.write(new byte[] { 0x06, 0x00 });

        assertEquals(1, device.received.size());
        assertArrayEquals(new byte[] { 0x06, 0x00 }, device.received.get(0));
        assertEquals(Arrays.asList("NFCTransport.onRead(5, 10 20 30, 3)"), Engine.waitFor("NFCTransport.onRead", 1));
    }

    @Test
    public void writeToAnNfcVTagTransceivesThroughIt() throws Exception
    {
        TagDevice device = new TagDevice(new byte[] { 0x00, 0x11, 0x22, 0x33 });
        transport = NFCTransport.create(app);
        transport.setListener(32);
        transport.connect("NFC:0102030400000000");
        // The same path with an NFC-V tag and listener 32; the four-byte answer is reported with
        // length 4.
        arrive(device.tag(ID, TagTechnology.NFC_V));
        transport.write(new byte[] { 0x20, 0x21, 0x05 });

        assertEquals(1, device.received.size());
        assertArrayEquals(new byte[] { 0x20, 0x21, 0x05 }, device.received.get(0));
        assertEquals(Arrays.asList("NFCTransport.onRead(32, 00 11 22 33, 4)"), Engine.waitFor("NFCTransport.onRead", 1));
    }

    @Test
    public void aFailingTagAnswersOneZeroByte() throws Exception
    {
        TagDevice device = new TagDevice(null);
        transport = NFCTransport.create(app);
        transport.setListener(5);
        transport.connect("NFC:0102030400000000");
        arrive(device.tag(ID, TagTechnology.NFC_A));
        transport.write(new byte[] { 0x30, 0x04 });
        // A failed transceive is reported as a single zero byte with length 1, not as an error.
        assertEquals(Arrays.asList("NFCTransport.onRead(5, 00, 1)"), Engine.waitFor("NFCTransport.onRead", 1));
    }

    @Test
    public void disconnectReportsOnceAndDropsLaterData() throws Exception
    {
        TagDevice device = new TagDevice(new byte[] { 0x10, 0x20 });
        transport = NFCTransport.create(app);
        transport.setListener(5);
        transport.connect("NFC:0102030400000000");
        arrive(device.tag(ID, TagTechnology.NFC_A));
        transport.write(new byte[] { 0x01 });
        transport.disconnect();
        // Only the write made before disconnect reaches the tag; this one is dropped.
        transport.write(new byte[] { 0x02 });

        assertEquals(Arrays.asList("NFCTransport.onDisconnected(5)"), Engine.waitFor("NFCTransport.onDisconnected", 1));
        // Waits five short waiting periods so any late answer would have been reported. No onRead
        // is expected, not even for the write made before disconnect.
        Thread.sleep(5 * NFCTransport.SMALL_WAITING_TIME);
        assertEquals(1, device.received.size());
        assertEquals(Collections.emptyList(), Engine.calls("NFCTransport.onRead"));
        assertEquals(1, Engine.calls("NFCTransport.onDisconnected").size());
        // This transport has already disconnected, so the After step skips it.
        transport = null;
    }
}
