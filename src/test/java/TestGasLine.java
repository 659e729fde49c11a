import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * A calibrator on the WiFi port and its gas line: "@set input" selects the gas that the analyzers
 * made here read, and the calibrator's rows report it.
 */
public class TestGasLine implements Closeable {
	/**
	 * A gas's index here is the number in row(). Matching takes the first entry that prefixes the
	 * input, so order matters.
	 */
	static final List<String> GASES = List.of("AMB", "RH", "N2", "CO2_16pct", "CO2_5pct", "CO2_3pct", "CO2_2000ppm",
			"CO2_1000ppm", "C2H4_20ppm", "C2H4_10ppm", "C2H4_1500ppb", "C2H4_1000ppb", "O2_50pct");
	final String id;
	final TestDevice calibrator;
	final List<TestDevice> analyzers = new ArrayList<TestDevice>();
	volatile int gas = 0;
	volatile int error = 0;

	TestGasLine(String id) throws Exception {
		this.id = id;
		calibrator = TestWindow.device(id);
		calibrator.answer = line -> {
			if (line.startsWith("@set input ")) {
				for (int i = 0; i < GASES.size(); i++) {
					// 11 is the length of "@set input ". An unknown name leaves gas as it was.
					if (line.substring(11).startsWith(GASES.get(i))) {
						gas = i;
						break;
					}
				}
				// The row with the new gas goes out before "param OK".
				return row() + "\nparam OK";
			}
			return "param OK";
		};
		calibrator.send(row());
		// The row carries 23.0, so this waits until the program has parsed a row.
		TestWindow.waitFor(() -> TestWindow.client(id).calibration.temperature_sensor.measurement == 23f, "the calibrator row");
	}

	String row() {
		// For example, id "CALI1", gas 2 and error 0 give "CALI1,data,2,1,0,45.0,23.0,500,0".
		return id + ",data," + gas + ",1,0,45.0,23.0,500," + error;
	}

	/** An analyzer that acknowledges settings and keys, and streams the rows made from the line's gas. */
	TestDevice analyzer(String id, Function<String, String> row) throws Exception {
		TestDevice d = TestWindow.device(id);
		// "@setKey" is tested first because it also starts with "@set". Other lines get no reply.
		d.answer = line -> line.startsWith("@setKey") ? "key OK" : line.startsWith("@set") ? "param OK" : null;
		// gas is read for each row, so rows follow the calibrator's latest input.
		d.stream(() -> row.apply(GASES.get(gas)));
		analyzers.add(d);
		return d;
	}

	/** The gas inputs and auto_cal switches that the calibrator received, in order. */
	List<String> commands() throws InterruptedException {
		return calibrator.collect(0);
	}

	public void close() throws IOException {
		for (TestDevice d : analyzers)
			d.close();
		calibrator.close();
	}
}
