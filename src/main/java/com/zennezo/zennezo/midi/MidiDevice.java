/*
 * Wraps one opened Android MIDI device. Callers open the input port, then send short or sysex
 * messages to it. Opening the output port connects a Receiver that cuts the device's byte stream
 * into whole messages and passes each one to the current ZennezoActivity, tagged with this
 * device's id. Every public method is synchronized on this object, so opening, closing and sending
 * never overlap. Sends made while the input port is closed are dropped, and close() shuts both
 * ports before the device itself.
 */
package com.zennezo.zennezo.midi;

import android.media.midi.MidiInputPort;
import android.media.midi.MidiOutputPort;
import android.media.midi.MidiReceiver;
import android.util.Log;

import com.zennezo.zennezo.ZennezoActivity;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;

/**
 * One opened Android MIDI device. As in Android, the input port takes what is sent to the device
 * and the output port delivers what the device sends.
 */
public class MidiDevice {
    private static final String TAG = "MidiDevice";

    private final android.media.midi.MidiDevice device;
    /**
     * Read once from the device info and used to tag every message delivered to the activity.
     */
    private final int deviceId;
    /**
     * Null while closed; send() checks it, so messages sent before openInputPort() or after
     * closeInputPort() are silently dropped.
     */
    private MidiInputPort inputPort;
    private MidiOutputPort outputPort;
    /**
     * Non-null exactly while outputPort is open; each open makes a fresh Receiver, so parser state
     * never carries over from an earlier session.
     */
    private Receiver receiver;

    public MidiDevice(android.media.midi.MidiDevice device) {
        this.device = device;
        deviceId = device.getInfo().getId();
    }

    /**
     * Opening twice is a no-op; only port 0 is ever used.
     */
    public synchronized void openInputPort() {
        if (inputPort == null)
            inputPort = device.openInputPort(0);
    }

    public synchronized void closeInputPort() {
        if (inputPort != null) {
            closeQuietly(inputPort);
            inputPort = null;
        }
    }

    /**
     * All three bytes are always built, but only the status and as many data bytes as dataLength
     * gives are sent: 0x90 sends 3 bytes, 0xC0 sends 2 and 0xF8 sends 1.
     */
    public synchronized void sendShortMessage(int status, int data1, int data2) {
        byte[] message = { (byte)status, (byte)data1, (byte)data2 };
        send(message, 1 + dataLength(status & 0xFF));
    }

    public synchronized void sendSysex(byte[] data) {
        send(data, data.length);
    }

    /**
     * Write failures are logged, not thrown, so callers never see an IOException from a send.
     */
    private void send(byte[] data, int length) {
        if (inputPort == null)
            return;

        try {
            inputPort.send(data, 0, length);
        } catch (IOException e) {
            Log.w(TAG, "MIDI send failed", e);
        }
    }

    public synchronized void openOutputPort() {
        if (outputPort != null)
            return;

        outputPort = device.openOutputPort(0);

        // When no port comes back, no receiver is made and outputPort stays null, so a later call
        // tries again.
        if (outputPort != null) {
            receiver = new Receiver();
            outputPort.connect(receiver);
        }
    }

    public synchronized void closeOutputPort() {
        if (outputPort == null)
            return;

        // Disconnecting before the close stops further deliveries into the receiver that is about
        // to be dropped.
        outputPort.disconnect(receiver);
        closeQuietly(outputPort);
        outputPort = null;
        receiver = null;
    }

    /**
     * Ports go first, so the receiver is disconnected before the device is closed.
     */
    public synchronized void close() {
        closeInputPort();
        closeOutputPort();
        closeQuietly(device);
    }

