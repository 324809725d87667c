/*
 * Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no package registry serves:
 * only the members this game calls. The transforms are drawn through MIDP 2.0 drawRegion.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Draws Nokia manipulations with drawRegion: the rotation turns and the flips are composed into an
 * axis matrix, and that matrix is matched against the eight MIDP transforms, so a rotation of 90
 * plus FLIP_HORIZONTAL gives TRANS_MIRROR_ROT270.
 */
public class DirectUtils {
	/** Each MIDP transform as the matrix {xx, xy, yx, yy}: x' = xx*x + xy*y, y' = yx*x + yy*y. */
	private static final int[][] AXES = {
		{1, 0, 0, 1}, {0, -1, 1, 0}, {-1, 0, 0, -1}, {0, 1, -1, 0},
		{-1, 0, 0, 1}, {0, -1, -1, 0}, {1, 0, 0, -1}, {0, 1, 1, 0}};
	private static final int[] TRANSFORMS = {
		Sprite.TRANS_NONE, Sprite.TRANS_ROT90, Sprite.TRANS_ROT180, Sprite.TRANS_ROT270,
		Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT180,
		Sprite.TRANS_MIRROR_ROT270};

	public static DirectGraphics getDirectGraphics(final Graphics g) {
		return new DirectGraphics() {
			public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
				g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), toTransform(manipulation), x, y, anchor);
			}
		};
	}

	/** The MIDP transform of a rotation (clockwise, in steps of 90) followed by the flips. */
	static int toTransform(int manipulation) {
		int xx = 1, xy = 0, yx = 0, yy = 1;
		for (int turns = (manipulation & 0x1ff) / 90 % 4; turns > 0; turns--) {
			int t = xx;
			xx = -yx;
			yx = t;
			t = xy;
			xy = -yy;
			yy = t;
		}
		if ((manipulation & DirectGraphics.FLIP_HORIZONTAL) != 0) {
			xx = -xx;
			xy = -xy;
		}
		if ((manipulation & DirectGraphics.FLIP_VERTICAL) != 0) {
			yx = -yx;
			yy = -yy;
		}
		for (int i = 0; i < AXES.length; i++) {
			if (AXES[i][0] == xx && AXES[i][1] == xy && AXES[i][2] == yx && AXES[i][3] == yy) {
				return TRANSFORMS[i];
			}
		}
		return Sprite.TRANS_NONE;
	}
}
