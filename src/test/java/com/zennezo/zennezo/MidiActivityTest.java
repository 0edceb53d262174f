/*
 * Runs MidiActivity against a USB device built in memory. attach() registers a MIDI-class device
 * with the shadow UsbManager, broadcasts its attachment and keeps the shadow of the connection the
 * activity opened. Tests write USB-MIDI event packets as incoming data and check the callbacks
 * recorded by Engine.Midi. They also call onMidiOutput or onMidiSysExOutput and read back the
 * packets the activity wrote. The Descriptors shadow answers the activity's descriptor reads.
 */
package com.zennezo.zennezo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.Parcelable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.nio.charset.StandardCharsets;
import java.util.HexFormat;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { Engine.Midi.class, MidiActivityTest.Descriptors.class })
public class MidiActivityTest {
    /** Where Robolectric gives no raw descriptors, the test's device supplies them: names "Maker" and "Product". */
    @Implements(UsbDeviceConnection.class)
    public static class Descriptors extends ShadowUsbDeviceConnection {
        @Implementation protected byte[] getRawDescriptors() { return hex("12010002 00000008 01000200 0001 0102 0001"); }

        @Override @Implementation
        protected int controlTransfer(int type, int request, int value, int index, byte[] buffer, int length, int timeout) {
            // Only a standard GET_DESCRIPTOR request (request type 0x80, request 6) for string
            // descriptors 1 and 2 is answered; anything else fails with -1.
            if (type != 0x80 || request != 6 || (value != 0x301 && value != 0x302))
                return -1;
            // Value 0x301 yields "Maker" and 0x302 yields "Product". "Maker" is 10 bytes in
            // UTF-16LE, so the reply is 12 bytes: length 12, type 3, then the text.
            byte[] text = (value == 0x301 ? "Maker" : "Product").getBytes(StandardCharsets.UTF_16LE);
            buffer[0] = (byte) (text.length + 2);
            buffer[1] = 3;
            System.arraycopy(text, 0, buffer, 2, text.length);
            return text.length + 2;
        }
    }

    private ActivityController<MidiActivity> controller;
    private MidiActivity activity;
    private UsbDevice dev;
    private int id;
    private ShadowUsbDeviceConnection usb;

    @Before
    public void attach() {
        Engine.calls.clear();
        controller = Robolectric.buildActivity(MidiActivity.class).setup();
        activity = controller.get();
        // Interface class 1 with subclass 3 is USB audio MIDI streaming; it gets a bulk IN
        // endpoint 0x81 and a bulk OUT endpoint 0x02, each with 8-byte packets.
        UsbInterface midi = new UsbInterface(0, 0, "MIDI", 1, 3, 0);
        midi.setEndpoints(new Parcelable[] { new UsbEndpoint(0x81, 2, 8, 0), new UsbEndpoint(0x02, 2, 8, 0) });
        UsbConfiguration config = new UsbConfiguration(1, "", 0, 50);
        config.setInterfaces(new Parcelable[] { midi });
        dev = new UsbDevice.Builder("/dev/bus/usb/001/002", 1, 2, 0, 0, 0, "M", "P", "1.0",
                new UsbConfiguration[] { config }, "1", false, false, true, false, false).build(new IUsbSerialReader.Default());
        id = dev.getDeviceId();
        // true marks permission as granted, so the activity can open the device without asking.
        shadowOf(activity.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(dev, true);
        broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        // The shadow of the connection the activity opened; tests feed incoming bytes through it
        // and read outgoing ones from it.
        usb = shadowOf(activity.getMidiPorts(dev).iterator().next().device.connection);
    }

    @After
    public void destroy() {
        // controller stays null if setup failed before it was assigned.
        if (controller != null)
            controller.destroy();
    }

    private void broadcast(String action) {
        activity.sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, dev));
        // Idling delivers the broadcast to the activity before this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static byte[] hex(String s) {
        return HexFormat.of().parseHex(s.replace(" ", ""));
    }

    // Reads exactly n bytes that the activity wrote to the device and returns them as lowercase
    // hex.
    private String sent(int n) throws Exception {
        byte[] data = new byte[n];
        usb.readOutgoingData(data);
        return HexFormat.of().formatHex(data);
    }

    // Polls up to 300 times, 10 ms apart, idling the main looper each time, until at least n calls
    // exist. On timeout it returns quietly, so the next assertion reports the shortfall.
    private static void await(int n) throws InterruptedException {
        for (int i = 0; i < 300 && Engine.calls.size() < n; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void usbMidiDeviceComesGoesAndCarriesMidiBothWays() throws Exception {
        // In each 4-byte packet the first byte holds the cable and code index. 09 is a note-on
        // carrying 90 3C 64, the all-zero packet is skipped, 04 starts a sysex with three bytes
        // and 07 ends it with three more.
        usb.writeIncomingData(hex("09903c64 00000000 04f00102 070304f7"));
        // Three calls are awaited: the attachment, the note and the sysex.
        await(3);
        activity.onMidiOutput(id, 0x90, 60, 100);
        activity.onMidiSysExOutput(id, hex("f0010203 04f7"));
        // The outgoing note becomes one 09 packet and the six sysex bytes become two packets, 04
        // then 07, 12 bytes in all.
        assertEquals("09903c64" + "04f00102" + "070304f7", sent(12));

        broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // The device name joins the two descriptor strings with " - ".
        assertEquals(List.of("onDeviceAttached(" + id + ", Maker - Product)", "onMidiMessage(" + id + ", 144, 60, 100)",
                "onMidiSysExMessage(" + id + ", [-16, 1, 2, 3, 4, -9])", "onDeviceDetached(" + id + ")"), Engine.calls);
    }

    @Test
    public void systemMessagesAndSysExEndsFollowTheUsbMidiPacketRules() throws Exception {
        // Each system status gets the code index for its length: F2 takes 03 (three bytes), F3 and
        // F1 take 02 (two), and F8 takes 05 (one). F0 on its own writes nothing, and the data
        // arguments are copied into every packet regardless.
        for (int code : new int[] { 0xF2, 0xF3, 0xF1, 0xF0, 0xF8 })
            activity.onMidiOutput(id, code, 1, 2);
        // Sysex endings: a lone F7 ends with one byte (05, zero-padded), F0 F7 with two (06) and
        // F0 01 F7 with three (07).
        for (String sysEx : new String[] { "f7", "f0f7", "f001f7" })
            activity.onMidiSysExOutput(id, hex(sysEx));
        // Seven packets of four bytes, 28 bytes in all.
        assertEquals("03f20102 02f30102 02f10102 05f80102 05f70000 06f0f700 07f001f7".replace(" ", ""), sent(28));

        // An unfinished sysex: after 100 ms only the attachment call has been recorded.
        usb.writeIncomingData(hex("04f00102 00000000"));
        Thread.sleep(100);
        await(1);
        assertEquals(1, Engine.calls.size());
        // The ending packet completes the sysex, and the delivered message holds the bytes from
        // both packets.
        usb.writeIncomingData(hex("070304f7 00000000"));
        await(2);
        assertEquals("onMidiSysExMessage(" + id + ", [-16, 1, 2, 3, 4, -9])", Engine.calls.get(1));
    }
}
