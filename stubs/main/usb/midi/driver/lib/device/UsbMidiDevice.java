// Stand-in for the outside USB MIDI driver library (usb.midi.driver.lib), written for this project.
// One opened USB MIDI device: its connection, MIDI streaming interface, endpoints and reader thread.
package usb.midi.driver.lib.device;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import java.util.HashSet;
import java.util.Set;

public class UsbMidiDevice {
	public final UsbDevice usbDevice;
	public final UsbDeviceConnection connection;
	public final UsbInterface usbInterface;
	public final Set<UsbMidiDriverPort> ports = new HashSet<>();
	public UsbEndpoint inEndpoint;
	public UsbRequest request;
	public Thread reader;
	public volatile boolean closed;

	public UsbMidiDevice(UsbDevice usbDevice, UsbDeviceConnection connection, UsbInterface usbInterface) {
		this.usbDevice = usbDevice;
		this.connection = connection;
		this.usbInterface = usbInterface;
		for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
			UsbEndpoint endpoint = usbInterface.getEndpoint(i);
			if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK)
				continue;
			if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT)
				ports.add(new UsbMidiDriverPort(this, endpoint));
			else if (inEndpoint == null)
				inEndpoint = endpoint;
		}
	}

	public UsbDevice getUsbDevice() {
		return usbDevice;
	}

	public void close() {
		closed = true;
		if (reader != null) {
			reader.interrupt();		// Ends a blocked read under Robolectric
			request.cancel();		// Ends requestWait on a real device
			try {
				reader.join(500);
			} catch (InterruptedException e) {
			}
		}
		connection.releaseInterface(usbInterface);
		connection.close();
	}
}
