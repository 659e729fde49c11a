/*
 * Talks to a USB HID device through USBHIDdev. Each pass of run() drains the send queue and then
 * reads with a 100 ms timeout, so queued packets still go out while the device is silent. A null
 * read means the device failed; it ends the loop and removes the client. closeConnection also
 * drops the device's entry from Controller.HIDdev_list, matching it by path.
 */
import com.codeminders.hidapi.USBHIDdev;

import java.io.IOException;
import java.util.ArrayList;

/**
 * A device on USB HID; its reports carry the same text lines as the other connections.
 */
public class ControllerClientUSB extends ControllerClient {

	public ControllerClientUSB(USBHIDdev dev, ArrayList<ControllerClient> clients) {
		super(clients);
		HIDport = dev;
		connection_mode = "USB";
	}

	public void run() {
		is_thread_running = true;
		while (is_thread_running) {
			processQueue();
			String text = HIDport.read(100);
			if (text == null) {
				printDebugMessage("ERROR", "USB read failed");
				break;
			}
			receiveText(text);
		}
		remove_client();
	}

	public synchronized void sendPacket(String packet) {
		try {
			HIDport.write(packet);
		} catch (IOException e) {
			printDebugMessage("ERROR", "send failed: " + e);
		}
	}

	public void closeConnection() {
		HIDport.close();
		Controller.HIDdev_list.removeIf(info -> info.getPath().equals(HIDport.path));
	}
}
