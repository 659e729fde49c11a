/*
 * Talks to a device over a serial port. open() opens the port at 115200 baud, 8 data bits, 1 stop
 * bit and no parity. run() then loops: it drains the send queue, polls the port, and passes any
 * bytes read to receiveText as ISO-8859-1 text. sendPacket may be called from other threads and
 * writes straight to the same port under the object's lock. A port error or an interrupt ends the
 * loop, and remove_client runs after the loop in every case.
 */
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import jssc.SerialPort;
import jssc.SerialPortException;

/**
 * A device on a serial port; its lines are the same text as over WiFi. The port name stands as its
 * connection mode, so it is part of the clientID.
 */
public class ControllerClientSerial extends ControllerClient {

	public ControllerClientSerial(String port_name, ArrayList<ControllerClient> clients) {
		super(clients);
		serialPort = new SerialPort(port_name);
		connection_mode = port_name;
	}

	public boolean open() {
		try {
			serialPort.openPort();
			serialPort.setParams(SerialPort.BAUDRATE_115200, SerialPort.DATABITS_8, SerialPort.STOPBITS_1,
					SerialPort.PARITY_NONE);
			return true;
		} catch (SerialPortException e) {
			printDebugMessage("ERROR", "can not open " + serialPort.getPortName() + ": " + e.getExceptionType());
			// If openPort succeeded but setParams threw, this releases the half-opened port;
			// closeConnection checks isOpened first, so it is harmless when nothing was opened.
			closeConnection();
			return false;
		}
	}

	public void run() {
		is_thread_running = true;
		try {
			while (is_thread_running) {
				processQueue();
				byte[] data = serialPort.readBytes();
				// The read without a count returns null when nothing is buffered, so the thread
				// sleeps 20 ms and polls again instead of spinning.
				if (data == null)
					Thread.sleep(20);
				else
					receiveText(new String(data, StandardCharsets.ISO_8859_1));
			}
		} catch (SerialPortException | InterruptedException e) {
			printDebugMessage("ERROR", e.toString());
		}
		remove_client();
	}

	/**
	 * Synchronized so packets sent from several threads are not interleaved on the port; a write
	 * error is only logged and the caller is not told.
	 */
	public synchronized void sendPacket(String packet) {
		try {
			serialPort.writeBytes(packet.getBytes(StandardCharsets.ISO_8859_1));
		} catch (SerialPortException e) {
			printDebugMessage("ERROR", "send failed: " + e);
		}
	}

	public String getSerialPort() {
		return serialPort.getPortName();
	}

	public void closeConnection() {
		try {
			if (serialPort.isOpened())
				serialPort.closePort();
		} catch (SerialPortException e) {
			printDebugMessage("ERROR", e.toString());
		}
	}
}
