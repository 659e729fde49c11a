/*
 * Drives Calibration end to end through the window, with a simulated calibrator line and analyzer
 * devices. The helpers build the data rows analyzers send for each gas, run a verification with a
 * shortened gas duration, and step a calibration one stage at a time through
 * check_calibration_status, much as run() does. The tests check three things: the input commands
 * the line receives, the commands each analyzer receives, and the verdicts in the table and report
 * file. They also cover cancelling a run, a low-pressure stop, and the case of no calibrator at
 * all.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.table.TableModel;

import org.junit.jupiter.api.Test;

/** Automatic calibration and verification on the Calibration tab, with a calibrator and its gas line. */
public class CalibrationTest {

	/**
	 * While gas flows, C2H4 reads 1.0 ppm on C2H4_1000ppb, 10 on C2H4_10ppm and 0.02 otherwise.
	 * CO2 reads 1100 on CO2_1000ppm, outside its 950 to 1050 band, then 50000 on CO2_5pct and 410
	 * on AMB. O2 reads 20.9 only on AMB.
	 */
	static String ci900Row(String id, String gas) {
		double c2h4 = gas.equals("C2H4_1000ppb") ? 1.0 : gas.equals("C2H4_10ppm") ? 10 : 0.02;
		double co2 = gas.equals("CO2_1000ppm") ? 1100 : gas.equals("CO2_5pct") ? 50000 : gas.equals("AMB") ? 410 : 0;
		return id + ",data,12/12/2026,08:00:00," + c2h4 + ",MON," + co2 + "," + (gas.equals("AMB") ? 20.9 : 0)
				+ ",23.0,45.0,101.3,500,OFF,OFF,OPEN";
	}

	/**
	 * Only C2H4_10ppm carries the given C2H4 value. Analyzers given 10.0 and 12.0 therefore split
	 * into a pass and a fail against 9.8, whose band ends at 10.78.
	 */
	static String f950Row(String id, String gas, double c2h4) {
		return id + ",data,12/12/2026,08:00:00,MON," + (gas.equals("C2H4_10ppm") ? c2h4 : 0.02) + ",20.9,0.04,45.0,23.0,300";
	}

	/**
	 * Waits until no client whose ID contains CALI is connected, so a calibrator left over from an
	 * earlier test is not picked up.
	 */
	static void noCalibrator() {
		TestWindow.waitFor(() -> Controller.server0.client_list.stream()
				.noneMatch(c -> c != null && c.clientID != null && c.clientID.contains("CALI")), "no calibrator");
	}

	/**
	 * The report lives beside SaveFile, keeping everything up to the last backslash. A SaveFile
	 * with no backslash gives index -1 + 1 = 0, which leaves the bare name in the working
	 * directory.
	 */
	static File report(String name) {
		return new File(Controller.SaveFile.substring(0, Controller.SaveFile.lastIndexOf("\\") + 1) + name);
	}

	static List<String> row(int i) throws Exception {
		TableModel model = TestWindow.window.verification_table.getModel();
		List<String> row = new ArrayList<String>();
		for (int j = 0; j < model.getColumnCount(); j++)
			row.add(String.valueOf(model.getValueAt(i, j)));
		return row;
	}

	/**
	 * Starts a verification with a gas duration of 1 minute, and shortens it to 4 s on the running
	 * object once the first gas is on.
	 */
	static void verify(TestGasLine line, javax.swing.JButton start) throws Exception {
		TestWindow.edt(() -> Controller.spinner_gas_duration.setValue(1));
		// commands() drains whatever the line has recorded so far, so later assertions see only
		// this run's commands.
		line.commands();
		TestWindow.dialogs.clear();
		TestWindow.click(start);
		// The first input command shows that the run has begun. set_duration is then cut to 4000
		// ms on the running object so the run ends within the 120 wait.
		line.calibrator.expect("@set input");
		TestWindow.client(line.id).calibration.set_duration = 4000;
		TestWindow.waitFor(() -> TestWindow.dialogs.contains("VERIFICATION COMPLETED!"), "the verification", 120);
	}

