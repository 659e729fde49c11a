/*
 * Runs scripts from the Scripting tab against fake devices and checks the exact commands each
 * device receives and the status line after errors. run fills the editor, presses Start and waits
 * until the button reads Start and the editor is editable again, which marks the end of a run. The
 * scripts cover comments, FINAL commands, RAND variables, counted and open loops with BREAK,
 * delays, C2H4 IF ranges, key names and RAW commands.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

public class ScriptingTest {
	/**
	 * With C2H4 at 1.25, the test expects two equal series commands from the counted loop, then
	 * enter, one Loop key and left, with the FINAL save last. The RAW mux line goes to the second
	 * device.
	 */
	static final String SCRIPT = String.join("\n",
			"// a comment",
			"FINAL:CI900-0501@SAVE",
			"VAR1=RAND(2,5)",
			"loop_begin:2",
			"CI900-0501@RAW@set series $VAR1$",
			"delay:100",
			"loop_end",
			"IF:C2H4(1,2)",
			"CI900-0501@ENTER",
			"IF:C2H4(5,9)",
			"CI900-0501@STOP",
			"CI900-0501@open_loop",
			"CI900-0501@close_loop",
			"MUXX-0502@RAW@set mux 3",
			"loop_begin",
			"BREAK",
			"loop_end",
			"CI900-0501@LEFT");

	/** Runs a script from the Scripting tab and waits until it has ended. */
	static void run(String script) throws Exception {
		TestWindow.edt(() -> Controller.textArea_1.setText(script));
		TestWindow.click(Controller.btnStart_1);
		TestWindow.waitFor(() -> Controller.btnStart_1.getText().equals("Start") && Controller.textArea_1.isEditable(), "the script to end");
	}

	@Test
	public void aScriptRunsOnTheSelectedDeviceTwiceWithItsFinalCommandOnce() throws Exception {
		try (TestDevice d = TestWindow.device("CI900-0501"); TestDevice mux = TestWindow.device("MUXX-0502")) {
			d.send("CI900-0501,data,12/12/2026,08:00:00,1.25,MON,410,20.9,24.5,55.0,101.3,500,ON,OFF,CLOSED");
			TestWindow.waitFor(() -> "CLOSED".equals(TestWindow.client("CI900-0501").board.Loop), "the row");
			TestWindow.select("CI900-0501");
			// Running twice checks that a second run sends the same six commands and the FINAL
			// save only once.
			for (int run = 0; run < 2; run++) {
				run(SCRIPT);
				List<String> sent = d.collect(300);
				assertEquals(6, sent.size(), sent.toString());
				assertTrue(sent.get(0).matches("@set series [2-6]"), sent.get(0));
				assertEquals(sent.get(0), sent.get(1));
				assertEquals(List.of("@setKey,enter,", "@setKey,Loop,", "@setKey,left,", "@setKey,save,"), sent.subList(2, 6));
				assertEquals("@set mux 3", mux.next());
			}
			assertTrue(Controller.textArea_2.getText().contains("MUXX-0502@RAW@set mux 3\n"));
		}
	}

	@Test
	public void errorsEndTheRunWithTheStatusLine() throws Exception {
		try (TestDevice d = TestWindow.device("CI900-0503")) {
			// Each error ends the run and shows the message with the failing script line counted
			// from 0. Only the UP before the unknown device is sent, as the final collect shows.
			run("CI900-0503@UP\nNOPE-1@ENTER\nCI900-0503@DOWN");
			assertEquals("error:Client Not Recognized:NOPE-1, line 1", Controller.lbScriptStatus.getText());
			run("just text");
			assertEquals("error:Invalid Syntax:just text, line 0", Controller.lbScriptStatus.getText());
			run("loop_begin:x\nCI900-0503@DOWN\nloop_end");
			assertEquals("error:bad parameter!, line 0", Controller.lbScriptStatus.getText());
			TestWindow.select("CI900-0503");
			run("IF:C2H4\nCI900-0503@DOWN");
			assertEquals("error:bad parameter!, line 0", Controller.lbScriptStatus.getText());
			// selectingClient is cleared through TestWindow.set, so the IF has no selected device
			// and reports Not Connected.
			TestWindow.set(TestWindow.window, "selectingClient", null);
			run("IF:C2H4(1,2)\nCI900-0503@DOWN");
			assertEquals("error:Not Connected, line 0", Controller.lbScriptStatus.getText());
			assertEquals(List.of("@setKey,up,"), d.collect(300));
		}
	}

	@Test
	public void stopHaltsARunningScript() throws Exception {
		try (TestDevice d = TestWindow.device("CI900-0504")) {
			// The 10000 delay holds the script in its loop, so the second Start click stops it. No
			// further UP may arrive within 1.5 s after the editor unlocks.
			TestWindow.edt(() -> Controller.textArea_1.setText("loop_begin\nCI900-0504@UP\ndelay:10000\nloop_end"));
			TestWindow.click(Controller.btnStart_1);
			assertEquals("@setKey,up,", d.next());
			assertTrue(!Controller.textArea_1.isEditable());
			TestWindow.click(Controller.btnStart_1);
			TestWindow.waitFor(() -> Controller.textArea_1.isEditable(), "the editor to unlock");
			assertEquals("Start", Controller.btnStart_1.getText());
			assertTrue(d.collect(1500).isEmpty());
		}
	}
}
