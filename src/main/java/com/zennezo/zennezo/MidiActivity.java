/*
 * Connects USB MIDI devices to native code in the "zennezo" library, using the USB device id as
 * the shared key. Attach and detach callbacks update per-device maps and tell native handlers
 * about the change, and attach also sends a display name read from the device's string
 * descriptors. Incoming MIDI and SysEx messages go to native code the same way. Native code sends
 * output through onMidiOutput and onMidiSysExOutput, which look up the stored port by id and drop
 * messages when an id has none.
 */
package com.zennezo.zennezo;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.SparseArray;
import android.widget.Toast;

import usb.midi.driver.lib.activity.UsbMidiActivityBase;
import usb.midi.driver.lib.device.UsbMidiDevice;
import usb.midi.driver.lib.device.UsbMidiDriverPort;

import java.io.UnsupportedEncodingException;
import java.util.Set;

public class MidiActivity extends UsbMidiActivityBase {
	/**
	 * Holds at most one output port for each device id. Devices with no MIDI ports get no entry,
	 * so output sent to them is dropped.
	 */
	SparseArray<UsbMidiDriverPort> midiDevices = new SparseArray<UsbMidiDriverPort>();
	/**
	 * Entries are added on attach and removed on detach.
	 */
	SparseArray<UsbDevice> usbDevices = new SparseArray<UsbDevice>();

	static {
		System.loadLibrary("zennezo");
	}

	native private void onMidiMessage(int device, int code, int note, int velocity);
	native private void onMidiSysExMessage(int device, byte[] data);
	native private void onDeviceAttached(int device, String product);
	native private void onDeviceDetached(int device);

	@Override
	public void deviceDetached(UsbDevice device) {
		usbDevices.remove(device.getDeviceId());
		midiDevices.remove(device.getDeviceId());
		// The map entries are removed before native code is told, so output calls for this id
		// afterwards find no port and return.
		onDeviceDetached(device.getDeviceId());

		Toast.makeText(getApplicationContext(), "USB Device Disconnected", Toast.LENGTH_SHORT).show();
	}

	@Override
	public void deviceAttached(UsbDevice device) {
		usbDevices.put(device.getDeviceId(), device);
		Set<UsbMidiDriverPort> midiPorts = getMidiPorts(device);
		if (midiPorts.size() > 0)
			midiDevices.put(device.getDeviceId(), (UsbMidiDriverPort)midiPorts.toArray()[0]);

		String manufacturer = "";
		String product = "USB Device";
		UsbManager manager = (UsbManager) getSystemService(Context.USB_SERVICE);
		// If openDevice returns null, the default name "USB Device" is kept.
		UsbDeviceConnection connection = manager.openDevice(device);
		if (connection != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			try {
				byte[] buffer = new byte[255];
				byte[] descriptor = connection.getRawDescriptors();
				int manufacturerId = 0x300 | descriptor[14];	 // String descriptor request (type 3) for the manufacturer string index
				int productId = 0x300 | descriptor[15];			 // String descriptor request (type 3) for the product string index
				// Standard GET_DESCRIPTOR request (device-to-host, request 6), language ID 0,
				// at most 255 bytes, no timeout.
				int length = connection.controlTransfer( UsbConstants.USB_DIR_IN, 6, manufacturerId, 0, buffer, 0xff,  0);
				// A reply is used only if its first byte equals the number of bytes received and
				// its second byte is 3, the string descriptor type. The text starts at byte 2 as
				// UTF-16LE, so an 8-byte reply gives 3 characters.
				if (length > 6 && buffer[0] == length && buffer[1] == 3)
					manufacturer = new String(buffer,  2, length - 2, "UTF-16LE");

				length = connection.controlTransfer( UsbConstants.USB_DIR_IN, 6, productId, 0, buffer, 0xff, 0);
				if (length > 6 && buffer[0] == length && buffer[1] == 3)
					product = new String(buffer, 2, length - 2, "UTF-16LE");
			} catch (UnsupportedEncodingException e) {
				manufacturer = "";
				product = "USB Device";
				Logger.errorWithTrace("Zennezo", e.getMessage(), e);
			} finally {
				// The connection is closed on every path through the try, including the encoding
				// failure.
				connection.close();
			}
		}

		// Each part is cut to 30 characters before joining, so manufacturer "Acme" and product
		// "Keys" give "Acme - Keys". With no manufacturer, only the product is sent.
		if (manufacturer.length() > 30)
			manufacturer = manufacturer.substring(0, 30);
		if (product.length() > 30)
			product = product.substring(0, 30);
		if (manufacturer.length() > 0)
			product = manufacturer + " - " + product;

		onDeviceAttached(device.getDeviceId(), product);
	}

	@Override
	public void sysExReceived(UsbMidiDevice device, int cable, byte[] data) {
		// The cable number is not passed on, and native code gets the same device id used in
		// attach and detach.
		onMidiSysExMessage(device.getUsbDevice().getDeviceId(), data);
	}

	@Override
	public void midiReceived(UsbMidiDevice device, int cable, int code, int note, int velocity) {
		onMidiMessage(device.getUsbDevice().getDeviceId(), code, note, velocity);
	}

	public void onMidiOutput(int deviceId, int code, int note, int velocity) {
		UsbMidiDriverPort outEP = midiDevices.get(deviceId);
		if (outEP == null)
			return;

		// The code index number defaults to the status byte's high nibble, so note-on 0x90 gives
		// 9.
		int codeIndexNumber = code >> 4;
		if ((code & 0xF0) == 0xF0) {	// System messages use a code that depends on the low nibble
			int low = code & 0x0F;
			// A low nibble of 1 or 3 maps to 2 and 2 maps to 3. A nibble of 4 or 5 keeps 15, and 6
			// or above becomes 5, so 0xF8 is sent with code 5.
			switch (low) {
			// 0xF0 is dropped here; SysEx data goes through onMidiSysExOutput.
			case 0: return;
			case 1: codeIndexNumber = 2; break;
			case 2: codeIndexNumber = 3; break;
			case 3: codeIndexNumber = 2; break;
			}

			// Real-time messages are sent as single-byte messages
			if (low >= 6)
				codeIndexNumber = 5;
		}
		// Sent on cable 0 with the status byte and both data values as given.
		outEP.sendMidiMessage(codeIndexNumber, 0, code, note, velocity);
	}

	public void onMidiSysExOutput(int deviceId, byte[] data) {
		UsbMidiDriverPort outEP = midiDevices.get(deviceId);
		if (outEP == null)
			return;

		// SysEx data is sent on cable 0; ids with no port were ignored above.
		outEP.sendSysEx(0, data);
	}
}
