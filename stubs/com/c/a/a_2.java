// Stand-in for the root shell library that the app calls under its packed names: this class
// gives shells, closes them, logs, and answers the file, root and process questions.
package com.c.a;

import android.util.Log;

import com.c.a.b.c;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class a_2 {
	private static c shell;
	private static c rootShell;

	/**
	 * A shell: a root one, through su, when root is true. One of each kind stays open until a().
	 */
	public static synchronized c b(boolean root) throws IOException {
		c current = root ? rootShell : shell;
		if (current == null || !current.isAlive()) {
			current = new c(root ? "su" : "sh");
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
	public static synchronized void a() throws IOException {
		for (c open : new c[] { shell, rootShell }) {
			if (open != null) {
				open.close();
			}
		}
		shell = null;
		rootShell = null;
	}

	public static void a(String tag, String text) {
		Log.d(tag, text);
	}

	public static boolean c(String path) {
		return new File(path).exists();
	}

	/**
	 * Whether root access is granted: a command in the root shell runs as uid 0.
	 */
	public static boolean d() {
		final StringBuilder out = new StringBuilder();
		final int[] exit = { -1 };
		try {
			b(true).a(new com.c.a.b.a_2(0, false, "id -u") {
				@Override
				public void a(int id, int exitCode) {
					exit[0] = exitCode;
				}

				@Override
				public void b(int id, String line) {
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
	public static boolean d(String name) {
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
