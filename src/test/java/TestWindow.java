/*
 * Opens the program's window once per JVM by calling its main method, moves its WiFi server to a
 * free local port and starts it by clicking the same button that broadcasting() clicks, and
 * returns that same Controller to every later caller. Reflection helpers read private fields and
 * the enclosing instance of a listener, edt and call run work on the Swing thread and wait for it,
 * and find walks the component tree of the shown frame. device connects a TestDevice to that port
 * and waits until the program lists it, while a daemon thread answers any dialogs and file
 * choosers.
 */
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * The program's window, built once as main builds it, with its WiFi server started from the
 * Connection tab. A watcher answers the message and confirm dialogs and keeps their texts.
 */
public class TestWindow {
	static Controller window;
	static int port;
	static final List<String> dialogs = Collections.synchronizedList(new ArrayList<String>());
	static volatile File save_as = null;

	/**
	 * Being synchronized makes a second caller wait for the first to finish building, so only one
	 * window and one server are ever made.
	 */
	static synchronized Controller open() throws Exception {
		if (window != null)
			return window;
		// Binding port 0 makes the OS pick a free port, and closing the socket at once releases
		// that port so the program can listen on it.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		Controller.main(new String[0]);
		waitFor(() -> frame() != null, "the window");
		// The Controller is read from the field that holds the enclosing instance of the button's
		// first action listener.
		window = call(() -> (Controller) outer(Controller.btnNewButton_2.getActionListeners()[0]));
		edt(() -> {
			// The port field is found by its default text 50005 and is changed before the click,
			// so the server listens on the free port instead.
			find(JTextField.class, f -> "50005".equals(f.getText())).setText(Integer.toString(port));
			Controller.btnNewButton_2.doClick();
		});
		waitFor(() -> Controller.textArea.getText().contains("listening on port " + port), "the server");
		// The watcher starts only once the window exists, and it runs as a daemon so its endless
		// loop does not keep the JVM alive.
		Thread watcher = new Thread(TestWindow::answerDialogs);
		watcher.setDaemon(true);
		watcher.start();
		return window;
	}

	static Frame frame() {
		// Frame.getFrames can also return hidden frames, so only a showing frame whose title
		// contains Controller counts; String.valueOf turns a null title into "null" instead of
		// throwing.
		for (Frame f : Frame.getFrames())
			if (f.isShowing() && String.valueOf(f.getTitle()).contains("Controller"))
				return f;
		return null;
	}

	/** A field of the window that is private to it. */
	static <T> T field(String name) throws Exception {
		return field(window, name);
	}

	@SuppressWarnings("unchecked")
	static <T> T field(Object o, String name) throws Exception {
		// getDeclaredField searches only the object's own class, so a field inherited from a
		// superclass throws NoSuchFieldException.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return (T) f.get(o);
	}

