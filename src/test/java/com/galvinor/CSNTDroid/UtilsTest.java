package com.galvinor.CSNTDroid;

import static org.junit.Assert.assertEquals;

import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class UtilsTest extends AppTestCase {

	static void writePack(String versionLine) throws Exception {
		dataFile("").mkdirs();
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(dataFile("dtd")));
		zip.putNextEntry(new ZipEntry("version.txt"));
		zip.write(versionLine.getBytes("UTF-8"));
		zip.close();
	}

	@org.junit.Test
	public void missingOrMalformedVersionGivesZero() throws Exception {
		assertEquals(0, Utils.CheckDataZipFileAndReturnVersion());
		writePack("DATE:12");
		assertEquals(0, Utils.CheckDataZipFileAndReturnVersion());
		writePack("VERSION:x");
		assertEquals(0, Utils.CheckDataZipFileAndReturnVersion());
	}
}
