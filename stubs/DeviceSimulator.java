/*
 * Stand-in for the hardware that the Controller drives: CI-900 and F-9x0 analyzers, a gas
 * calibrator, a stabilizer and a multiplexer. It is not part of the program; it speaks the device
 * line protocol so that the program can be run and tried without the devices.
 *
 *   java stubs/DeviceSimulator.java [--host H] [--port P] [--dev] ID[@serial-path] ...
 *
 * Each ID becomes one device, its type read from the ID as the program reads it. The calibrator's
 * selected input is the gas line of every analyzer in the same process (ambient air without one).
 */
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

public class DeviceSimulator {
	static final String[] GASES = { "AMB", "RH", "N2", "CO2_16pct", "CO2_5pct", "CO2_3pct", "CO2_2000ppm",
			"CO2_1000ppm", "C2H4_20ppm", "C2H4_10ppm", "C2H4_1500ppb", "C2H4_1000ppb", "O2_50pct" };
	// C2H4 ppm, CO2 ppm, O2 %, RH % of each gas above
	static final double[][] GAS_TABLE = { { 0.02, 410, 20.9, 45 }, { 0.02, 410, 20.9, 80 }, { 0, 0, 0, 2 },
			{ 0, 160000, 0, 2 }, { 0, 50000, 0, 2 }, { 0, 30000, 0, 2 }, { 0, 2000, 0, 2 }, { 0, 1000, 0, 2 },
			{ 20, 0, 0, 2 }, { 10, 0, 0, 2 }, { 1.5, 0, 0, 2 }, { 1.0, 0, 0, 2 }, { 0, 0, 50, 2 } };
	static volatile int gas = 0;
	static String host = "127.0.0.1";
	static int port = 50005;
	static boolean developer_mode = false;
	static final Random random = new Random();

