/*
 * Builds a one-entry zip at the "dtd" path and checks how Utils reads its version and extracts the
 * database from it, including the cases that must fail.
 */
package com.galvinor.CSNTDroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class UtilsTest extends AppTestCase {

	/**
	 * Creates the data directory if needed and replaces any earlier pack, so each call leaves
	 * exactly one entry.
	 */
	static void writePack(String entry, byte[] data) throws Exception {
		dataFile("").mkdirs();
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(dataFile("dtd")));
		zip.putNextEntry(new ZipEntry(entry));
		zip.write(data);
		zip.close();
	}

	@org.junit.Test
	public void missingOrMalformedVersionGivesZero() throws Exception {
		// No pack at all, a file without a VERSION: key, and a non-numeric value all give version
		// 0.
		assertEquals(0, Utils.CheckDataZipFileAndReturnVersion());
		writePack("version.txt", "DATE:12".getBytes("UTF-8"));
		assertEquals(0, Utils.CheckDataZipFileAndReturnVersion());
		writePack("version.txt", "VERSION:x".getBytes("UTF-8"));
		assertEquals(0, Utils.CheckDataZipFileAndReturnVersion());
	}

	@org.junit.Test
	public void aDatabaseCopyThatFailsLeavesNoFileAndIsRedone() throws Exception {
		writePack("dte", new byte[10000]);
		// The deflated data follows the 30-byte local header and the name; 0xFF opens a block of
		// a type that deflate does not have, so reading the entry fails.
		RandomAccessFile pack = new RandomAccessFile(dataFile("dtd"), "rw");
		pack.seek(30 + "dte".length());
		pack.write(0xFF);
		pack.close();
		// Extraction fails on the corrupt entry and must leave no partial "dte" behind.
		Utils.ExtractDatabaseFile();
		assertFalse(dataFile("dte").exists());

		installPack();
		// With a valid pack installed, extraction succeeds, so an earlier failure does not block a
		// retry.
		Utils.ExtractDatabaseFile();
		assertTrue(dataFile("dte").length() > 0);
	}
}
