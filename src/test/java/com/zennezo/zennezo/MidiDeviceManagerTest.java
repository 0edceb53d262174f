/*
 * Exercises MidiDeviceManager, the activity's midiHelper, with one device of id 7 opened by hand.
 * Commands with argument 7 open and close its ports. sendShortMessage and sendSysex write into the
 * InputPort shadow. Bytes pushed through the OutputPort shadow's connected receiver come back as
 * onMidiOutput or onMidiSysExOutput calls recorded by Engine.Zennezo. The second test feeds split,
 * interleaved and interrupted streams to pin down how the device's bytes are cut into whole
 * messages.
 */
package com.zennezo.zennezo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;
import static org.robolectric.util.ReflectionHelpers.callConstructor;
import static org.robolectric.util.ReflectionHelpers.getField;
import static org.robolectric.util.ReflectionHelpers.setField;

import android.media.midi.IMidiDeviceServer;
import android.media.midi.IMidiManager;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiInputPort;
import android.media.midi.MidiManager;
import android.media.midi.MidiOutputPort;
import android.media.midi.MidiReceiver;
import android.os.Bundle;
import android.os.IBinder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.IOException;
import java.util.HexFormat;
import java.util.List;

// Device 7's ports without their sockets: bytes sent to it are kept; bytes it sends go to the connected receiver.
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { Engine.Zennezo.class, MidiDeviceManagerTest.InputPort.class, MidiDeviceManagerTest.OutputPort.class })
public class MidiDeviceManagerTest {
    // Space-separated hex, so expected bytes read as "90 3c 64".
    private static final HexFormat HEX = HexFormat.ofDelimiter(" ");

    @Implements(MidiInputPort.class)
    public static class InputPort {
        /**
         * Static, so it keeps every byte sent to any input port until openDevice7 resets it.
         */
        static final ByteArrayOutputStream received = new ByteArrayOutputStream();
        private boolean closed;

        /**
         * The constructor is emptied, so no socket is set up from the descriptor.
         */
        @Implementation protected void __constructor__(IMidiDeviceServer s, IBinder t, FileDescriptor fd, int n) {}
        @Implementation protected void close() { closed = true; }
        /**
         * After close, a send fails with an IOException.
         */
        @Implementation protected void onSend(byte[] data, int offset, int count, long time) throws IOException {
            if (closed)
                throw new IOException("closed");
            received.write(data, offset, count);
        }
    }

    @Implements(MidiOutputPort.class)
    public static class OutputPort {
        /**
         * The single receiver that the device's bytes go to; while it is null, deviceSends drops
         * the bytes.
         */
        static MidiReceiver connected;

        @Implementation protected void __constructor__(IMidiDeviceServer s, IBinder t, FileDescriptor fd, int n) {}
        @Implementation protected void onConnect(MidiReceiver receiver) { connected = receiver; }
        @Implementation protected void onDisconnect(MidiReceiver receiver) { connected = null; }
        @Implementation protected void close() { connected = null; }
    }

    private ZennezoActivity activity;
    private MidiDeviceManager manager;

    @Before
    public void openDevice7() {
        // Static state left by earlier tests is reset first.
        Engine.calls.clear();
        InputPort.received.reset();
        OutputPort.connected = null;
        activity = ZennezoActivityTest.launch();
        manager = getField(activity, "midiHelper");
        // Robolectric has no MIDI service; the manager gets one that answers nothing.
        setField(manager, "midiManager", callConstructor(MidiManager.class, from(IMidiManager.class, new IMidiManager.Default())));
        // The server hands out an empty descriptor for each port request, so both port opens
        // return a port.
        IMidiDeviceServer server = new IMidiDeviceServer.Default() {
            @Override public FileDescriptor openInputPort(IBinder t, int n) { return new FileDescriptor(); }
            @Override public FileDescriptor openOutputPort(IBinder t, int n) { return new FileDescriptor(); }
        };
        // Info for a USB device with id 7, the id that later commands and sends address.
        MidiDeviceInfo info = new MidiDeviceInfo(MidiDeviceInfo.TYPE_USB, 7, 1, 1, null, null, new Bundle(), false, 0);
        // The device is built reflectively and handed straight to onDeviceOpened, so the manager
        // holds device 7 from here on.
        manager.onDeviceOpened(callConstructor(android.media.midi.MidiDevice.class, from(MidiDeviceInfo.class, info),
                from(IMidiDeviceServer.class, server), from(IMidiManager.class, null),
                from(IBinder.class, null), from(IBinder.class, null)));
    }

    private void command(NativeCommand command) {
        // The argument is the device id.
        activity.intCommand(command.ordinal(), 7);
    }

    private static void deviceSends(String hex) throws IOException {
        byte[] data = HEX.parseHex(hex);
        if (OutputPort.connected != null)
            OutputPort.connected.send(data, 0, data.length);
    }

    @Test
    public void engineReachesTheDeviceAndTheDeviceReachesTheEngine() throws IOException {
        // The input port must be open before sends reach it.
        command(NativeCommand.OpenMidiInput);
        manager.sendShortMessage(7, 0x90, 60, 100);
        manager.sendSysex(7, HEX.parseHex("f0 7d 01 f7"));
        // Three bytes of note-on plus four of sysex, 7 in all.
        assertEquals("90 3c 64 f0 7d 01 f7", HEX.formatHex(InputPort.received.toByteArray()));

        command(NativeCommand.OpenMidiOutput);
        deviceSends("80 3c 00 f0 01 02 f7");
        // The note-off status 0x80 prints as 128; sysex bytes print signed, so F0 is -16 and F7 is
        // -9.
        assertEquals(List.of("onMidiOutput(7, 128, 60, 0)", "onMidiSysExOutput(7, [-16, 1, 2, -9])"), Engine.calls);

        command(NativeCommand.CloseMidiInput);
        command(NativeCommand.CloseMidiOutput);
        // After closing, this send is dropped and the device's bytes have no receiver, so both
        // counts stay as they were.
        manager.sendShortMessage(7, 0x90, 60, 100);
        deviceSends("80 3c 00");
        assertEquals(7, InputPort.received.size());
        assertEquals(2, Engine.calls.size());
    }

    @Test
    public void whatTheDeviceSendsIsSplitIntoWholeMessages() throws IOException {
        command(NativeCommand.OpenMidiOutput);
        deviceSends("90 3c 64 3e 64"); // running status
        deviceSends("c0 05"); // one data byte
        deviceSends("90 3c f8 64"); // real-time at once, the note kept
        deviceSends("f0 01"); // sysex over two sends
        deviceSends("02 f7");
        deviceSends("f0 01 90 3c 80 3c 00 f7"); // a status drops the unfinished message; a stray F7 is dropped

        // Trace of the last send: F0 01 opens a sysex, 90 abandons it and starts a note, 80
        // abandons the note, 3C 00 completes a note-off, and the final F7 has no sysex to end.
        assertEquals(List.of("onMidiOutput(7, 144, 60, 100)", "onMidiOutput(7, 144, 62, 100)", "onMidiOutput(7, 192, 5, 0)",
                "onMidiOutput(7, 248, 0, 0)", "onMidiOutput(7, 144, 60, 100)", "onMidiSysExOutput(7, [-16, 1, 2, -9])",
                "onMidiOutput(7, 128, 60, 0)"), Engine.calls);
    }
}
