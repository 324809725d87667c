/*
 * Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no package registry serves:
 * only the members this game calls. The backlight is a device that the emulator lacks.
 */
package com.nokia.mid.ui;

/**
 * setLights does nothing here; on a Nokia phone it sets the backlight level.
 */
public class DeviceControl {
	/** Sets light number num to the given level; there is no light to set here. */
	public static void setLights(int num, int level) {
	}
}
