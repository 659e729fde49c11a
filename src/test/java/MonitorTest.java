/*
 * Drives the Monitor tab, device settings and calibration panels by clicking real Swing buttons
 * and reading the lines a fake TestDevice receives. Each test selects a device first, because
 * commands go only to the selected client. press then pins both the exact command text and its
 * order. Buttons are found by text, by field name through TestWindow.field, or by pixel position
 * for the unlabelled keypad keys. All tests share the Controller's static state, so every device
 * id is distinct.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import org.jfree.data.xy.XYSeriesCollection;
import org.junit.jupiter.api.Test;

/** The Monitor tab, the device settings on the Connection tab and the manual calibration panels. */
public class MonitorTest {
	/**
	 * A 15-field data row; its values are read back label by label, and only its time is changed
	 * to make a second, distinct row.
	 */
	static final String ROW = "CI900-0401,data,12/12/2026,08:00:00,1.25,MON,410,20.9,24.5,55.0,101.3,500,ON,OFF,CLOSED";

	static JButton button(String text) throws Exception {
		// Looks the button up by exact text inside TestWindow.call, so any text used twice in the
		// window cannot be told apart this way.
		return TestWindow.call(() -> TestWindow.find(JButton.class, b -> text.equals(b.getText())));
	}

	/**
	 * Clicks, then requires each expected string as the next received line, in order. Lines beyond
	 * those are not checked here, so callers follow with collect or received.isEmpty() where
	 * silence matters.
	 */
	static void press(TestDevice d, AbstractButton b, String... expected) throws Exception {
		TestWindow.click(b);
		for (String line : expected)
			assertEquals(line, d.next());
	}

	@Test
	public void selectingADeviceShowsItsReadingsAndChartAndRowsGoToTheChosenFile() throws Exception {
		Controller window = TestWindow.open();
		try (TestDevice d = TestWindow.device("CI900-0401")) {
			// The row is parsed before selection, as the wait on board.Loop shows. Selecting the
			// device must then copy the stored values into the labels with their units and
			// padding; for example, CO2 410 is shown as " CO2 410.0%(ppm)".
			d.send(ROW);
			TestWindow.waitFor(() -> "CLOSED".equals(TestWindow.client("CI900-0401").board.Loop), "the row");
			TestWindow.select("CI900-0401");
			TestWindow.waitFor(() -> window.C2H4Value.getText().equals("1.25ppm"), "the readings");
			assertEquals(" CO2 410.0%(ppm)", window.CO2Value.getText());
			assertEquals("  O2 20.9%", window.O2Value.getText());
			assertEquals(" T 24.5C", window.TemperatureValue.getText());
			assertEquals("RH 55.0%", window.RHValue.getText());
			assertEquals("Flow 500.0ml/min", window.FlowrateValue.getText());
			assertEquals("ON", window.ChamberInBtn.getText());
			assertEquals("OFF", Controller.ChamberOutBtn.getText());
			assertEquals("CLOSED", window.LoopBtn.getText());

			ControllerClient client = TestWindow.client("CI900-0401");
			// The selected client's own chart is the component placed in panel_17, and its dataset
			// holds one point per gas from the row.
			assertSame(client.charts, TestWindow.<JPanel>field("panel_17").getComponent(0));
			XYSeriesCollection gases = (XYSeriesCollection) client.charts.getChart().getXYPlot().getDataset();
			TestWindow.waitFor(() -> gases.getSeries(0).getItemCount() > 0, "the chart");
			assertEquals(1.25, gases.getSeries("C2H4").getY(0).doubleValue(), 1e-6);
			assertEquals(410, gases.getSeries("CO2").getY(0).doubleValue(), 1e-6);
			assertEquals(20.9, gases.getSeries("O2").getY(0).doubleValue(), 1e-6);
			// Rows are appended to SaveFile. The chosen file is deleted first so old content
			// cannot satisfy the check. With save_as set, the "..." button switches SaveFile, and
			// the next row, differing only in its time, must appear in the new file.
			assertTrue(new String(Files.readAllBytes(new File(Controller.SaveFile).toPath())).contains(ROW));

			File chosen = new File(System.getProperty("user.home") + "\\chosen.csv");
			chosen.delete();
			TestWindow.save_as = chosen;
			TestWindow.click(button("..."));
			assertEquals(chosen.getPath(), Controller.SaveFile);
			String next = ROW.replace("08:00:00", "08:00:02");
			d.send(next);
			TestWindow.waitFor(() -> new String(readAll(chosen)).contains(next), "the row in the chosen file");
		}
	}

