/*
 * Drives the conveyor device through Device. open and close both write stop, and revolve runs it
 * for a given time.
 */
package com.brivavio.manager;

/**
 * The conveyor: its device takes "1" to run and "0" to stop.
 */
public class TransporterManager {

	private static TransporterManager instance = null;

	public static TransporterManager getInstance() {
		if (instance == null) {
			instance = new TransporterManager();
		}
		return instance;
	}

	public static void destroyInstance() {
		instance = null;
	}

	/**
	 * Stops the conveyor; false when its device is missing.
	 */
	public boolean open() {
		return Device.set("transporter", "0");
	}

	/**
	 * Blocks the caller for ms milliseconds. The finally writes "0" even when the sleep is
	 * interrupted or rejects a negative ms, so the stop write is always attempted. Write failures
	 * are logged, not thrown.
	 */
	public void revolve(int ms) throws InterruptedException {
		Device.set("transporter", "1");
		try {
			Thread.sleep(ms);
		} finally {
			Device.set("transporter", "0");
		}
	}

	public void close() {
		Device.set("transporter", "0");
	}
}
