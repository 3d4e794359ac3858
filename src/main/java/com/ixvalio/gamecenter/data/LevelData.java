/*
 * Maps a player level to an opaque ARGB color by band; level 8 falls in the 7-to-10 band.
 */
package com.ixvalio.gamecenter.data;

public class LevelData {

	public static int getLevelColor(int level) {
		int color = 0;
		// Zero and negative levels land in this first band too.
		if (level <= 2) {
			color = 0xff43b56b;
		} else if (level <= 6) {
			color = 0xff32a5e7;
		} else if (level <= 10) {
			color = 0xffeea313;
		} else if (level <= 14) {
			color = 0xfff56313;
		} else {
			color = 0xffea5246;
		}
		return color;
	}
}
