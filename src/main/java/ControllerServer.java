import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;

/**
 * The WiFi server. While is_broadcasting, each accepted connection becomes a device client in
 * client_list, the list that every kind of connection joins; otherwise it is closed at once.
 */
public class ControllerServer extends Thread {
	public int port_number;
	public boolean is_thread_running = false;
	public boolean is_broadcasting = false;
	public ArrayList<ControllerClient> client_list = new ArrayList<ControllerClient>();

	public ControllerServer(int port_number) {
		this.port_number = port_number;
	}

	public void run() {
		is_thread_running = true;
		try (ServerSocket server = new ServerSocket(port_number)) {
			Controller.printDebugMessage("server", "listening on port " + port_number);
			while (true) {
				Socket socket = server.accept();
				if (!is_broadcasting) {
					socket.close();
					continue;
				}
				ControllerClient client = new ControllerClientWiFi(socket, client_list);
				client_list.add(client);
				client.start();
			}
		} catch (IOException e) {
			Controller.printDebugMessage("ERROR", e.toString());
		}
	}
}
