package com.codeminders.hidapi;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * One USB HID device, carrying text in its reports: the first byte of each written report is the
 * report ID, and zero bytes pad a report's text.
 */
public class USBHIDdev {
	static final int REPORT_SIZE = 64;
	/**
	 * null until the first attempt, then fixed at true or false, so a failed load is never
	 * retried.
	 */
	static Boolean library_loaded = null;

	byte reportId;
	public String path;
	HIDDevice device;

	/** The ids are those the device was listed under; it is opened by its path. */
	public USBHIDdev(int vendor, int product, byte reportId, String path) {
		this.reportId = reportId;
		this.path = path;
	}

	static synchronized boolean loadLibrary() {
		if (library_loaded == null) {
			try {
				library_loaded = ClassPathLibraryLoader.loadNativeHIDLibrary();
			} catch (Throwable e) {
				library_loaded = false;
			}
		}
		return library_loaded;
	}

	/** The devices with these ids; empty when there are none or the native library cannot load. */
	public static List<HIDDeviceInfo> getlistDevices(int vendor, int product) {
		List<HIDDeviceInfo> list = new ArrayList<HIDDeviceInfo>();
		try {
			if (!loadLibrary())
				return list;
			HIDDeviceInfo[] infos = HIDManager.getInstance().listDevices();
			// A null array from listDevices gives an empty list.
			for (int i = 0; infos != null && i < infos.length; i++) {
				if (infos[i].getVendor_id() == vendor && infos[i].getProduct_id() == product)
					list.add(infos[i]);
			}
		} catch (Throwable e) {
			System.out.println("HID scan: " + e);
		}
		return list;
	}

	public boolean open() {
		try {
			device = HIDManager.getInstance().openByPath(path);
			// A null device counts as a failed open.
			return device != null;
		} catch (Throwable e) {
			System.out.println("HID open: " + e);
			return false;
		}
	}

	/** The text of the next report, "" when none came within the timeout, null once the device fails. */
	public String read(int timeout_ms) {
		byte[] report = new byte[REPORT_SIZE];
		// One report yields at most 64 bytes of text.
		int n = device.readTimeout(report, timeout_ms);
		if (n < 0)
			return null;
		int end = 0;
		// Text ends at the first zero byte or at n. For example, bytes 'O','K',0,0 give "OK".
		while (end < n && report[end] != 0)
			end++;
		return new String(report, 0, end, StandardCharsets.ISO_8859_1);
	}

	/**
	 * Empty text writes no report.
	 */
	public void write(String text) throws IOException {
		// Characters above U+00FF are written as '?'.
		byte[] data = text.getBytes(StandardCharsets.ISO_8859_1);
		for (int i = 0; i < data.length; i += REPORT_SIZE) {
			// Each report is 65 bytes: the ID, then up to 64 text bytes, zero-padded. For example,
			// 70 bytes go out as reports holding 64 and 6.
			byte[] report = new byte[REPORT_SIZE + 1];
			report[0] = reportId;
			System.arraycopy(data, i, report, 1, Math.min(REPORT_SIZE, data.length - i));
			device.write(report);
		}
	}

	public void close() {
		try {
			device.close();
		} catch (IOException e) {
			System.out.println("HID close: " + e);
		}
	}
}
