import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * The WiFi server. While is_broadcasting, each accepted connection becomes a device client in
 * client_list, the list that every kind of connection joins; otherwise it is closed at once.
 */
public class ControllerServer extends Thread {
	public int port_number;
	public boolean is_thread_running = false;
	public boolean is_broadcasting = false;
	/**
	 * Every connection's thread adds or removes itself while others loop over the list, so changes
	 * are synchronized and a loop walks a copy.
	 */
	public ArrayList<ControllerClient> client_list = new ArrayList<ControllerClient>() {
		public synchronized boolean add(ControllerClient client) {
			return super.add(client);
		}

		public synchronized boolean remove(Object client) {
			return super.remove(client);
		}

		public synchronized Iterator<ControllerClient> iterator() {
			// The copy means a for-each never throws ConcurrentModificationException when another
			// thread adds or removes a client.
			return new ArrayList<ControllerClient>(this).iterator();
		}
	};

	public ControllerServer(int port_number) {
		this.port_number = port_number;
	}

	public void run() {
		is_thread_running = true;
		// If accept throws, try-with-resources closes the listening socket and run() ends. Nothing
		// here restarts it.
		try (ServerSocket server = new ServerSocket(port_number)) {
			Controller.printDebugMessage("server", "listening on port " + port_number);
			while (true) {
				Socket socket = server.accept();
				if (!is_broadcasting) {
					socket.close();
					continue;
				}
				ControllerClient client = new ControllerClientWiFi(socket, client_list);
				// Added before start(), so the list already holds the client when its thread
				// begins and may remove it.
				client_list.add(client);
				client.start();
			}
		} catch (IOException e) {
			Controller.printDebugMessage("ERROR", e.toString());
		}
	}
}
