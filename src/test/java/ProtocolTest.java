/*
 * Sends raw device lines over a TestDevice socket and checks what the Controller stores in each
 * client's Board or Calibration and what it appends to SaveFile. timesLogged proves a row was
 * written once, or not at all when it is rejected. framed wraps a payload in @...? framing with an
 * XOR checksum, so checked lines can be sent and flipped one bit to make a bad one.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

/** The rows that the program parses, as shared/protocol.md lists them. */
public class ProtocolTest {

	/**
	 * Rereads the whole log each time and restarts the search one character past each match. Rows
	 * from earlier tests count too, so every row must be unique to give the expected number.
	 */
	static int timesLogged(String row) throws Exception {
		String csv = new String(Files.readAllBytes(Paths.get(Controller.SaveFile)));
		int n = 0;
		for (int i = csv.indexOf(row); i >= 0; i = csv.indexOf(row, i + 1))
			n++;
		return n;
	}

	/**
	 * XORs the low byte of every character and appends the result after ?. A result of 0 or 0x0a
	 * becomes *, so the checksum character is never NUL or a line feed. For example, payload AB
	 * gives 0x41^0x42 = 0x03.
	 */
	static String framed(String payload) {
		byte chk = 0;
		for (char c : payload.toCharArray())
			chk ^= (byte) c;
		char c = (chk == 0x0a || chk == 0) ? '*' : (char) chk;
		return "@" + payload + "?" + c;
	}

	@Test
	public void ci900RowsOf15And25FieldsSetTheBoardAndAreLoggedOnce() throws Exception {
		try (TestDevice d = TestWindow.device("CI900-0201")) {
			Board board = TestWindow.client("CI900-0201").board;
			// In a 15-field row the reading fields are followed by mode, CO2, O2, temperature, RH,
			// pressure, flow and the valve states.
			String row15 = "CI900-0201,data,12/12/2026,08:00:00,1.25,MON,410,20.9,24.5,55.0,101.3,500,ON,OFF,OPEN";
			d.send(row15);
			TestWindow.waitFor(() -> "OPEN".equals(board.Loop), "the 15-field row");
			assertEquals(410f, board.co2_sensor.measurement);
			assertEquals(20.9f, board.o2_sensor.measurement);
			assertEquals(24.5f, board.temperature_sensor.measurement);
			assertEquals(55.0f, board.rh_sensor.measurement);
			assertEquals(101.3f, board.pressure_sensor.measurement);
			assertEquals(500f, board.flow_sensor.measurement);
			assertEquals("MON", board.MonitorMode);
			assertEquals("ON", board.ChamberIN);
			assertEquals("OFF", board.ChamberOUT);
			assertEquals("OPEN", board.Loop);
			assertTrue(board.is_active);
			assertEquals(1, timesLogged(row15));

			String row25 = "CI900-0201,data,12/12/2026,08:00:02,2.5,MON,420,20.8,25.0,56.0,101.0,510,9,123456,0,0,0,0,0,0,0,0,OFF,ON,CLOSED";
			d.send(row25);
			TestWindow.waitFor(() -> "CLOSED".equals(board.Loop), "the 25-field row");
			assertEquals("OFF", board.ChamberIN);
			assertEquals("ON", board.ChamberOUT);
			assertEquals("CLOSED", board.Loop);
			assertEquals(1, timesLogged(row25));

			// A row cut off after O2 is dropped: C2H4 keeps 2.5 from the previous row and nothing
			// is logged. The idle line on the same socket marks that the short row was handled.
			String shortRow = "CI900-0201,data,12/12/2026,08:00:04,7.5,MON,430,20.7";
			d.send(shortRow);
			d.send("CI900-0201,idle");
			TestWindow.waitFor(() -> !board.is_active, "the idle line");
			assertEquals(2.5f, board.c2h4_sensor.measurement);
			assertEquals(0, timesLogged(shortRow));
		}
	}

