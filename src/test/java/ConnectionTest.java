/*
 * Checks the main window's tab sets and the life cycle of socket clients, driving the Controller
 * through TestWindow helpers and fake TestDevice connections on TestWindow.port. Each test
 * registers devices and then asserts on static shared state: list_model_clients,
 * server0.client_list and the log textArea. That state outlives a test, so devices are closed by
 * try-with-resources and the tests wait until the Controller has dropped them. This keeps the
 * counts in later tests exact.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.border.TitledBorder;

import org.junit.jupiter.api.Test;

public class ConnectionTest {

	/**
	 * Returns the titles in tab order, so a contains check against List.of matches only a pane
	 * with exactly those tabs in that order.
	 */
	static List<String> titles(JTabbedPane pane) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < pane.getTabCount(); i++)
			titles.add(pane.getTitleAt(i));
		return titles;
	}

	@Test
	public void windowOpensWithItsTabs() throws Exception {
		TestWindow.open();
		// Every tabbed pane under the frame is gathered, because the two expected title sets
		// belong to different panes.
		List<List<String>> panes = TestWindow.call(() -> {
			List<List<String>> all = new ArrayList<List<String>>();
			for (JTabbedPane p : TestWindow.findAll(TestWindow.frame(), JTabbedPane.class, p -> true))
				all.add(titles(p));
			return all;
		});
		assertTrue(panes.contains(List.of("Monitor", "Connection", "Scripting", "Stabilization", "Calibration", "About...")), panes.toString());
		assertTrue(panes.contains(List.of("950", "Automatic", "900")), panes.toString());
	}

	@Test
	public void wifiDeviceRegistersOnceAndStopRefusesNewConnections() throws Exception {
		try (TestDevice d = TestWindow.device("CI900-0101")) {
			// After TestWindow.device connects, the log must report WiFi mode and the client id
			// must carry the -WiFi-Thread suffix.
			assertTrue(Controller.textArea.getText().contains("CI900-0101 connected in WiFi mode"));
			ControllerClient client = TestWindow.client("CI900-0101");
			assertEquals("CI900-0101-WiFi-Thread", client.clientID);
			// A second hello with the same id must not register twice, so the list model and
			// server0.client_list each hold the id exactly once after the pause.
			d.send("CI900-0101:hello");
			TestWindow.sleep(300);
			assertEquals(1, count("CI900-0101"));
			assertEquals(1, Controller.server0.client_list.stream().filter(c -> c != null && "CI900-0101".equals(c.deviceID)).count());

			// btnNewButton_2 toggles the server. After the first click a new socket is closed by
			// the program, and its hello never reaches the list. The finally block clicks again so
			// later tests find a running server, which the Stop label confirms.
			TestWindow.click(Controller.btnNewButton_2);
			try (TestDevice refused = new TestDevice(TestWindow.port)) {
				TestWindow.waitFor(() -> refused.closed_by_program, "the refused connection to close");
				refused.send("CI900-0102:hello");
				TestWindow.sleep(300);
				assertFalse(Controller.list_model_clients.contains("CI900-0102"));
			} finally {
				TestWindow.click(Controller.btnNewButton_2);
			}
			assertEquals("Stop", Controller.btnNewButton_2.getText());
		}
		// Closing the device must make the Controller remove the client by itself, so waitFor
		// polls until it is gone before the count is checked.
		TestWindow.waitFor(() -> TestWindow.client("CI900-0101") == null, "the closed device to leave");
		assertEquals(0, count("CI900-0101"));
	}

	/**
	 * Copies the list model to an array and counts equal entries, so a result of 2 means a
	 * duplicate registration.
	 */
	static int count(String id) {
		return Collections.frequency(Arrays.asList(Controller.list_model_clients.toArray()), id);
	}

	@Test
	public void watchdogRemovesASilentDeviceThatCanThenComeBack() throws Exception {
		ControllerClient client;
		try (TestDevice d = TestWindow.device("F950-0111")) {
			client = TestWindow.client("F950-0111");
			// connection_alive is forced to 1, and the test then waits for the watchdog to drop
			// the client from both lists, clear is_connected and close the socket.
			client.connection_alive = 1;
			TestWindow.waitFor(() -> !Controller.list_model_clients.contains("F950-0111"), "the watchdog");
			assertFalse(Controller.server0.client_list.contains(client));
			assertFalse(client.is_connected);
			TestWindow.waitFor(() -> d.closed_by_program, "the connection to close");
		}
		// The same id then registers again. A late remove_client on the old client object must
		// leave the new entry in the list.
		try (TestDevice again = TestWindow.device("F950-0111")) {
			assertTrue(TestWindow.client("F950-0111").is_connected);
			client.remove_client(); // the old read loop ending late
			assertTrue(Controller.list_model_clients.contains("F950-0111"));
		}
	}

	@Test
	public void jsonPacketsRegisterAndAreForwarded() throws Exception {
		TestWindow.broadcasting();
		try (TestDevice a = new TestDevice(TestWindow.port); TestDevice b = new TestDevice(TestWindow.port)) {
			// Plain sockets register with a JSON packet sent to HOST, and the id returned in the
			// reply is used as the address from then on.
			String idA = register(a, "J1");
			String idB = register(b, "J2");
			assertTrue(Controller.list_model_clients.contains(idA));

			// A packet addressed to B's id reaches B with its sender and value kept. A packet for
			// an unknown receiver comes back to A with the value ERR.
			a.send(new Packet(idA, idB, 1, 0, 0, 5, "hi").toJSONString());
			Packet forwarded = new Packet(b.next());
			assertEquals("hi", forwarded.value);
			assertEquals(idA, forwarded.senderID);

			a.send(new Packet(idA, "NOBODY", 1, 0, 0, 5, "hi").toJSONString());
			assertEquals("ERR", new Packet(a.next()).value);

			// Two inputs must be rejected: a packet whose checksum was raised by one, and a JSON
			// object without the packet fields. B receives nothing within 500 ms, and the log
			// shows both messages.
			Packet bad = new Packet(idA, idB, 1, 0, 0, 5, "hi");
			bad.checksum++;
			a.send(bad.toJSONString());
			a.send("{\"senderID\":\"J1\",\"object_property\":\"x\"}");
			assertTrue(b.collect(500).isEmpty());
			TestWindow.waitFor(() -> Controller.textArea.getText().contains("received packet is invalid (checksum)")
					&& Controller.textArea.getText().contains("can not parse"), "the two rejections");
		}
	}

	/**
	 * Sends a registration packet with object_property 2 and an empty value to HOST. It then
	 * checks the reply's checksum, receiver, property and the id's shape; for example, sender J1
	 * must get an id starting with J1- and ending with -WiFi. The method waits for that id in the
	 * list before returning it.
	 */
	static String register(TestDevice d, String sender) throws Exception {
		d.send(new Packet(sender, "HOST", 1, 0, 0, 2, "").toJSONString());
		Packet reply = new Packet(d.next());
		assertTrue(reply.verifyChecksum());
		assertEquals(sender, reply.receiverID);
		assertEquals(2, reply.object_property);
		assertTrue(reply.value.startsWith(sender + "-") && reply.value.endsWith("-WiFi"), reply.value);
		TestWindow.waitFor(() -> Controller.list_model_clients.contains(reply.value), "the JSON device in the list");
		return reply.value;
	}

	@Test
	public void usbScanWithoutDevicesAddsNoClientAndTheMonitorKeepsUpdating() throws Exception {
		try (TestDevice d = TestWindow.device("CI900-0121")) {
			TestWindow.select("CI900-0121");
			// The scan button is found by the USB HID titled border of its parent panel, since its
			// text alone does not identify it.
			JButton scan = TestWindow.call(() -> TestWindow.find(JButton.class, b -> b.getParent() instanceof JPanel
					&& ((JPanel) b.getParent()).getBorder() instanceof TitledBorder
					&& "USB HID".equals(((TitledBorder) ((JPanel) b.getParent()).getBorder()).getTitle())));
			assertNotNull(scan);
			TestWindow.click(scan);
			try {
				// The scan runs for 4.5 s with no USB device attached. A data row on the socket
				// must still update the Monitor value to 3.5ppm, and no client may have
				// connection_mode USB. The finally click toggles the scan back.
				TestWindow.sleep(4500);
				d.send("CI900-0121,data,12/12/2026,08:00:00,3.5,MON,410,20.9,24.5,55.0,101.3,500,ON,OFF,OPEN");
				TestWindow.waitFor(() -> TestWindow.window.C2H4Value.getText().equals("3.5ppm"), "the Monitor tab to update");
				assertNull(Controller.server0.client_list.stream().filter(c -> c != null && "USB".equals(c.connection_mode)).findAny().orElse(null));
			} finally {
				TestWindow.click(scan);
			}
		}
	}
}
