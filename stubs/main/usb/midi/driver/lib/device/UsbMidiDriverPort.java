// Stand-in for the outside USB MIDI driver library (usb.midi.driver.lib), written for this project.
// One MIDI output: a bulk OUT endpoint of a device's MIDI streaming interface.
package usb.midi.driver.lib.device;

import android.hardware.usb.UsbEndpoint;

public class UsbMidiDriverPort {
	public final UsbMidiDevice device;
	public final UsbEndpoint endpoint;

	public UsbMidiDriverPort(UsbMidiDevice device, UsbEndpoint endpoint) {
		this.device = device;
		this.endpoint = endpoint;
	}

	public void sendMidiMessage(int codeIndexNumber, int cable, int byte1, int byte2, int byte3) {
		send(new byte[] { (byte)((cable << 4) | (codeIndexNumber & 0x0F)), (byte)byte1, (byte)byte2, (byte)byte3 });
	}

	// 3 bytes per packet with code 0x4 while more than 3 remain, then 0x5, 0x6 or 0x7 for the last 1, 2 or 3
	public void sendSysEx(int cable, byte[] data) {
		for (int i = 0; i < data.length; i += 3) {
			int left = data.length - i;
			byte[] packet = new byte[4];
			packet[0] = (byte)((cable << 4) | (left > 3 ? 0x4 : 0x4 + left));
			System.arraycopy(data, i, packet, 1, Math.min(3, left));
			send(packet);
		}
	}

	private void send(byte[] packet) {
		if (!device.closed)
			device.connection.bulkTransfer(endpoint, packet, packet.length, 1000);
	}
}
