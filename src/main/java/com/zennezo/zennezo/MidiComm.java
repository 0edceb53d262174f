/*
 * Connects MIDI hardware to native code. start picks one driver, either the platform MidiManager
 * driver or a USB driver, and the driver reports devices through the DeviceSet callbacks. Attached
 * inputs and outputs live in two maps keyed by integer id, each guarded by its own lock, and every
 * attach, detach and received message is forwarded to native methods by id. The id-based methods
 * look a device up under the lock, then act on it outside the lock, and do nothing for an unknown
 * id.
 */
package com.zennezo.zennezo;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbManager;
import android.media.midi.MidiManager;
import android.os.Build;
import android.util.SparseArray;

import com.zennezo.zennezo.midi.DeviceSet;
import com.zennezo.zennezo.midi.InputDevice;
import com.zennezo.zennezo.midi.OutputDevice;
import com.zennezo.zennezo.midi.midimanager.MidiManagerDriver;
import com.zennezo.zennezo.midi.usb.UsbDriver;

public class MidiComm implements DeviceSet.DeviceListener,InputDevice.InputDeviceListener {
    /**
     * Hands out increasing ids from one counter; nextId is synchronized so concurrent callers
     * never receive the same id, and a negative start is clamped to 0 (new IdGenerator(-5) yields
     * 0, 1, 2, ...).
     */
    public static final class IdGenerator {
        private int next;
        private IdGenerator(int next) {
            this.next = Math.max(0, next);
        }
        public synchronized int nextId() {
            int ret = next;
            ++next;
            return ret;
        }
    }
    /**
     * Created once and not recreated by reset, so ids keep rising across restarts; the first id is
     * 300, and a stale id from an earlier start cannot match a newly attached device.
     */
    private final IdGenerator idGenerator = new IdGenerator(300);
    private final SparseArray<OutputDevice> outputs = new SparseArray<>();
    private final SparseArray<InputDevice> inputs = new SparseArray<>();
    // Drivers
    private MidiManagerDriver midiManagerDriver = null;
    private UsbDriver usbDriver = null;

    /**
     * Needs API 23 (M), the MIDI system feature and a non-null MIDI service; the &&
     * short-circuits, so the feature and service are only queried on API 23 or later.
     */
    static boolean hasMidiSupport(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_MIDI) &&
                context.getSystemService(Context.MIDI_SERVICE) != null;
    }

    @Override
    public void onInputReceived(InputDevice input, byte[] data, int offset, int count, int cable) {
        onMidiInput(input.getId(), data, offset, count, cable);
    }

    @Override
    public void onDevicesDetached(DeviceSet devices) {
        // Both listener callbacks lock inputs before outputs; keep that order when adding code
        // that holds both locks.
        synchronized (inputs) {
            for (InputDevice input : devices.inputs) {
                inputs.remove(input.getId());
                // Clearing the listener stops a detached input from forwarding data to
                // onMidiInput.
                input.setListener(null);
                inputDetached(input.getId());
            }
        }
        synchronized (outputs) {
            for (OutputDevice output : devices.outputs) {
                outputs.remove(output.getId());
                outputDetached(output.getId());
            }
        }
    }

    @Override
    public void onDevicesAttached(DeviceSet devices) {
        synchronized (inputs) {
            for (InputDevice input : devices.inputs) {
                inputs.put(input.getId(), input);
                // Registering this object routes the input's data through onInputReceived to the
                // native side under the input's id.
                input.setListener(this);
                inputAttached(input.getId(), input.getName());
            }
        }
        synchronized (outputs) {
            for (OutputDevice output : devices.outputs) {
                outputs.put(output.getId(), output);
                outputAttached(output.getId(), output.getName());
            }
        }
    }

    private native void onMidiInput(int inputId, byte[] data, int offset, int count, int cable);

    void closeInput(int inputId) {
        InputDevice input;
        synchronized (inputs) {
            input = inputs.get(inputId);
        }
        // The close runs outside the lock, so a slow device close does not block other lookups.
        if (input != null) {
            input.close();
        }
    }

    void closeOutput(int outputId) {
        OutputDevice output;
        synchronized (outputs) {
            output = outputs.get(outputId);
        }
        if (output != null) {
            output.close();
        }
    }

    private native void outputDetached(int outputId);
    private native void inputDetached(int inputId);
    private native void outputAttached(int outputId, String name);
    private native void inputAttached(int inputId, String name);

    void sendShortMessage(int outputId, int status, int data1, int data2) {
        OutputDevice output;
        synchronized (outputs) {
            output = outputs.get(outputId);
        }
        if (output != null) {
            output.sendShortMessage(status, data1, data2);
        }
    }

    void sendSysex(int outputId, byte[] data) {
        OutputDevice output;
        synchronized (outputs) {
            output = outputs.get(outputId);
        }
        if (output != null) {
            output.sendSysex(data);
        }
    }

    void resumeInput(int inputId) {
        InputDevice input;
        synchronized (inputs) {
            input = inputs.get(inputId);
        }
        if (input != null) {
            input.resume();
        }
    }

    void resumeOutput(int outputId) {
        OutputDevice output;
        synchronized (outputs) {
            output = outputs.get(outputId);
        }
        if (output != null) {
            output.resume();
        }
    }

    /**
     * Drivers are closed before the maps are emptied; clearing the maps itself sends no native
     * detach notification.
     */
    public void reset() {
        if (midiManagerDriver != null) {
            midiManagerDriver.close();
        }
        if (usbDriver != null) {
            usbDriver.close();
        }
        midiManagerDriver = null;
        usbDriver = null;
        synchronized (inputs) {
            inputs.clear();
        }
        synchronized (outputs) {
            outputs.clear();
        }
    }

    /**
     * Only selection 1 picks the MidiManager driver, and only when MIDI is supported and the
     * service is present; any other value falls back to USB, so selection 0 on a MIDI-capable
     * device still gets the USB driver.
     */
    void start(Context context, int selection) {
        // Resetting first keeps at most one driver alive and drops devices from any earlier start.
        reset();

        // Create the drivers based on passed arguments.
        boolean tryUsbFallback = true;
        if (hasMidiSupport(context)) {
            if (selection == 1) {
                MidiManager manager = (MidiManager) context.getSystemService(Context.MIDI_SERVICE);
                if (manager != null) {
                    // No USB fallback once the MidiManager driver is used.
                    tryUsbFallback = false;
                    midiManagerDriver = new MidiManagerDriver(manager, idGenerator, this);
                }
            }
        }
        if (tryUsbFallback) {
            UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            if (manager != null) {
                usbDriver = new UsbDriver(context, manager, idGenerator, this);
            }
        }
    }

    /**
     * Only the USB driver is paused and resumed; a MidiManager driver is left running.
     */
    public void pause() {
        if (usbDriver != null) {
            usbDriver.pause();
        }
    }

    public void resume() {
        if (usbDriver != null) {
            usbDriver.resume();
        }
    }
}
