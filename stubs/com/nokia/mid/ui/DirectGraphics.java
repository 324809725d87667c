/*
 * Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no package registry serves:
 * only the members this game calls.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/**
 * The constants keep Nokia's values, but drawImage counts rotation clockwise, whereas Nokia's
 * ROTATE_90 turns counter-clockwise.
 */
public interface DirectGraphics {
	int FLIP_HORIZONTAL = 8192;
	int FLIP_VERTICAL = 16384;
	int ROTATE_90 = 90;
	int ROTATE_180 = 180;
	int ROTATE_270 = 270;

	/**
	 * Draws img at (x,y) by anchor, rotated by the angle in the low bits (as the game's own
	 * applyTransform counts it, clockwise) and then flipped by the flip bits.
	 */
	void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
