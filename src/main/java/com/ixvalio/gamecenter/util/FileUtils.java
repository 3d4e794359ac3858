/*
 * Wraps java.io streams for whole-file work. Each method opens its own streams, moves data through
 * a fixed buffer, and closes them in finally through close. Read and copy failures print a stack
 * trace and come back as null or false rather than as exceptions.
 */
package com.ixvalio.gamecenter.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.security.MessageDigest;

/**
 * File helpers: md5 digest, copy, rename and reading a text file.
 */
public class FileUtils {

	/**
	 * Lowercase 32-digit hex md5 of the file's bytes, or null when it cannot be read.
	 */
	public static String getFileMD5(File file) {
		// A directory or a missing file returns null before any stream is opened.
		if (file == null || !file.isFile()) {
			return null;
		}
		InputStream in = null;
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			in = new FileInputStream(file);
			byte[] buffer = new byte[8192];
			int len;
			// The digest is fed chunk by chunk, so a large file does not need to fit in memory.
			while ((len = in.read(buffer)) != -1) {
				digest.update(buffer, 0, len);
			}
			StringBuilder sb = new StringBuilder();
			for (byte b : digest.digest()) {
				// b & 0xff turns the signed byte into 0..255, so -1 prints as ff and not ffffffff;
				// %02x pads 0x0a to 0a, which keeps the result at 32 characters.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			close(in);
		}
	}

	/**
	 * Copies fromPath to toPath, replacing it; creates the target's folder if needed.
	 */
	public static boolean copyFile(String fromPath, String toPath) {
		InputStream in = null;
		OutputStream out = null;
		try {
			File to = new File(toPath);
			// A bare file name has no parent, so no folder is created for it.
			if (to.getParentFile() != null) {
				to.getParentFile().mkdirs();
			}
			in = new FileInputStream(fromPath);
			// An existing target is truncated here. A missing source already threw
			// FileNotFoundException, an IOException, which gives false.
			out = new FileOutputStream(to);
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			// Either stream may still be null if opening failed; close skips nulls.
			close(in);
			close(out);
		}
	}

	/**
	 * Moves from to to, replacing an existing file.
	 */
	public static boolean rename(String from, String to) {
		File target = new File(to);
		// The existing target is removed first so renameTo can take its place; the return value
		// reports only the rename.
		if (target.exists()) {
			target.delete();
		}
		return new File(from).renameTo(target);
	}

	/**
	 * The file's text as UTF-8, or null when it is missing or cannot be read.
	 */
	public static StringBuilder readFile(String path) {
		File file = new File(path);
		if (!file.isFile()) {
			return null;
		}
		Reader reader = null;
		try {
			// The charset is named so the result does not depend on the platform default.
			reader = new InputStreamReader(new FileInputStream(file), "UTF-8");
			StringBuilder sb = new StringBuilder();
			char[] buffer = new char[4096];
			int len;
			while ((len = reader.read(buffer)) != -1) {
				sb.append(buffer, 0, len);
			}
			return sb;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			close(reader);
		}
	}

	/**
	 * A null argument is skipped, and errors thrown by close itself are dropped.
	 */
	private static void close(java.io.Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
			}
		}
	}
}
