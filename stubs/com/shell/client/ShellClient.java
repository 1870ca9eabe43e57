// Stand-in for the root shell library: this class gives shells, closes them, logs, and answers
// the file, root and process questions.
package com.shell.client;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class ShellClient {
	private static Shell shell;
	private static Shell rootShell;

	/**
	 * A shell: a root one, through su, when root is true. One of each kind stays open until reset.
	 */
	public static synchronized Shell getShell(boolean root) throws IOException {
		Shell current = root ? rootShell : shell;
		if (current == null || !current.isAlive()) {
			current = new Shell(root ? "su" : "sh");
			if (root) {
				rootShell = current;
			} else {
				shell = current;
			}
		}
		return current;
	}

	/**
	 * Closes all shells.
	 */
	public static synchronized void reset() throws IOException {
		for (Shell open : new Shell[] { shell, rootShell }) {
			if (open != null) {
				open.close();
			}
		}
		shell = null;
		rootShell = null;
	}

	public static void log(String tag, String text) {
		Log.d(tag, text);
	}

	public static boolean exists(String path) {
		return new File(path).exists();
	}

	/**
	 * Whether root access is granted: a command in the root shell runs as uid 0.
	 */
	public static boolean isAccessGiven() {
		final StringBuilder out = new StringBuilder();
		final int[] exit = { -1 };
		try {
			getShell(true).add(new Command(0, false, "id -u") {
				@Override
				public void commandCompleted(int id, int exitCode) {
					exit[0] = exitCode;
				}

				@Override
				public void commandOutput(int id, String line) {
					out.append(line);
				}
			});
		} catch (IOException e) {
			return false;
		}
		return exit[0] == 0 && out.toString().trim().equals("0");
	}

	/**
	 * Whether a process of that name runs.
	 */
	public static boolean isProcessRunning(String name) {
		File[] processes = new File("/proc").listFiles();
		if (processes != null) {
			for (File process : processes) {
				try {
					if (new String(Files.readAllBytes(Paths.get(process.getPath(), "comm"))).trim().equals(name)) {
						return true;
					}
				} catch (IOException e) {
					// not a process, or gone
				}
			}
		}
		return false;
	}
}
