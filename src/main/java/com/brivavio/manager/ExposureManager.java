/*
 * Keeps an integer exposure as decimal text in the exposure device file and caches the last value.
 * open() binds the file and tries a first read; close() unbinds it.
 */
package com.brivavio.manager;

import com.brivavio.utils.BrivavioLog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class ExposureManager {

	private static ExposureManager instance = null;

	/**
	 * Null while closed, so read and write fail.
	 */
	private File device;
	/**
	 * The cached value, 0 until a read or write succeeds.
	 */
	private int exposure;

	public static ExposureManager getInstance() {
		if (instance == null) {
			instance = new ExposureManager();
		}
		return instance;
	}

	public static void destroyInstance() {
		instance = null;
	}

	public void open() {
		device = Device.file("exposure");
		try {
			// An empty or non-numeric file throws NumberFormatException; it is only logged, and
			// the device stays bound.
			read();
		} catch (Exception e) {
			BrivavioLog.e(e);
		}
	}

	public void write(int value) throws IOException {
		Device.write(device, String.valueOf(value));
		// The cache changes only after the write succeeds.
		exposure = value;
	}

	public int read() throws IOException {
		// trim drops a trailing newline; other text throws NumberFormatException.
		exposure = Integer.parseInt(new String(Files.readAllBytes(device.toPath())).trim());
		return exposure;
	}

	/**
	 * The last value read or written.
	 */
	public int getExposure() {
		return exposure;
	}

	public void close() {
		device = null;
	}
}
