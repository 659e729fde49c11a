/**
 * Watchdog of one client: each PING_INTERVAL it counts connection_alive down, which the device's
 * traffic refills; at zero the client is removed.
 */
public class ControllerPingTimerTask extends Thread {
	ControllerClient client;

	public ControllerPingTimerTask(ControllerClient client) {
		this.client = client;
	}

	public void run() {
		while (client.is_thread_running) {
			try {
				Thread.sleep(client.PING_INTERVAL);
			} catch (InterruptedException e) {
				// An interrupt ends the watchdog without removing the client.
				return;
			}
			// The second check skips removal of a client whose thread ended during the sleep.
			if (--client.connection_alive <= 0 && client.is_thread_running) {
				client.printDebugMessage("watchdog", "no traffic, removing the client");
				client.remove_client();
			}
		}
	}
}