	@Test
	public void f900VerificationFollowsEachGasGradesAndReportsAndCancelWritesNoReport() throws Exception {
		TestWindow.open();
		noCalibrator();
		StabilizationTest.noCi900Connected();
		try (TestGasLine line = new TestGasLine("CALI-0701")) {
			line.analyzer("CI900-0702", gas -> ci900Row("CI900-0702", gas));
			// Only C2H4 1000 ppb, CO2 1000 ppm and O2 are chosen. The expected row therefore has
			// verdicts in columns 1, 4 and 5 and N/A in the others.
			TestWindow.edt(() -> {
				for (javax.swing.JCheckBox box : List.of(Controller.Vc2h4ppbcb, Controller.Vco2ppmcb, Controller.Vo2cb))
					box.setSelected(true);
				for (javax.swing.JCheckBox box : List.of(Controller.Vc2h4ppmcb, Controller.Vco2pctcb, Controller.VRH, Controller.VResetZerocb))
					box.setSelected(false);
				Controller.spinner_vo2.setValue(20.9f);
			});
			File report = report("Gases_Verification_Report_900.txt");
			// Deleting the report first ensures the text read below comes from this run.
			report.delete();
			verify(line, Controller.btnNewButton_12);
			// The list begins after the C2H4_1000ppb input that verify() waited for, and the run
			// ends by switching auto_cal off.
			assertEquals(List.of("@set input CO2_1000ppm", "@set input AMB", "@set input AMB", "@set auto_cal off"), line.commands());
			assertEquals(List.of("0702", "Pass", "N/A", "N/A", "Fail", "Pass", "N/A"), row(0));
			String text = new String(MonitorTest.readAll(report));
			assertTrue(text.contains("Calibrator: CALI-0701"), text);
			// CO2 fails because the analyzer reads 1100 against 1000 ppm. C2H4 passes at 1.0 ppm,
			// which the report prints as 1000.0 in ppb.
			assertTrue(text.matches("(?s).*CO2 +1000ppm +1100\\.0 +Fail.*"), text);
			assertTrue(text.matches("(?s).*C2H4 +1000ppb +1000\\.0 +Pass.*"), text);

			// The second click starts a new run and the third click cancels it once its first
			// input is out. The report must keep the size it had, and the button must read Start
			// again.
			long size = report.length();
			TestWindow.click(Controller.btnNewButton_12);
			line.calibrator.expect("@set input C2H4_1000ppb");
			TestWindow.click(Controller.btnNewButton_12);
			Calibration calibration = TestWindow.client("CALI-0701").calibration;
			TestWindow.waitFor(() -> calibration.calibrateeList.isEmpty(), "the cancelled run to end", 30);
			assertEquals(size, report.length());
			assertEquals("Start", Controller.btnNewButton_12.getText());
		}
	}

	@Test
	public void f950VerificationSendsEachInputOnceAndGradesEachDevice() throws Exception {
		TestWindow.open();
		noCalibrator();
		try (TestGasLine line = new TestGasLine("CALI-0711")) {
			line.analyzer("F950-0712", gas -> f950Row("F950-0712", gas, 10.0));
			line.analyzer("F950-0713", gas -> f950Row("F950-0713", gas, 12.0));
			TestWindow.edt(() -> {
				Controller.cbver950_c2h4.setSelected(true);
				Controller.cbver950_co2.setSelected(false);
				Controller.cbver950_o2.setSelected(false);
				Controller.cbver950_rh.setSelected(false);
				Controller.spver950_c2h4.setValue(9.8f);
			});
			String saved = Controller.SaveFile;
			// SaveFile points into a folder that does not exist, so writing each device's report
			// fails. The finally block restores SaveFile even if verify throws.
			Controller.SaveFile = new File("target/missing").getAbsolutePath() + "/folder\\data.csv";
			try {
				verify(line, Controller.bt_950ver);
			} finally {
				Controller.SaveFile = saved;
			}
			String console = Controller.textArea.getText();
			// From the first write error on, the console must still name F950-0713, so the failure
			// is reported for the second device too.
			assertTrue(console.substring(console.indexOf("Error: cannot write ")).contains("F950-0713"), console);

			File report = report("Gases_Verification_Report_950.txt");
			report.delete();
			verify(line, Controller.bt_950ver);
			// With two devices, each input still goes out once: C2H4_10ppm, which verify() waited
			// for, then AMB, then auto_cal off.
			assertEquals(List.of("@set input AMB", "@set auto_cal off"), line.commands());
			// 0712 reads 10.0, inside 8.82 to 10.78, and passes; 0713 reads 12.0 and fails in
			// column 2.
			assertEquals(List.of("0712", "N/A", "Pass", "N/A", "N/A", "N/A", "N/A"), row(0));
			assertEquals(List.of("0713", "N/A", "Fail", "N/A", "N/A", "N/A", "N/A"), row(1));
			String text = new String(MonitorTest.readAll(report));
			assertTrue(text.contains("F950-0712") && text.contains("F950-0713"), text);
		}
	}

