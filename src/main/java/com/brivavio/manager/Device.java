/*
 * Shared file access for the managers. Paths are looked up again on every call, so changing the
 * property redirects later calls at once. set() turns a failed write into a logged false.
 */
package com.brivavio.manager;

import com.brivavio.utils.BrivavioLog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

/**
 * The device files, in the folder named by the system property brivavio.dev (default /dev).
 */
class Device {

	static File file(String name) {
		// For example, with brivavio.dev=/tmp/dev1 the name exposure resolves to
		// /tmp/dev1/exposure.
		return new File(System.getProperty("brivavio.dev", "/dev"), name);
	}

	/**
	 * Writes value to an existing device file; a missing one throws, it is never created.
	 */
	static void write(File file, String value) throws IOException {
		// Truncation replaces the old content, so writing "0" after "1" leaves exactly "0", with
		// no newline added.
		Files.write(file.toPath(), value.getBytes(), StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING);
	}

	/**
	 * Writes value to the named device, logging a failure; true when written.
	 */
	static boolean set(String name, String value) {
		try {
			write(file(name), value);
			return true;
		} catch (IOException e) {
			BrivavioLog.e(e);
			return false;
		}
	}
}
