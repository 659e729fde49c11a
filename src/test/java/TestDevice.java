import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * The test's side of a device connection: sends lines, and keeps every line the program sends.
 */
public class TestDevice implements Closeable {
	final Closeable connection;
	final OutputStream out;
	final LinkedBlockingQueue<String> received = new LinkedBlockingQueue<String>();
	volatile boolean closed_by_program = false;
	volatile boolean closed = false;
	/** Where set, the device answers each line it receives with what this returns, if anything. */
	volatile Function<String, String> answer = null;
	volatile long last_answer = 0;

	TestDevice(int port) throws IOException {
		this(new Socket("127.0.0.1", port));
	}

	TestDevice(Socket socket) throws IOException {
		this(socket.getInputStream(), socket.getOutputStream(), socket);
	}

	TestDevice(InputStream in, OutputStream out, Closeable connection) {
		this.out = out;
		this.connection = connection;
		// The reader thread queues every line before answering it, reads answer once per line so a
		// change mid-line is not half applied, sends nothing for a null reply, and sets
		// closed_by_program on end of stream or a read error.
		Thread reader = new Thread(() -> {
			try {
				// ISO-8859-1 maps each byte to one char, so any bytes decode, and send encodes the
				// same way.
				BufferedReader lines = new BufferedReader(new InputStreamReader(in, StandardCharsets.ISO_8859_1));
				String line;
				while ((line = lines.readLine()) != null) {
					received.add(line);
					Function<String, String> a = answer;
					String reply = a == null ? null : a.apply(line);
					if (reply != null) {
						// Set before sending, so stream's 1.5 s pause counts from this answer.
						last_answer = System.currentTimeMillis();
						send(reply);
					}
				}
			} catch (IOException e) {
			}
			closed_by_program = true;
		});
		reader.setDaemon(true);
		reader.start();
	}

	/**
	 * Sends a row every 300 ms until the device is closed, but none for 1.5 s after an answer, which
	 * the program reads a second after its command.
	 */
	void stream(Supplier<String> row) {
		Thread t = new Thread(() -> {
			while (!closed) {
				try {
					if (System.currentTimeMillis() - last_answer > 1500)
						send(row.get());
				} catch (IOException e) {
					return;
				}
				TestWindow.sleep(300);
			}
		});
		t.setDaemon(true);
		t.start();
	}

	/**
	 * Synchronized so that the reader's answers and the stream thread's rows never interleave
	 * within a line.
	 */
	synchronized void send(String line) throws IOException {
		out.write((line + "\n").getBytes(StandardCharsets.ISO_8859_1));
		out.flush();
	}

	/** The next line the program sends, or a failure after 15 s. */
	String next() throws InterruptedException {
		// poll gives null after 15 s; fail then throws, so null is never returned.
		String line = received.poll(15, TimeUnit.SECONDS);
		if (line == null)
			fail("the device received nothing");
		return line;
	}

	/** Skips lines until one contains the text. */
	String expect(String text) throws InterruptedException {
		// Skipped lines are consumed; this fails only when no line at all arrives for 15 s.
		while (true) {
			String line = next();
			if (line.contains(text))
				return line;
		}
	}

	/** Every line received within the time. */
	List<String> collect(long ms) throws InterruptedException {
		TestWindow.sleep(ms);
		List<String> lines = new ArrayList<String>();
		// Drains every queued line, including those received before this call.
		received.drainTo(lines);
		return lines;
	}

	public void close() throws IOException {
		// Set first so that the stream thread stops at its next pass.
		closed = true;
		connection.close();
	}
}
