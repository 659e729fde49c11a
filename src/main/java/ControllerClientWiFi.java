/*
 * Serves one accepted socket. run() reads up to 1024 bytes at a time, turns them into ISO-8859-1
 * text for receiveText, and drains the send queue between reads. It stops at end of stream or on
 * an I/O error, then removes the client. processLine sends lines that start with '{' to the JSON
 * handler and all other lines to the plain-text handler. A Packet given to processPacket is
 * written back out on this socket as one JSON line.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * A device connected to the WiFi server. Its lines are plain text, or JSON packets that are
 * registered or forwarded to another client.
 */
public class ControllerClientWiFi extends ControllerClient {
	Socket socket;
	OutputStream out;

	public ControllerClientWiFi(Socket socket, ArrayList<ControllerClient> clients) {
		super(clients);
		this.socket = socket;
		connection_mode = "WiFi";
	}

	public void run() {
		is_thread_running = true;
		byte[] buf = new byte[1024];
		try {
			out = socket.getOutputStream();
			InputStream in = socket.getInputStream();
			// The short timeout lets packets forwarded to a silent device go out.
			socket.setSoTimeout(100);
			while (is_thread_running) {
				processQueue();
				int n;
				try {
					n = in.read(buf);
				} catch (SocketTimeoutException e) {
					continue;
				}
				// A negative count means the peer closed its side of the connection.
				if (n < 0)
					break;
				receiveText(new String(buf, 0, n, StandardCharsets.ISO_8859_1));
			}
		} catch (IOException e) {
			printDebugMessage("ERROR", e.toString());
		}
		remove_client();
	}

	public void processLine(String line) {
		// trim() is used only for the brace test and for the JSON text; plain lines reach their
		// handler with their whitespace untouched.
		if (line.trim().startsWith("{")) {
			connection_json = true;
			// Each JSON line refills the counter that ControllerPingTimerTask counts down, which
			// keeps the watchdog from removing this client.
			connection_alive = MAX_CONNECTION_ALIVE;
			processReceivedMessage(line.trim());
		} else {
			processReceivedMessage_no_json(line);
		}
	}

	public synchronized void sendPacket(String packet) {
		try {
			out.write(packet.getBytes(StandardCharsets.ISO_8859_1));
			out.flush();
		} catch (IOException e) {
			printDebugMessage("ERROR", "send failed: " + e);
		}
	}

	public void sendPacket(Packet packet) {
		sendPacket(packet.toJSONString() + "\n");
	}

	public void processPacket(Packet packet) {
		sendPacket(packet);
	}

	public void closeConnection() {
		try {
			socket.close();
		} catch (IOException e) {
			printDebugMessage("ERROR", e.toString());
		}
	}
}
