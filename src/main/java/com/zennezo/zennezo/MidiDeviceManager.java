/*
 * Keeps a table of opened Android MIDI devices keyed by device ID and forwards port and message
 * calls to the MidiDevice wrapper stored for that ID. The constructor asks MidiManager to open
 * each attached device and registers for add and remove events. Each open finishes later in
 * onDeviceOpened, which stores the wrapper, so calls for an ID before then or after its removal do
 * nothing. The devices lock guards the table, and close() sets midiManager to null, which marks
 * the manager as closed for late open results.
 */
package com.zennezo.zennezo;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiDeviceStatus;
import android.media.midi.MidiManager;
import android.util.SparseArray;

import com.zennezo.zennezo.midi.MidiDevice;

public class MidiDeviceManager extends MidiManager.DeviceCallback implements MidiManager.OnDeviceOpenedListener {
    private MidiManager midiManager;
    private final SparseArray<MidiDevice> devices = new SparseArray<>();

    // Opens the currently attached MIDI devices and listens for changes.
    public MidiDeviceManager(final Context context) {
        PackageManager packageManager = context.getPackageManager();

        // Without the MIDI feature or service, midiManager stays null and no callback is
        // registered, so the table stays empty and close() returns at once.
        if (!packageManager.hasSystemFeature(PackageManager.FEATURE_MIDI))
            return;

        midiManager = (MidiManager) context.getSystemService(Context.MIDI_SERVICE);

        if (midiManager == null)
            return;

        MidiDeviceInfo[] infos = midiManager.getDevices();

        for (MidiDeviceInfo info : infos)
            onDeviceAdded(info);

        midiManager.registerDeviceCallback(this,null);
    }

    /**
     * Returns null for an unknown ID or one that is not yet opened; each caller below treats that
     * as a no-op.
     */
    private MidiDevice getDevice(int deviceId) {
        synchronized (devices) {
            return devices.get(deviceId);
        }
    }

    void openInputPort(int deviceId) {
        final MidiDevice device = getDevice(deviceId);
        if (device != null)
            device.openInputPort();
    }

    void closeInputPort(int deviceId) {
        final MidiDevice device = getDevice(deviceId);
        if (device != null)
            device.closeInputPort();
    }

    void sendShortMessage(int deviceId, int status, int d1, int d2) {
        final MidiDevice device = getDevice(deviceId);
        if (device != null)
            device.sendShortMessage(status, d1, d2);
    }

    void sendSysex(int deviceId, byte[] data) {
        final MidiDevice device = getDevice(deviceId);
        if (device != null)
            device.sendSysex(data);
    }

    void openOutputPort(int deviceId) {
        final MidiDevice device = getDevice(deviceId);
        if (device != null)
            device.openOutputPort();
    }

    void closeOutputPort(int deviceId) {
        final MidiDevice device = getDevice(deviceId);
        if (device != null)
            device.closeOutputPort();
    }

    public synchronized void close() {
        if (midiManager == null)
            return;

        try {
            // Errors from unregistering are swallowed so that the devices below are still closed.
            midiManager.unregisterDeviceCallback(this);
        } catch (Throwable ex) {
            // Ignored.
        }

        midiManager = null;

        synchronized (devices) {
            for (int i = 0; i < devices.size(); i++)
                devices.valueAt(i).close();

            devices.clear();
        }
    }

    @Override
    public void onDeviceAdded(MidiDeviceInfo info) {
        // This only requests the open; the result arrives through onDeviceOpened, which receives
        // null if opening failed.
        midiManager.openDevice(info, this, null);
    }

    @Override
    public void onDeviceRemoved(MidiDeviceInfo info) {
        // A removal for an ID that was never opened, or was already removed, finds nothing and
        // does nothing.
        int id = info.getId();
        MidiDevice device;

        synchronized (devices) {
            device = devices.get(id);
            if (device != null) {
                devices.remove(id);
                device.close();
            }
        }
    }

    @Override
    public void onDeviceStatusChanged(MidiDeviceStatus status){
    }

    @Override
    public void onDeviceOpened(android.media.midi.MidiDevice device) {
        if (device == null)
            return;

        synchronized (devices) {
            int id = device.getInfo().getId();
            // After close() the device is closed at once. A second open of the same ID keeps the
            // first wrapper.
            if (midiManager == null)
                new MidiDevice(device).close();
            else if (devices.get(id) == null)
                devices.put(id, new MidiDevice(device));
        }
    }
}
