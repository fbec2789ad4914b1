/*
 * Base for the Robolectric tests. Before each test it makes AsyncTask work run at once on the
 * calling thread and resets the static question language to "lv", which other tests change.
 * Helpers resolve files in the app's data folder on external storage, copy the built sample pack
 * there, and run pending main-looper work.
 */
package com.galvinor.CSNTDroid;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** Runs AsyncTask work in line and places the sample data pack where the app looks for it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	@Before
	public void runTasksInLine() {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		SettingsActivity.USER_LOCALE = "lv";
	}

	static File dataFile(String name) {
		return new File(Environment.getExternalStorageDirectory(), ConfigSettings.BASE_DIR + "/" + name);
	}

	static void installPack() throws Exception {
		File pack = dataFile(ConfigSettings.DATA_ZIP_FILE_NAME);
		pack.getParentFile().mkdirs();
		Files.copy(new File("target/dtd").toPath(), pack.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
