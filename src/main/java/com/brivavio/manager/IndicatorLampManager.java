/*
 * Switches the red and green lamp device files with "1" or "0"; failures are only logged.
 */
package com.brivavio.manager;

public class IndicatorLampManager {

	public static void redOn(boolean on) {
		Device.set("lamp_red", on ? "1" : "0");
	}

	public static void greenOn(boolean on) {
		Device.set("lamp_green", on ? "1" : "0");
	}
}
