/*
 * Static fields holding one game's id, version, screen and divider, shared across the process.
 */
package com.ixvalio.gamecenter.data;

public class PushData {
	public static String gid;
	public static String version;
	public static String screen;
	public static String divider;
}
