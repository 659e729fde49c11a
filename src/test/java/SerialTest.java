/*
 * Tests the serial path by linking two pseudo-terminals with socat. The Controller opens one end
 * by its path, and the test reads and writes the other end as a TestDevice. Opening sends @get ID,
 * and a hello registers the device with the port inside its client id. A second Open is refused,
 * so one client keeps that connection mode. socat is destroyed in finally so a failing assertion
 * does not leave it running.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JButton;

import org.junit.jupiter.api.Test;

public class SerialTest {

	@Test
	public void serialDeviceRegistersUnderItsPortStreamsAndTakesKeys() throws Exception {
		Controller window = TestWindow.open();
		Path dir = Files.createTempDirectory("serial");
		String port = dir + "/ttyUSB0";
		Path device_end = dir.resolve("device");
		Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + port,
				"pty,raw,echo=0,link=" + device_end).start();
		try {
			// Both links exist only after socat has created the ptys, so the test waits for both
			// paths before opening them.
			TestWindow.waitFor(() -> Files.exists(device_end) && Files.exists(Path.of(port)), "the socat pair");
			FileOutputStream out = new FileOutputStream(device_end.toFile());
			TestDevice d = new TestDevice(new FileInputStream(device_end.toFile()), out, out);
			JButton open = TestWindow.call(() -> TestWindow.find(JButton.class, b -> "Open".equals(b.getText())));
			TestWindow.edt(() -> {
				window.comboBox.addItem(port);
				window.comboBox.setSelectedItem(port);
			});
			TestWindow.click(open);
			assertEquals("@get ID", d.next());
			d.send("CI900-0301:hello");
			TestWindow.waitFor(() -> Controller.list_model_clients.contains("CI900-0301"), "the serial device");
			ControllerClient client = TestWindow.client("CI900-0301");
			assertEquals("CI900-0301-" + port + "-Thread", client.clientID);

			d.send("CI900-0301,data,12/12/2026,08:00:00,5.5,MON,410,20.9,24.5,55.0,101.3,500,ON,OFF,OPEN");
			TestWindow.waitFor(() -> client.board.c2h4_sensor.measurement == 5.5f, "the serial data row");

			TestWindow.select("CI900-0301");
			TestWindow.click(TestWindow.call(() -> TestWindow.find(JButton.class, b -> "Enter".equals(b.getText()))));
			assertEquals("@setKey,enter,", d.expect("setKey"));

			// Open on the same port must log that the client exists and leave exactly one client
			// with that port as its connection_mode.
			TestWindow.click(open);
			assertTrue(Controller.textArea.getText().contains(client.clientID + " client already exists!"));
			assertEquals(1, Controller.server0.client_list.stream().filter(c -> c != null && port.equals(c.connection_mode)).count());
			d.close();
		} finally {
			socat.destroy();
		}
	}

	@Test
	public void aPortThatCannotOpenIsReportedAndLeavesNoClient() throws Exception {
		Controller window = TestWindow.open();
		TestWindow.edt(() -> {
			window.comboBox.addItem("/nonexistent/ttyUSB9");
			window.comboBox.setSelectedItem("/nonexistent/ttyUSB9");
		});
		TestWindow.click(TestWindow.call(() -> TestWindow.find(JButton.class, b -> "Open".equals(b.getText()))));
		assertTrue(Controller.textArea.getText().contains("can not open /nonexistent/ttyUSB9"));
		assertTrue(Controller.server0.client_list.stream().noneMatch(c -> c != null && "/nonexistent/ttyUSB9".equals(c.connection_mode)));
	}
}