	static byte[] readAll(File f) {
		try {
			return Files.readAllBytes(f.toPath());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Test
	public void keysGoToTheSelectedDeviceOnly() throws Exception {
		Controller window = TestWindow.open();
		try (TestDevice a = TestWindow.device("CI900-0402"); TestDevice b = TestWindow.device("CI900-0403")) {
			// With the selection and selectingClient cleared, clicking every keypad button must
			// send nothing. Afterwards, the empty collect and b's empty buffer prove that keys
			// reach only the selected device.
			TestWindow.edt(() -> Controller.list.clearSelection());
			window.selectingClient = null;
			JPanel keypad = (JPanel) button("Enter").getParent();
			for (JButton key : TestWindow.findAll(keypad, JButton.class, k -> true))
				TestWindow.click(key);
			TestWindow.select("CI900-0402");
			// Key names in the order they are pressed; each must arrive as @setKey,name, with its
			// trailing comma.
			String[] names = { "up", "left", "down", "right", "enter", "stop", "save", "chIN", "chOUT", "Loop" };
			for (String name : names)
				press(a, keypadKey(keypad, name), "@setKey," + name + ",");
			assertTrue(a.collect(300).isEmpty());
			assertTrue(b.received.isEmpty());
		}
	}

	/** The keys by their places on the keypad, and the three with text by their text. */
	static JButton keypadKey(JPanel keypad, String name) throws Exception {
		// Arrow and valve keys are matched by their x,y place in the keypad. Any other name has
		// its first letter capitalised and is found by text; for example, enter becomes Enter and
		// save becomes Save.
		String[] names = { "up", "left", "down", "right", "chIN", "chOUT", "Loop" };
		int[][] places = { { 32, 21 }, { 10, 46 }, { 32, 71 }, { 54, 46 }, { 199, 11 }, { 199, 43 }, { 199, 73 } };
		for (int i = 0; i < names.length; i++) {
			// The pair is held in a local so the lambda captures the place for this name alone.
			int[] place = places[i];
			if (names[i].equals(name))
				return TestWindow.find(keypad, JButton.class, k -> k.getX() == place[0] && k.getY() == place[1]);
		}
		return button(Character.toUpperCase(name.charAt(0)) + name.substring(1));
	}

	@Test
	public void networkAndSeriesSettingsGoToTheSelectedDevice() throws Exception {
		TestWindow.open();
		try (TestDevice d = TestWindow.device("CI900-0404")) {
			TestWindow.edt(() -> Controller.list.clearSelection());
			// With nothing selected, Save to Device only logs a message, and that message must be
			// the last line of the log.
			TestWindow.click(button("Save to Device"));
			assertTrue(Controller.textArea.getText().endsWith("No device selected!\n"));

			TestWindow.select("CI900-0404");
			JTextField network = TestWindow.field("textField_1");
			JPasswordField passcode = TestWindow.field("passwordField");
			TestWindow.edt(() -> {
				network.setText("My Net");
				passcode.setText("pass word");
			});
			// Spaces in the network name and passcode are sent as $, so My Net becomes My$Net; the
			// command ends with a comma.
			press(d, button("Save to Device"), "@setNW,My$Net,pass$word,");

			// Setting spinner_6 to 5 sends the series command and renames the entry to
			// CI900-14005. Switching to another device and back shows the renamed entry still
			// routes keys and settings to the same socket, and nothing reaches the other device.
			TestWindow.edt(() -> Controller.spinner_6.setValue(5));
			press(d, button("Set Series"), "@set series $14005$");
			assertTrue(Controller.list_model_clients.contains("CI900-14005"));
			assertFalse(Controller.list_model_clients.contains("CI900-0404"));
			try (TestDevice other = TestWindow.device("CI900-0407")) {
				TestWindow.select("CI900-0407");
				TestWindow.select("CI900-14005");
				press(d, button("Enter"), "@setKey,enter,");
				press(d, button("Save to Device"), "@setNW,My$Net,pass$word,");
				assertTrue(other.received.isEmpty());
			}
		}
	}

	@Test
	public void the950PanelSendsItsSettingsToAnF9x0() throws Exception {
		Controller window = TestWindow.open();
		try (TestDevice d = TestWindow.device("F950-0405")) {
			TestWindow.select("F950-0405");
			// Selecting an F950 device asks for its parameters and enables only the 950 zero
			// button.
			assertEquals("@get param_csv", d.next());
			assertTrue(window.button_setzero950.isEnabled());
			assertFalse(window.btnSetZero.isEnabled());
			// The param_csv reply sets spinner_1 to 0.01. After a pause, setting 0.02 sends one
			// flow_unit command; after a second pause no further line has arrived and the value
			// stays 0.02.
			d.send("F950-0405,param_csv,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0.01,0");
			TestWindow.waitFor(() -> Controller.spinner_1.getValue().equals(0.01f), "the flow unit from the device");
			TestWindow.sleep(2500);
			TestWindow.edt(() -> Controller.spinner_1.setValue(0.02f));
			assertEquals("@set flow_unit $0.02$", d.next());
			TestWindow.sleep(2500);
			assertEquals(0.02f, Controller.spinner_1.getValue());
			assertTrue(d.received.isEmpty());

			// The first zero press uses the default radio selection, c2h4. Span buttons send their
			// field values. Each humidity setpoint sends rh and temperature before its zero or
			// span step.
			press(d, window.button_setzero950, "@set zero_auto c2h4");
			TestWindow.click(TestWindow.<JRadioButton>field("rdbtnO2950"));
			press(d, window.button_setzero950, "@set zero_auto o2g2");
			TestWindow.click(TestWindow.<JRadioButton>field("rdbtnCO2950"));
			press(d, window.button_setzero950, "@set zero_auto co2");
			press(d, TestWindow.field("btnSetSpan"), "@set span_auto o2g2 $50.0$");
			press(d, window.btnSetSpan1, "@set span_auto co2 $20.0$");
			press(d, window.btnSetSpan2, "@set span_auto c2h4 $20.0$");
			press(d, TestWindow.field("btnSetpointI950"), "@set humid ext_rh $35.0$", "@set humid ext_t $25.0$", "@set humid zero_auto ");
			press(d, TestWindow.field("btnNewButton_11"), "@set humid ext_rh $35.0$", "@set humid ext_t $25.0$", "@set humid span_auto ");
			press(d, button("+"), "@set pump_up");
			press(d, button("-"), "@set pump_down");
			press(d, window.btnSend, "@get param_info");
		}
	}

	@Test
	public void the900PanelSendsItsSettingsToACi900() throws Exception {
		Controller window = TestWindow.open();
		try (TestDevice d = TestWindow.device("CI900-0406")) {
			TestWindow.select("CI900-0406");
			assertTrue(window.btnSetZero.isEnabled());
			assertFalse(window.button_setzero950.isEnabled());
			// Pairs of radio button field name and the sensor that Set Zero must send once that
			// button is chosen.
			String[][] zeros = { { "rdbtnChPpb", "c2h4_hires" }, { "rdbtnChPpm", "c2h4_lores" }, { "rdbtnO", "o2g2" },
					{ "rdbtnCoPpm", "co2_hires" }, { "rdbtnCoPct", "co2_lores" } };
			for (String[] zero : zeros) {
				TestWindow.click(TestWindow.<JRadioButton>field(zero[0]));
				press(d, window.btnSetZero, "@set zero_auto " + zero[1]);
			}
			// The range radio button picks which sensor a span button sends, together with its
			// value; for example, rdbtnStd with button_5 sends co2_hires $1000$.
			TestWindow.click(TestWindow.<JRadioButton>field("rdbtnStd"));
			press(d, window.button_5, "@set span_auto co2_hires $1000$");
			TestWindow.click(TestWindow.<JRadioButton>field("rdbtnEr"));
			press(d, window.button_5, "@set span_auto co2_lores $16.0$");
			TestWindow.click(TestWindow.<JRadioButton>field("rdbtnPpm"));
			press(d, window.button_2, "@set span_auto c2h4_lores $10$");
			TestWindow.click(TestWindow.<JRadioButton>field("rdbtnPpb"));
			press(d, window.button_2, "@set span_auto c2h4_hires $500$");
			press(d, TestWindow.field("button_3"), "@set span_auto o2g2 $50$");

			// For each side, a setpoint sends rh and temperature, then the step. Choosing both
			// sends the step for in and then out. A button is disabled after its press and is
			// enabled again once the next side is chosen.
			String[][] sides = { { "rdbtnNewRadioButton", "in" }, { "rdbtnNewRadioButton_1", "out" }, { "radioButton_2", "both" } };
			for (String[] side : sides) {
				TestWindow.click(TestWindow.<JRadioButton>field(side[0]));
				for (String step : new String[] { "zero_auto", "span_auto" }) {
					JButton setpoint = TestWindow.field(step.equals("zero_auto") ? "btnSetpointI" : "btnSetpointII");
					assertTrue(setpoint.isEnabled());
					if (side[1].equals("both"))
						press(d, setpoint, "@set humid ext_rh $25.0$", "@set humid ext_t $25.0$", "@set humid in " + step + " ",
								"@set humid out " + step + " ");
					else
						press(d, setpoint, "@set humid ext_rh $25.0$", "@set humid ext_t $25.0$", "@set humid " + side[1] + " " + step + " ");
					assertFalse(setpoint.isEnabled());
				}
			}
			// A command chosen in cb_customCMD2 is sent unchanged by button_1.
			JComboBox<?> custom = TestWindow.field("cb_customCMD2");
			TestWindow.edt(() -> custom.setSelectedItem("@set c2h4 gain $800$"));
			press(d, TestWindow.field("button_1"), "@set c2h4 gain $800$");
		}
	}
}
