/*
 * Checks that getFileMD5 gives the standard MD5 of a file's bytes as a lowercase hex string, and
 * that a file that does not exist gives null rather than an exception.
 */
package com.ixvalio.gamecenter.util;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class FileUtilsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void md5OfKnownFile() throws Exception {
		File file = folder.newFile("getAccessCookie_backup.lua");
		FileOutputStream out = new FileOutputStream(file);
		out.write("The quick brown fox jumps over the lazy dog".getBytes("UTF-8"));
		out.close();

		// This is the well-known MD5 of that sentence's UTF-8 bytes, written as 32 lowercase hex
		// digits.
		assertEquals("9e107d9d372bb6826bd81d3542a419d6", FileUtils.getFileMD5(file));
	}

	@Test
	public void md5OfMissingFileIsNull() {
		assertNull(FileUtils.getFileMD5(new File(folder.getRoot(), "libxwalkcore.zip")));
	}
}
