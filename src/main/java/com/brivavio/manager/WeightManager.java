/*
 * Streams raw bytes from the ttyS1 device file to a WeightCallback on a background thread. Each
 * open() starts one reader thread. close() closes the stream, which ends a blocked read. The
 * callback runs on the reader thread, not the caller's.
 */
package com.brivavio.manager;

import com.brivavio.callback.WeightCallback;
import com.brivavio.utils.BrivavioLog;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * The scale, read from its serial port ttyS1.
 */
public class WeightManager {

	private static WeightManager instance = null;

	private FileInputStream port;
	private WeightCallback weightCallback;

	public static WeightManager getInstance() {
		if (instance == null) {
			instance = new WeightManager();
		}
		return instance;
	}

	public static void destroyInstance() {
		instance = null;
	}

	/**
	 * Opens the port and starts a thread that hands each read to the callback; false when the port
	 * can't be opened.
	 */
	public boolean open() {
		// A final local, so the thread keeps its own stream after port is nulled or replaced.
		final FileInputStream in;
		try {
			in = new FileInputStream(Device.file("ttyS1"));
		} catch (IOException e) {
			BrivavioLog.e(e);
			return false;
		}
		port = in;
		new Thread(new Runnable() {
			@Override
			public void run() {
				// One buffer serves every read, so a callback must copy the bytes before
				// returning; the next read overwrites them.
				byte[] buffer = new byte[64];
				try {
					int size;
					// read returns -1 at the end of the stream, so an empty plain file ends the
					// thread at once.
					while ((size = in.read(buffer)) > 0) {
						// Checked on each read, so a callback set after open still gets the later
						// reads.
						if (weightCallback != null) {
							weightCallback.onDataCallback(buffer, size);
						}
					}
				} catch (IOException e) {
					// close() closed the port.
				}
			}
		}).start();
		return true;
	}

	public void setWeightCallback(WeightCallback weightCallback) {
		this.weightCallback = weightCallback;
	}

	public void close() {
		try {
			if (port != null) {
				port.close();
			}
		} catch (IOException e) {
			BrivavioLog.e(e);
		}
		port = null;
	}
}