	static void set(Object o, String name, Object value) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		f.set(o, value);
	}

	static Object outer(Object inner) throws Exception {
		// Only a non-static inner or anonymous class has this field; for a lambda or a static
		// listener this throws NoSuchFieldException.
		Field f = inner.getClass().getDeclaredField("this$0");
		f.setAccessible(true);
		return f.get(inner);
	}

	/**
	 * Answers a dialog from its second pass on: one answered as it opens may hide before its modal
	 * loop starts, and leave its caller blocked.
	 */
	static void answerDialogs() {
		Set<JOptionPane> seen = new HashSet<JOptionPane>();
		while (true) {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing()) {
					JFileChooser chooser = find((JDialog) w, JFileChooser.class, c -> true);
					// save_as is used once: it is cleared before the chooser is answered, so one
					// assignment picks one file, and while it is null a chooser stays open.
					if (chooser != null && save_as != null) {
						File file = save_as;
						save_as = null;
						SwingUtilities.invokeLater(() -> {
							chooser.setSelectedFile(file);
							chooser.approveSelection();
						});
					}
					JOptionPane pane = find((JDialog) w, JOptionPane.class, p -> true);
					// seen.add returns false only when this pane was already met on an earlier
					// pass, so a dialog is answered about 100 ms after it first shows; once
					// setValue has run, the value check keeps the dialog from being recorded
					// again.
					if (pane != null && pane.getValue() == JOptionPane.UNINITIALIZED_VALUE && !seen.add(pane)) {
						dialogs.add(String.valueOf(pane.getMessage()));
						// OK_OPTION and YES_OPTION are both 0, so a yes/no confirm gets its first
						// answer.
						SwingUtilities.invokeLater(() -> pane.setValue(JOptionPane.OK_OPTION));
					}
				}
			}
			sleep(100);
		}
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// Interruption is rethrown unchecked so that lambdas and Runnables need no throws
			// clause; the thread's interrupt flag is not restored.
			throw new RuntimeException(e);
		}
	}

	static void waitFor(BooleanSupplier condition, String what) {
		waitFor(condition, what, 15);
	}

	static void waitFor(BooleanSupplier condition, String what, int seconds) {
		// Multiplying by 1000L does the sum in long; the condition is polled every 20 ms, and fail
		// throws once the deadline passes while the condition is still false.
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			sleep(20);
		}
	}

	static void edt(Runnable r) throws Exception {
		// Calling this on the event dispatch thread throws an Error; an exception thrown by r
		// comes back wrapped in InvocationTargetException.
		SwingUtilities.invokeAndWait(r);
	}

	static <T> T call(Callable<T> c) throws Exception {
		AtomicReference<T> result = new AtomicReference<T>();
		SwingUtilities.invokeAndWait(() -> {
			try {
				result.set(c.call());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		return result.get();
	}

	static <T> T find(Class<T> type, Predicate<T> match) {
		// When the Controller frame is not showing, frame() is null and the search throws
		// NullPointerException.
		return find(frame(), type, match);
	}

	static <T> T find(Container root, Class<T> type, Predicate<T> match) {
		List<T> all = findAll(root, type, match);
		return all.isEmpty() ? null : all.get(0);
	}

	/**
	 * The search is depth-first and visits a component before its children, so find returns the
	 * first match in that order.
	 */
	static <T> List<T> findAll(Container root, Class<T> type, Predicate<T> match) {
		List<T> found = new ArrayList<T>();
		for (Component c : root.getComponents()) {
			if (type.isInstance(c) && match.test(type.cast(c)))
				found.add(type.cast(c));
			if (c instanceof Container)
				found.addAll(findAll((Container) c, type, match));
		}
		return found;
	}

	static void click(AbstractButton b) throws Exception {
		edt(b::doClick);
	}

	static void select(String deviceID) throws Exception {
		edt(() -> Controller.list.setSelectedValue(deviceID, true));
	}

	static ControllerClient client(String deviceID) {
		// The search runs over a copy of the list, skips null entries, returns the first client
		// with a matching ID, and returns null when none matches.
		for (ControllerClient c : new ArrayList<ControllerClient>(Controller.server0.client_list))
			if (c != null && deviceID.equals(c.deviceID))
				return c;
		return null;
	}

	/** The window, with WiFi broadcasting turned back on where the program turned it off. */
	static void broadcasting() throws Exception {
		open();
		if (!Controller.server0.is_broadcasting)
			click(Controller.btnNewButton_2);
	}

	/**
	 * A device on the WiFi port that has said its hello and is in the device list, with its chart
	 * made where it has one.
	 */
	static TestDevice device(String deviceID) throws Exception {
		broadcasting();
		// The device connects only after broadcasting is on, and it introduces itself with its ID
		// followed by ":hello".
		TestDevice d = new TestDevice(port);
		d.send(deviceID + ":hello");
		waitFor(() -> Controller.list_model_clients.contains(deviceID), deviceID + " in the device list");
		waitFor(() -> client(deviceID).is_connected && client(deviceID).board != null, deviceID + " connected");
		// matches must fit the whole ID, so F940x waits for a chart and xF940 does not; IDs of
		// other kinds wait for none.
		if (deviceID.matches("(CI900|F9[2-6]0).*"))
			waitFor(() -> client(deviceID).charts != null, deviceID + "'s chart");
		return d;
	}
}