    /**
     * Close failures are only logged, so close() always goes on to the next resource.
     */
    private static void closeQuietly(Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException e) {
            Log.w(TAG, "MIDI close failed", e);
        }
    }

    // Number of data bytes that follow a status byte (0 for system exclusive and real-time).
    private static int dataLength(int status) {
        // For channel messages the high nibble decides: 0xC0 and 0xD0 carry one byte and the other
        // channel types carry two. Among system messages 0xF1 and 0xF3 carry one byte, 0xF2
        // carries two and all the others carry none.
        switch (status & 0xF0) {
            case 0xC0:
            case 0xD0:
                return 1;
            case 0xF0:
                return status == 0xF1 || status == 0xF3 ? 1 : status == 0xF2 ? 2 : 0;
            default:
                return 2;
        }
    }

    // Splits what the device sends into whole messages for the running activity.
    private class Receiver extends MidiReceiver {
        private int runningStatus;            // last channel status, 0 when none
        private int status;                   // unfinished short message, 0 when none
        private int data1;
        private int count;                    // data bytes gathered for status
        private ByteArrayOutputStream sysex;  // unfinished sysex, null when none

        /**
         * Bytes are sorted by range: 0xF8 and up are real-time, 0x80 to 0xF7 are statuses, and
         * lower values are data, which go into an open sysex if one exists and to the
         * short-message parser otherwise. All parser state lives in the fields, so a message may
         * span several calls.
         */
        @Override
        public void onSend(byte[] data, int offset, int length, long timestamp) {
            for (int i = offset; i < offset + length; i++) {
                int b = data[i] & 0xFF;

                if (b >= 0xF8)
                    deliver(b, 0, 0);  // real-time: at once, the unfinished message is kept
                else if (b >= 0x80)
                    onStatus(b);
                else if (sysex != null)
                    sysex.write(b);
                else
                    onData(b);
            }
        }

        private void onStatus(int b) {
            // Only F7 finishes a sysex; the buffer is captured here because the reset below clears
            // it.
            ByteArrayOutputStream finished = b == 0xF7 ? sysex : null;

            // Any status abandons an unfinished message; system common also ends running status.
            sysex = null;
            status = 0;
            count = 0;
            runningStatus = b < 0xF0 ? b : 0;

            // The sysex is delivered with its closing F7 appended, so F0 01 02 F7 arrives as four
            // bytes.
            if (finished != null) {
                finished.write(b);
                ZennezoActivity activity = ZennezoActivity.getInstance();
                if (activity != null)
                    activity.onMidiSysExOutput(deviceId, finished.toByteArray());
            } else if (b == 0xF0) {
                sysex = new ByteArrayOutputStream();
                sysex.write(b);
            } else if (dataLength(b) > 0) {
                // Channel statuses and F1 to F3 wait here for their data bytes. For channel
                // statuses runningStatus was also set, so later data bytes with no new status
                // reuse it.
                status = b;
            } else if (b != 0xF7) {  // a stray F7 is dropped
                // What reaches this branch is F4 to F6, which carry no data and are delivered at
                // once with zero data bytes.
                deliver(b, 0, 0);
            }
        }

        private void onData(int b) {
            // Running status applies when no status is pending; without either the byte is dropped.
            if (status == 0)
                status = runningStatus;
            if (status == 0)
                return;

            // count tracks the data bytes of the current message; the first one is held until the
            // message completes.
            if (++count == 1)
                data1 = b;

            // Running-status example: 90 3C 64 3E 64 delivers (0x90, 0x3C, 0x64). Status is reset
            // to 0, but runningStatus is still 0x90, so 3E 64 then delivers (0x90, 0x3E, 0x64). A
            // one-byte message such as C0 05 delivers data2 as 0.
            if (count == dataLength(status)) {
                deliver(status, data1, count == 2 ? b : 0);
                status = 0;
                count = 0;
            }
        }

        /**
         * Messages are dropped while no activity instance exists.
         */
        private void deliver(int status, int data1, int data2) {
            ZennezoActivity activity = ZennezoActivity.getInstance();
            if (activity != null)
                activity.onMidiOutput(deviceId, status, data1, data2);
        }
    }
}
