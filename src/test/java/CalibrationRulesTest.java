/*
 * Tests Calibration's helper rules directly, and its gas and humidity grading against a simulated
 * device. Private helpers are reached by reflection through call(). grade() sets the single sensor
 * reading that a gas step looks at, resets the report row and the step, polls verify_gases three
 * times, and returns the verdict from one report column. toleranceEdgesOfEachColumn probes each
 * column with readings just inside and just outside its pass band, for both board kinds selected
 * through is_900.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JSpinner;

import org.junit.jupiter.api.Test;

/** The rules that calibration and verification rest on. */
public class CalibrationRulesTest {

	/**
	 * getDeclaredMethod matches exact parameter types, so primitive parameters must be given as
	 * int.class, not Integer.class. setAccessible opens private methods, and anything the method
	 * throws arrives wrapped in InvocationTargetException.
	 */
	static Object call(Calibration c, String name, Class<?>[] types, Object... args) throws Exception {
		Method m = Calibration.class.getDeclaredMethod(name, types);
		m.setAccessible(true);
		return m.invoke(c, args);
	}

	@Test
	public void humidityTimeAndGasNameRules() throws Exception {
		Calibration c = new Calibration();
		// Equal last two arguments leave the humidity unchanged. Swapping a 20/30 pair moves 50 to
		// 27.6 or to 90.4. 80 with the pair that gave 90.4 would pass 100, so the result is
		// expected to be held at exactly 100.
		assertEquals(50f, c.calculate_rh2(50, 25, 25), 1e-4);
		assertEquals(27.6f, c.calculate_rh2(50, 20, 30), 0.1);
		assertEquals(90.4f, c.calculate_rh2(50, 30, 20), 0.2);
		assertEquals(100f, c.calculate_rh2(80, 30, 20));

		// The text is minutes and seconds with the hours dropped: 3725 s is 1 h 2 min 5 s, giving
		// 02:05. 600 s gives 10:00, and a negative count gives 00:00.
		assertEquals("02:05", c.splitToComponentTimes(3725));
		assertEquals("00:59", c.splitToComponentTimes(59));
		assertEquals("10:00", c.splitToComponentTimes(600));
		assertEquals("00:00", c.splitToComponentTimes(-5));

		Class<?>[] s = { String.class };
		// An unknown gas name falls back to index 0, the same index as AMB.
		assertEquals(0, call(c, "getGasIndex", s, "AMB"));
		assertEquals(6, call(c, "getGasIndex", s, "CO2_2000ppm"));
		assertEquals(9, call(c, "getGasIndex", s, "C2H4_10ppm"));
		assertEquals(0, call(c, "getGasIndex", s, "NO_SUCH_GAS"));
	}

	@Test
	public void theCircularBufferAveragesTheNewestSamplesAndEmpties() throws Exception {
		Calibration c = new Calibration();
		// The test expects circularBuffer_init to make one buffer per entry of calibrateeList, so
		// a single null entry yields the one buffer read at index 0.
		c.calibrateeList.add(null);
		call(c, "circularBuffer_init", new Class<?>[] { int.class }, 8);
		LinkedList<Float> buf = TestWindow.<List<LinkedList<Float>>>field(c, "circularBuffers").get(0);
		// Adding 1 to 10 into a buffer sized 8 keeps only 3 to 10. Their sum is 52, so the average
		// is 6.5.
		for (int i = 1; i <= 10; i++)
			call(c, "circularBuffer_add", new Class<?>[] { LinkedList.class, Float.class }, buf, (float) i);
		Class<?>[] b = { LinkedList.class };
		assertEquals(6.5f, call(c, "circularBuffer_get_average", b, buf));
		// A second read gives NaN, which shows that taking the average also empties the buffer.
		assertTrue(Float.isNaN((Float) call(c, "circularBuffer_get_average", b, buf)));
	}

	/** One gas step graded for one reading, the way run() steps verify_gases. */
	static String grade(Calibration c, ControllerClient device, boolean is_900, String gas, int column, float reading) throws Exception {
		c.is_900 = is_900;
		// Only one sensor is set. Names containing C2H4 are checked first, then CO2, and every
		// other name, AMB included, sets O2.
		if (gas.contains("C2H4"))
			device.board.c2h4_sensor.measurement = reading;
		else if (gas.contains("CO2"))
			device.board.co2_sensor.measurement = reading;
		else
			device.board.o2_sensor.measurement = reading;
		// Fresh buffers keep readings from an earlier grade out of this step's average.
		call(c, "circularBuffer_init", new Class<?>[] { int.class }, 8);
		newStep(c);
		for (int i = 0; i < 3; i++) {
			// The verdict is read only after three polls from state 0, with a pause between each
			// poll.
			c.verify_gases(TestGasLine.GASES.indexOf(gas), 0, gas);
			TestWindow.sleep(2);
		}
		// Column 0 of a row is the device; from the calls below, columns 1 to 6 hold C2H4 ppb,
		// C2H4 ppm, CO2 %, CO2 ppm, O2 on AMB, and RH.
		return TestWindow.<String[][]>field(c, "verification_reports")[0][column];
	}