	@Test
	public void f9x0RowsKeepEarlierValuesForNAAndParamCsvSetsTheFlowUnit() throws Exception {
		try (TestDevice d = TestWindow.device("F950-0202")) {
			Board board = TestWindow.client("F950-0202").board;
			// F950 rows put the mode before the readings. In the second row N/A keeps the earlier
			// value while numbers update, and Loop itself becomes N/A.
			d.send("F950-0202,data,12/12/2026,08:00:00,MON,1.5,20.9,0.04,50.0,22.0,300");
			TestWindow.waitFor(() -> board.c2h4_sensor.measurement == 1.5f, "the first F950 row");
			d.send("F950-0202,data,12/12/2026,08:00:02,MON,N/A,20.5,0.05,N/A,N/A,310");
			TestWindow.waitFor(() -> board.flow_sensor.measurement == 310f, "the N/A row");
			assertEquals(1.5f, board.c2h4_sensor.measurement);
			assertEquals(50.0f, board.rh_sensor.measurement);
			assertEquals(22.0f, board.temperature_sensor.measurement);
			assertEquals(20.5f, board.o2_sensor.measurement);
			assertEquals(0.05f, board.co2_sensor.measurement);
			assertEquals("N/A", board.Loop);

			// The same Trigger row sent twice is logged once. The param_csv line after it serves
			// as a marker and sets flow_unit from its next-to-last value.
			String trigger = "F950-0202,data,12/12/2026,08:00:04,Trigger,1.6,20.5,0.05,50.0,22.0,310";
			d.send(trigger);
			d.send(trigger);
			d.send("F950-0202,param_csv,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0.125,0");
			TestWindow.waitFor(() -> board.flow_sensor.flow_unit == 0.125f, "param_csv");
			assertEquals(1, timesLogged(trigger));
		}
	}

	@Test
	public void calibratorRowsSetItsStates() throws Exception {
		try (TestDevice d = TestWindow.device("CALI-0203")) {
			Calibration calibration = TestWindow.client("CALI-0203").calibration;
			// After data come the input, output and RH states, then rh, temperature, flow and
			// error state.
			d.send("CALI-0203,data,3,1,1,45.5,23.1,500,2");
			TestWindow.waitFor(() -> calibration.error_state == 2, "the calibrator row");
			assertEquals(1, calibration.output_state);
			assertEquals(1, calibration.RH_state);
			assertEquals(45.5f, calibration.rh_sensor.measurement);
			assertEquals(23.1f, calibration.temperature_sensor.measurement);
			assertEquals(500f, calibration.flow_sensor.measurement);
			assertEquals(2, calibration.error_state);
			// The row with a decimal flow sets input_state to 4 but leaves error_state at 2
			// instead of its 0. The three-field row changes nothing, so input_state stays 4.
			d.send("CALI-0203,data,4,1,1,45.5,23.1,500.5,0");
			d.send("CALI-0203,data,5,1,1");
			TestWindow.waitFor(() -> calibration.input_state == 4, "the row with a decimal flow");
			TestWindow.sleep(300);
			assertEquals(2, calibration.error_state);
			assertEquals(4, calibration.input_state);
		}
	}

	@Test
	public void framedLinesPassOnlyWithTheirChecksum() throws Exception {
		try (TestDevice d = TestWindow.device("CI900-0204")) {
			ControllerClient client = TestWindow.client("CI900-0204");
			String good = "CI900-0204,data,12/12/2026,08:00:00,4.25,MON,410,20.9,24.5,55.0,101.3,500,ON,OFF,OPEN";
			// The changed copy is framed, then its checksum character has its low bit flipped, so
			// it must be dropped and 9.75 never logged. The good framed row follows, and its
			// unframed text becomes reponse_message.
			String bad = framed(good.replace("4.25", "9.75"));
			d.send(bad.substring(0, bad.length() - 1) + (char) (bad.charAt(bad.length() - 1) ^ 1));
			d.send(framed(good));
			TestWindow.waitFor(() -> client.board.c2h4_sensor.measurement == 4.25f, "the framed row");
			assertEquals(good, client.reponse_message);
			assertEquals(0, timesLogged("9.75"));
			// A lone @ and a line with a non-ASCII character must both yield no packet.
			assertNull(client.extractPacket("@"));
			assertFalse(client.extractPacket("caf\u00e9") != null);
		}
	}
}