	static int state(Calibration c) throws Exception {
		return TestWindow.<Integer>field(c, "current_state");
	}

	/** Calls a step every poll until it is done, as run() does, with the step's sensor name. */
	static void drive(Calibration c, String sensor, Runnable step) throws Exception {
		// Each step restarts at state 0 and is polled every 100 ms. check_calibration_status gates
		// each call, and the loop ends once the step reaches state 3.
		TestWindow.set(c, "current_state", 0);
		while (state(c) < 3) {
			if (c.check_calibration_status(sensor))
				step.run();
			TestWindow.sleep(100);
		}
	}

	/** The line's calibration with the device as its one calibratee, switched on as Start does. */
	static Calibration calibrating(TestGasLine line, String deviceID, boolean is_900) {
		// The device is added by hand, and auto calibration is switched on directly, so no Start
		// button is clicked.
		Calibration c = TestWindow.client(line.id).calibration;
		c.calibrateeList.add(TestWindow.client(deviceID));
		c.is_900 = is_900;
		c.isAutoCalibrationOn = true;
		return c;
	}

	static void span(TestGasLine line, TestDevice d, Calibration c, String gas, String... expected) throws Exception {
		// A _lores variant shares the gas index of its base name, so CO2_2000ppm_lores uses the
		// index of CO2_2000ppm.
		int index = TestGasLine.GASES.indexOf(gas.replace("_lores", ""));
		drive(c, gas, () -> c.calibrate_gases(index, 300, gas));
		// Each span step must send exactly one input command, naming the gas, to the line.
		assertEquals(List.of("@set input " + gas), line.commands());
		assertEquals(List.of(expected), d.collect(0));
	}

	@Test
	public void f900CalibrationStepsSendZeroRhAndSpansAndAPressureErrorResetsTheStep() throws Exception {
		TestWindow.open();
		noCalibrator();
		try (TestGasLine line = new TestGasLine("CALI-0721")) {
			TestDevice d = line.analyzer("CI900-0722", gas -> ci900Row("CI900-0722", gas));
			Calibration c = calibrating(line, "CI900-0722", true);
			TestWindow.edt(() -> {
				for (javax.swing.JCheckBox box : List.of(Controller.checkBox_calc2h4ppb, Controller.checkBox_calc2h4ppm, Controller.checkBox_calco2ppm,
						Controller.checkBox_calco2pct, Controller.checkBox_calo2, Controller.checkBox_rh))
					box.setSelected(true);
			});
			line.commands();

			// error = 1 makes the calibrator's next row report a pressure fault.
			// check_calibration_status then refuses the step, resets it to state 0, and shows the
			// low-pressure dialog for N2.
			line.error = 1;
			line.calibrator.send(line.row());
			TestWindow.waitFor(() -> c.error_state == 1, "the pressure error");
			TestWindow.set(c, "current_state", 1);
			assertFalse(c.check_calibration_status("N2 "));
			assertEquals(0, state(c));
			assertTrue(TestWindow.dialogs.contains("Low Pressure on N2 !\nAdjust Pressure then click OK to proceed."));
			line.error = 0;
			line.calibrator.send(line.row());
			TestWindow.waitFor(() -> c.error_state == 0, "the pressure to recover");

			// With every 900 box chosen, zeroing covers both CO2 ranges and O2. It passes humidity
			// 45.0 and temperature 23.0 as references, zeroes both humidity sensors, and ends with
			// the low-range C2H4.
			drive(c, "N2 ", () -> c.set_zero_all(300));
			assertEquals(List.of("@set input N2"), line.commands());
			assertEquals(List.of("@set co2_lores zero_auto", "@set co2_hires zero_auto", "@set o2g2 zero_auto", "@set humid ext_rh $45.0$",
					"@set humid ext_t $23.0$", "@set humid in zero_auto ", "@set humid out zero_auto ", "@set zero_auto c2h4_lores"), d.collect(0));
			drive(c, "RH ", () -> c.RH_calibration(300));
			assertEquals(List.of("@set input RH"), line.commands());
			assertEquals(List.of("@set humid ext_rh $45.0$", "@set humid ext_t $23.0$", "@set humid in span_auto ", "@set humid out span_auto"), d.collect(0));
			// C2H4 spans are preceded by a setKey for their range. The values sent differ from the
			// gas names: 1523 for 1500 ppb and 19.7 for 20 ppm.
			span(line, d, c, "C2H4_1500ppb", "@setKey,hires,", "@set span_auto c2h4_hires $1523$");
			span(line, d, c, "C2H4_20ppm", "@setKey,lores,", "@set span_auto c2h4_lores $19.7$");
			span(line, d, c, "CO2_2000ppm", "@set span_auto co2_hires $2000$");
			span(line, d, c, "CO2_16pct", "@set span_auto co2_lores $16$");
			span(line, d, c, "O2_50pct", "@set span_auto o2g2 $50.0$");
			span(line, d, c, "CO2_5pct", "@set span_auto co2_lores $5.0$");
			// 2000 ppm is sent to the low range as 0.20, its value in percent.
			span(line, d, c, "CO2_2000ppm_lores", "@set span_auto co2_lores $0.20$");
			c.isAutoCalibrationOn = false;
			c.calibrateeList.clear();
		}
	}