	/** A fresh report row for the one device, and the step at its start. */
	static void newStep(Calibration c) throws Exception {
		// Seven columns, as in the verification table: the device plus six verdicts.
		TestWindow.set(c, "verification_reports", new String[1][7]);
		TestWindow.set(c, "verification_reports_details", new String[] { "" });
		TestWindow.set(c, "current_state", 0);
	}

	static void edges(Calibration c, ControllerClient d, boolean is_900, String gas, int column, float... pass_fail) throws Exception {
		// Readings alternate pass, fail, pass, fail: the first pair straddles the lower limit and
		// the second pair the upper limit.
		for (int i = 0; i < pass_fail.length; i++)
			assertEquals(i % 2 == 0 ? "Pass" : "Fail", grade(c, d, is_900, gas, column, pass_fail[i]), gas + " " + pass_fail[i]);
	}

	static void set(JSpinner spinner, Object value) throws Exception {
		// Setting the spinner on the Swing thread lets its listeners run as they would during a
		// real edit.
		TestWindow.edt(() -> spinner.setValue(value));
	}

	@Test
	public void toleranceEdgesOfEachColumn() throws Exception {
		TestWindow.open();
		CalibrationTest.noCalibrator();
		try (TestGasLine line = new TestGasLine("CALI-0801"); TestDevice device = TestWindow.device("F950-0802")) {
			float[] humidity = { 0 };
			// The device answers key commands, internal humidity queries with the current
			// humidity[0], and temperature queries with 23.0; every other line gets null.
			device.answer = l -> l.startsWith("@setKey") ? "key OK" : l.contains("humid internal") ? "humid_int," + humidity[0]
					: l.contains("temperature internal") ? "temperature_int,23.0" : null;
			Calibration c = TestWindow.client("CALI-0801").calibration;
			ControllerClient d = TestWindow.client("F950-0802");
			device.send(CalibrationTest.f950Row("F950-0802", "AMB", 0));
			// Grading waits until the data row sent above has been parsed far enough to set
			// board.Loop.
			TestWindow.waitFor(() -> d.board.Loop != null, "the valve states");
			c.calibrateeList.add(d);
			set(Controller.spinner_vc2h4ppb, 1052);
			set(Controller.spinner_vc2h4ppm, 9.8f);
			set(Controller.spver950_c2h4, 9.8f);
			set(Controller.spinner_vco2ppm, 1000);
			set(Controller.spinner_vco2pct, 5.0f);
			set(Controller.spver950_co2, 5);
			set(Controller.spinner_vo2, 20.9f);
			set(Controller.spver950_o2, 20.9f);
			// With the spinners above, the edges give bands of 8.82 to 10.78 around 9.8 ppm, which
			// is ten percent each way. They give 950 to 1050 around 1000 ppm CO2, and 19.855 to
			// 21.945 around 20.9 % O2, which is five percent each way.
			edges(c, d, true, "C2H4_1000ppb", 1, 0.954f, 0.953f, 1.150f, 1.151f);
			edges(c, d, true, "C2H4_10ppm", 2, 8.82f, 8.80f, 10.78f, 10.80f);
			edges(c, d, false, "C2H4_10ppm", 2, 8.82f, 8.80f, 10.78f, 10.80f);
			edges(c, d, true, "CO2_1000ppm", 4, 951f, 949f, 1049f, 1051f);
			// The 900 board reports CO2 in ppm, so 5 % is graded as 50000 ppm with a band of 47500
			// to 52500. The 950 board reads the same gas as 4.75 to 5.25 %.
			edges(c, d, true, "CO2_5pct", 3, 47600f, 47400f, 52400f, 52600f);
			edges(c, d, false, "CO2_5pct", 3, 4.76f, 4.74f, 5.24f, 5.26f);
			edges(c, d, true, "AMB", 5, 19.86f, 19.85f, 21.94f, 21.95f);
			edges(c, d, false, "AMB", 5, 19.86f, 19.85f, 21.94f, 21.95f);
			// A reading far outside the band also fails, not only one just past an edge.
			assertEquals("Fail", grade(c, d, false, "C2H4_10ppm", 2, 0.4f));
			// RH readings alternate pass and fail around limits of 41 and 49, that is 45 plus or
			// minus 4.
			float[] rh_pass_fail = { 49.0f, 49.2f, 41.0f, 40.8f };
			for (int i = 0; i < rh_pass_fail.length; i++) {
				humidity[0] = rh_pass_fail[i];
				newStep(c);
				for (int step = 0; step < 3; step++) {
					c.verify_RH(0);
					TestWindow.sleep(2);
				}
				assertEquals(i % 2 == 0 ? "Pass" : "Fail", TestWindow.<String[][]>field(c, "verification_reports")[0][6], "RH " + humidity[0]);
			}
			// Grading must leave the calibratee list as it was, with its one device.
			assertEquals(1, c.calibrateeList.size());
		}
	}
}
