// Stand-in for the outside USB MIDI driver library (usb.midi.driver.lib), written for this project.
// Opens attached USB MIDI devices, reads their MIDI input and reports devices coming and going.
package usb.midi.driver.lib.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import usb.midi.driver.lib.device.UsbMidiDevice;
import usb.midi.driver.lib.device.UsbMidiDriverPort;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Set;

public abstract class UsbMidiActivityBase extends Activity {
	private final HashMap<String, UsbMidiDevice> devices = new HashMap<String, UsbMidiDevice>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private UsbManager manager;

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
			if (usbDevice == null)
				return;
			if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) {
				open(usbDevice);
				deviceAttached(usbDevice);
			} else {
				UsbMidiDevice device = devices.remove(usbDevice.getDeviceName());
				if (device != null)
					device.close();
				deviceDetached(usbDevice);
			}
		}
	};

	public abstract void deviceAttached(UsbDevice device);
	public abstract void deviceDetached(UsbDevice device);
	public abstract void midiReceived(UsbMidiDevice device, int cable, int byte1, int byte2, int byte3);
	public abstract void sysExReceived(UsbMidiDevice device, int cable, byte[] data);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		manager = (UsbManager) getSystemService(Context.USB_SERVICE);
		IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		registerReceiver(receiver, filter);
		for (UsbDevice usbDevice : manager.getDeviceList().values()) {
			open(usbDevice);
			deviceAttached(usbDevice);
		}
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(receiver);
		for (UsbMidiDevice device : devices.values())
			device.close();
		devices.clear();
		super.onDestroy();
	}

	public Set<UsbMidiDriverPort> getMidiPorts(UsbDevice usbDevice) {
		UsbMidiDevice device = devices.get(usbDevice.getDeviceName());
		return device == null ? Collections.<UsbMidiDriverPort>emptySet() : device.ports;
	}

	// Opens the first audio class MIDI streaming interface (class 1, subclass 3) that has bulk endpoints
	private void open(UsbDevice usbDevice) {
		if (devices.containsKey(usbDevice.getDeviceName()))
			return;
		for (int i = 0; i < usbDevice.getInterfaceCount(); i++) {
			UsbInterface usbInterface = usbDevice.getInterface(i);
			if (usbInterface.getInterfaceClass() != UsbConstants.USB_CLASS_AUDIO || usbInterface.getInterfaceSubclass() != 3)
				continue;
			UsbDeviceConnection connection = manager.openDevice(usbDevice);
			if (connection == null)
				return;
			UsbMidiDevice device = new UsbMidiDevice(usbDevice, connection, usbInterface);
			if ((device.ports.isEmpty() && device.inEndpoint == null) || !connection.claimInterface(usbInterface, true)) {
				connection.close();
				continue;
			}
			if (device.inEndpoint != null) {
				// Set up before the thread starts, so input can be fed as soon as this returns
				device.request = new UsbRequest();
				device.request.initialize(connection, device.inEndpoint);
				device.reader = new Thread(() -> read(device), "UsbMidiReader");
				device.reader.start();
			}
			devices.put(usbDevice.getDeviceName(), device);
			return;
		}
	}

	// Reads 4-byte USB-MIDI event packets until the device is closed
	private void read(UsbMidiDevice device) {
		ByteArrayOutputStream[] sysEx = new ByteArrayOutputStream[16];
		ByteBuffer buffer = ByteBuffer.allocate(Math.max(4, device.inEndpoint.getMaxPacketSize()));
		byte[] data = buffer.array();
		while (!device.closed) {
			Arrays.fill(data, (byte) 0);	// Unfilled packets read as code 0 and are skipped
			buffer.clear();
			if (!device.request.queue(buffer, data.length) || device.connection.requestWait() != device.request)
				break;
			for (int i = 0; i + 3 < data.length; i += 4) {
				int cable = (data[i] >> 4) & 0x0F, code = data[i] & 0x0F;
				int byte1 = data[i + 1] & 0xFF, byte2 = data[i + 2] & 0xFF, byte3 = data[i + 3] & 0xFF;
				if (code >= 0x8 && code <= 0xE) {
					handler.post(() -> {
						if (!device.closed)
							midiReceived(device, cable, byte1, byte2, byte3);
					});
				} else if (code >= 0x4 && code <= 0x7) {
					// A system exclusive message must start with 0xF0, other bytes with no message open are dropped
					if (sysEx[cable] == null) {
						if (byte1 != 0xF0)
							continue;
						sysEx[cable] = new ByteArrayOutputStream();
					}
					sysEx[cable].write(data, i + 1, code == 0x4 || code == 0x7 ? 3 : code - 0x4);
					if (code != 0x4) {
						byte[] message = sysEx[cable].toByteArray();
						sysEx[cable] = null;
						handler.post(() -> {
							if (!device.closed)
								sysExReceived(device, cable, message);
						});
					}
				}
			}
		}
		device.request.close();
	}
}