	public static void main(String[] args) {
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("--host"))
				host = args[++i];
			else if (args[i].equals("--port"))
				port = Integer.parseInt(args[++i]);
			else if (args[i].equals("--dev"))
				developer_mode = true;
			else
				new Thread(new Device(args[i])).start();
		}
	}

	static double noisy(double value) {
		return value * (1 + (random.nextDouble() - 0.5) * 0.01);
	}

	static String num(double value) {
		return String.format(Locale.ROOT, "%.2f", value);
	}

	static class Device implements Runnable {
		final String id;
		final String serial_path;
		final String type;
		OutputStream out;
		boolean chIN = true;
		boolean chOUT = true;
		boolean loop_open = true;
		double flow_unit = 0.01;

		Device(String arg) {
			String[] parts = arg.split("@", 2);
			id = parts[0];
			serial_path = parts.length > 1 ? parts[1] : null;
			if (id.contains("CI900"))
				type = "CI900";
			else if (id.matches("(.*)(F9[2-6]0)(.*)"))
				type = "F9";
			else if (id.contains("STAB"))
				type = "STAB";
			else if (id.contains("CALI"))
				type = "CALI";
			else
				type = "MUX";
		}

		public void run() {
			while (true) {
				try {
					connectAndStream();
				} catch (IOException e) {
					System.out.println(id + ": " + e.getMessage() + ", trying again in 3 s");
				}
				pause(3000);
			}
		}

		void connectAndStream() throws IOException {
			InputStream in;
			Socket socket = null;
			if (serial_path != null) {
				in = new FileInputStream(serial_path);
				out = new FileOutputStream(serial_path);
			} else {
				socket = new Socket(host, port);
				in = socket.getInputStream();
				out = socket.getOutputStream();
			}
			final BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.ISO_8859_1));
			final boolean[] open = { true };
			Thread listener = new Thread(() -> {
				try {
					String line;
					while ((line = reader.readLine()) != null)
						handle(line.trim());
				} catch (IOException e) {
				}
				open[0] = false;
			});
			listener.setDaemon(true);
			listener.start();
			System.out.println(id + ": connected");
			send(id + ":hello");
			while (open[0]) {
				pause(2000);
				send(row());
			}
			if (socket != null)
				socket.close();
			throw new IOException("connection closed");
		}

		synchronized void send(String line) throws IOException {
			out.write((line + "\n").getBytes(StandardCharsets.ISO_8859_1));
			out.flush();
		}

		String row() {
			double[] g = GAS_TABLE[gas];
			String now = new SimpleDateFormat("MM/dd/yyyy,HH:mm:ss").format(new Date());
			double t = noisy(23.0);
			if (type.equals("CI900")) {
				String head = id + ",data," + now + "," + num(noisy(g[0])) + ",MON," + num(noisy(g[1])) + ","
						+ num(noisy(g[2])) + "," + num(t) + "," + num(noisy(g[3])) + ",101.30,500";
				String valves = (chIN ? "ON" : "OFF") + "," + (chOUT ? "ON" : "OFF") + "," + (loop_open ? "OPEN" : "CLOSED");
				if (!developer_mode)
					return head + "," + valves;
				long adc = Math.round(noisy(1000000 + (loop_open ? 20000 + g[0] * 1000 : 0)));
				return head + ",0," + adc + ",0,0,0,0,0,0,0,0," + valves;
			}
			if (type.equals("F9"))
				return id + ",data," + now + ",MON," + num(noisy(g[0])) + "," + num(noisy(g[2])) + ","
						+ num(noisy(g[1] / 10000)) + "," + num(noisy(g[3])) + "," + num(t) + ",300";
			if (type.equals("CALI"))
				return id + ",data," + gas + ",1," + (gas == 1 ? 1 : 0) + "," + num(g[3]) + ",23.00,500,0";
			return id + ",data,idle";
		}

		void handle(String line) throws IOException {
			if (!line.startsWith("@"))
				return;
			String cmd = line.substring(1);
			double[] g = GAS_TABLE[gas];
			if (cmd.equals("get ID"))
				send(id + ":hello");
			else if (cmd.startsWith("setKey,")) {
				String key = cmd.split(",")[1];
				if (key.equals("chIN"))
					chIN = !chIN;
				else if (key.equals("chOUT"))
					chOUT = !chOUT;
				else if (key.equals("Loop"))
					loop_open = !loop_open;
				send("key " + key + " OK");
			} else if (cmd.equals("get param_csv"))
				send(id + ",param_csv,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0," + flow_unit + ",0");
			else if (cmd.startsWith("get humid"))
				send((cmd.contains("out") ? "humid_out," : "humid_int,") + num(noisy(g[3])));
			else if (cmd.startsWith("get temperature"))
				send((cmd.contains("out") ? "temperature_out," : "temperature_int,") + num(noisy(23.0)));
			else if (cmd.startsWith("set input ") && type.equals("CALI")) {
				String name = cmd.substring(10).trim();
				for (int i = 0; i < GASES.length; i++) {
					if (name.startsWith(GASES[i])) {
						gas = i;
						break;
					}
				}
				send("input " + GASES[gas] + " param OK");
			} else if (cmd.startsWith("set")) {
				if (cmd.startsWith("set flow_unit"))
					flow_unit = Double.parseDouble(cmd.replaceAll(".*\\$(.*)\\$.*", "$1"));
				send(cmd + " " + tag(cmd) + "param OK");
			} else
				send("AOK");
		}

		/** The word that the program waits for after this setting. */
		String tag(String cmd) {
			if (cmd.contains("humid"))
				return "RH param ";
			if (cmd.contains("c2h4_hires"))
				return "C2H4H ";
			if (cmd.contains("c2h4_lores"))
				return "C2H4L ";
			if (cmd.contains("co2_hires"))
				return "CO2H ";
			if (cmd.contains("co2_lores"))
				return "CO2L ";
			if (cmd.contains("o2g2"))
				return "set O2 ";
			return "";
		}
	}

	static void pause(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
