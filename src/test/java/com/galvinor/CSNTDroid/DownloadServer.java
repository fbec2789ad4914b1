/*
 * Starts stubs/download_server.py with python3 and the given options, and waits until its first
 * output line is "ready". close destroys the process and waits for it, so try-with-resources ends
 * the server with each test.
 */
package com.galvinor.CSNTDroid;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/** Runs stubs/download_server.py for one test. */
class DownloadServer implements AutoCloseable {
	private final Process process;

	DownloadServer(String... options) throws Exception {
		String[] command = new String[options.length + 2];
		command[0] = "python3";
		command[1] = "stubs/download_server.py";
		System.arraycopy(options, 0, command, 2, options.length);
		process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		// Blocks until the script prints a line; any other line, or null at end of stream, fails
		// the constructor.
		String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
		if (!"ready".equals(line)) {
			throw new IllegalStateException("download server did not start");
		}
	}

	@Override
	public void close() throws Exception {
		process.destroy();
		process.waitFor();
	}
}