	@Test
	public void f950CalibrationStepsFollowTheChosenSensorsAndPreset() throws Exception {
		TestWindow.open();
		noCalibrator();
		try (TestGasLine line = new TestGasLine("CALI-0731")) {
			TestDevice d = line.analyzer("F950-0732", gas -> f950Row("F950-0732", gas, 10.0));
			Calibration c = calibrating(line, "F950-0732", false);
			// The 920 preset with only CO2 and O2 chosen zeroes just those two sensors, with no
			// C2H4 or humidity commands.
			TestWindow.click(Controller.rdbtn_9x_920);
			TestWindow.edt(() -> {
				Controller.cbcal950_co2.setSelected(true);
				Controller.cbcal950_o2.setSelected(true);
			});
			line.commands();
			drive(c, "N2 ", () -> c.set_zero_all(300));
			assertEquals(List.of("@set input N2"), line.commands());
			assertEquals(List.of("@set co2 zero_auto", "@set o2g2 zero_auto"), d.collect(0));
			span(line, d, c, "CO2_3pct", "@set span_auto co2 $95.0$");
			span(line, d, c, "O2_50pct", "@set span_auto o2g2 $50$");

			// The legacy 950 preset also zeroes C2H4 and sends the humidity references, then a
			// single humidity zero instead of separate in and out commands.
			TestWindow.click(Controller.rdbtn_9x_950legacy);
			drive(c, "N2 ", () -> c.set_zero_all(300));
			line.commands();
			assertEquals(List.of("@set c2h4 zero_auto", "@set co2 zero_auto", "@set o2g2 zero_auto", "@set humid ext_rh $45.0$",
					"@set humid ext_t $23.0$", "@set humid zero_auto "), d.collect(0));
			drive(c, "RH ", () -> c.RH_calibration(300));
			assertEquals(List.of("@set input RH"), line.commands());
			assertEquals(List.of("@set humid ext_rh $45.0$", "@set humid ext_t $23.0$", "@set humid in span_auto "), d.collect(0));
			span(line, d, c, "C2H4_20ppm", "@set span_auto c2h4 $19.7$");
			span(line, d, c, "CO2_16pct", "@set span_auto co2 $16$");
			span(line, d, c, "CO2_5pct", "@set span_auto co2 $5.0$");
			// On the single co2 sensor, CO2_2000ppm is sent in percent, as 0.20.
			span(line, d, c, "CO2_2000ppm", "@set span_auto co2 $0.20$");
			c.isAutoCalibrationOn = false;
			c.calibrateeList.clear();
		}
	}

	@Test
	public void calibrationStartWithoutACalibratorSaysSo() throws Exception {
		TestWindow.open();
		noCalibrator();
		TestWindow.dialogs.clear();
		TestWindow.click(Controller.btnStart);
		TestWindow.click(Controller.bt_950cal);
		assertEquals(List.of("No Calibrator device!", "No Calibrator device!"), TestWindow.dialogs);
		assertEquals("Start", Controller.btnStart.getText());
		assertEquals("Start", Controller.bt_950cal.getText());
	}
}
