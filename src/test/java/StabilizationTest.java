/*
 * Exercises the Stabilization start and stop button against fake 900 devices, both in host mode
 * and with a stabilizer device. In the first test the device's answer hook toggles local valve
 * flags on each chIN, chOUT or Loop key, and its stream builds every row from those flags, so it
 * acts like a board whose valves switch on each key. The tests check the key order, the offset and
 * gain stored in the client's Stabilization, gain.csv, the Gain chart and the end dialogs.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.jfree.data.xy.XYSeriesCollection;
import org.junit.jupiter.api.Test;

public class StabilizationTest {

	/**
	 * Waits until no client id contains 900, so a device left from an earlier test cannot join a
	 * run or change the No F-900 device! check.
	 */
	static void noCi900Connected() {
		TestWindow.waitFor(() -> Controller.server0.client_list.stream()
				.noneMatch(c -> c != null && c.clientID != null && c.clientID.contains("900")), "no 900 device");
	}

	@Test
	public void hostStabilizationClosesTheValvesMeasuresOffsetAndGainAndStops() throws Exception {
		Controller window = TestWindow.open();
		noCi900Connected();
		try (TestDevice d = TestWindow.device("CI900-0601")) {
			// The flags start true, matching chambers ON and Loop OPEN; each matching key inverts
			// one flag.
			boolean[] open = { true, true, true };
			String[] keys = { "chIN", "chOUT", "Loop" };
			d.answer = line -> {
				for (int i = 0; i < 3; i++)
					if (line.equals("@setKey," + keys[i] + ","))
						open[i] = !open[i];
				return null;
			};
			// The field after the flow reads 1030000 while Loop is open and 1000000 while it is
			// closed. The valve fields follow the flags.
			d.stream(() -> "CI900-0601,data,12/12/2026,08:00:00,1.0,MON,410,20.9,24.5,55.0,101.3,500,0,"
					+ (open[2] ? 1030000 : 1000000) + ",0,0,0,0,0,0,0,0," + (open[0] ? "ON" : "OFF") + ","
					+ (open[1] ? "ON" : "OFF") + "," + (open[2] ? "OPEN" : "CLOSED"));
			TestWindow.edt(() -> Controller.spinner_15.setValue(0));
			TestWindow.dialogs.clear();
			TestWindow.click(Controller.btnNewButton_13);
			assertEquals("Stop", Controller.btnNewButton_13.getText());
			Stabilization stab = Controller.selectingStabilizer;
			Stabilization device = TestWindow.client("CI900-0601").stabilization;
			// The intervals are set after the start click, on the objects the run is using.
			TestWindow.sleep(500);
			stab.offset_interval = 7000;
			device.gas_interval = 7000;

			// Loop, chIN and chOUT close all three flags. The offset then equals the closed-loop
			// value 1000000, Loop is pressed again, and a gain of 15 must reach gain.csv and the
			// Gain chart.
			assertEquals("@setKey,Loop,", d.next());
			assertEquals("@setKey,chIN,", d.next());
			assertEquals("@setKey,chOUT,", d.next());
			TestWindow.waitFor(() -> device.state == 1 && device.C2H4offset != 0, "the offset");
			assertEquals(1000000f, device.C2H4offset);
			assertEquals("@setKey,Loop,", d.next());
			TestWindow.waitFor(() -> device.C2H4gain != 0, "the gain");
			assertEquals(15f, device.C2H4gain);
			File gain_csv = new File(window.DefaultFolder + "\\gain.csv");
			TestWindow.waitFor(() -> new String(MonitorTest.readAll(gain_csv)).contains(",CI900-0601,15.0,1000000.0,2000"), "gain.csv");
			XYSeriesCollection gains = (XYSeriesCollection) Controller.stab_charts.getChart().getXYPlot().getDataset();
			TestWindow.waitFor(() -> gains.getSeriesIndex("CI900-0601") >= 0 && gains.getSeries("CI900-0601").getItemCount() > 0, "the Gain chart");
			assertEquals(15.0, gains.getSeries("CI900-0601").getY(0).doubleValue());

			// The second click ends the run with the COMPLETED dialog and an enabled Start button,
			// and the valves must end closed.
			TestWindow.click(Controller.btnNewButton_13);
			TestWindow.waitFor(() -> TestWindow.dialogs.contains("STABILIZATION COMPLETED!"), "the end of the run");
			assertEquals("Start", Controller.btnNewButton_13.getText());
			assertTrue(Controller.btnNewButton_13.isEnabled());
			TestWindow.waitFor(() -> !open[0] && !open[1] && !open[2], "closed valves");
			assertTrue(Files.exists(gain_csv.toPath()));
		}
		// Once the device has left, Start shows only the No F-900 device! dialog and stays Start.
		TestWindow.dialogs.clear();
		noCi900Connected();
		TestWindow.click(Controller.btnNewButton_13);
		assertEquals(java.util.List.of("No F-900 device!"), TestWindow.dialogs);
		assertEquals("Start", Controller.btnNewButton_13.getText());
	}

	@Test
	public void aGainFileThatCannotOpenLeavesTheGainsCharted() throws Exception {
		Controller window = TestWindow.open();
		noCi900Connected();
		String folder = window.DefaultFolder;
		// DefaultFolder points below a missing directory and gain_writer is cleared, so starting
		// logs a write error. A gain set directly must still be charted from the next row. The
		// folder is restored in finally.
		window.DefaultFolder = new File("target/missing").getAbsolutePath() + "/folder";
		Controller.gain_writer = null;
		try (TestDevice d = TestWindow.device("CI900-0621")) {
			TestWindow.dialogs.clear();
			TestWindow.click(Controller.btnNewButton_13);
			assertTrue(Controller.textArea.getText().contains("Error: cannot write " + window.DefaultFolder));
			TestWindow.sleep(500);
			TestWindow.client("CI900-0621").stabilization.C2H4gain = 15;
			d.send("CI900-0621,data,12/12/2026,08:00:00,1.0,MON,410,20.9,24.5,55.0,101.3,500,0,1000000,0,0,0,0,0,0,0,0,OFF,OFF,CLOSED");
			XYSeriesCollection gains = (XYSeriesCollection) Controller.stab_charts.getChart().getXYPlot().getDataset();
			TestWindow.waitFor(() -> gains.getSeriesIndex("CI900-0621") >= 0 && gains.getSeries("CI900-0621").getItemCount() > 0, "the Gain chart");
			TestWindow.click(Controller.btnNewButton_13);
			TestWindow.waitFor(() -> TestWindow.dialogs.contains("STABILIZATION COMPLETED!"), "the end of the run");
		} finally {
			window.DefaultFolder = folder;
		}
	}

	@Test
	public void aStabilizerRunEndsAtStopWithClosedValvesAndStartsAgain() throws Exception {
		TestWindow.open();
		noCi900Connected();
		// With isNoStabHost false the run shows the Connect Stabilizer prompt. The flag is static,
		// so finally restores it for other tests.
		Controller.isNoStabHost = false;
		try (TestDevice stabilizer = TestWindow.device("STAB-0611"); TestDevice d = TestWindow.device("CI900-0612")) {
			d.send("CI900-0612,data,12/12/2026,08:00:00,1.0,MON,410,20.9,24.5,55.0,101.3,500,ON,ON,OPEN");
			TestWindow.waitFor(() -> "OPEN".equals(TestWindow.client("CI900-0612").board.Loop), "the row");
			for (int run = 0; run < 2; run++) {
				TestWindow.dialogs.clear();
				TestWindow.click(Controller.btnNewButton_13);
				TestWindow.waitFor(() -> TestWindow.dialogs.contains("Connect Stabilizer output to Device inputs\n"), "the run");
				TestWindow.click(Controller.btnNewButton_13);
				TestWindow.waitFor(() -> TestWindow.dialogs.contains("STABILIZATION COMPLETED!"), "the end of the run");
				assertEquals("Start", Controller.btnNewButton_13.getText());
				assertTrue(Controller.btnNewButton_13.isEnabled());
				// Each of the two runs sends Loop, chIN and chOUT once, so the second run starts
				// again from the same steps.
				assertEquals(List.of("@setKey,Loop,", "@setKey,chIN,", "@setKey,chOUT,"), d.collect(300));
			}
		} finally {
			Controller.isNoStabHost = true;
		}
	}
}
