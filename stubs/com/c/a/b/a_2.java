// Stand-in for the root shell library's command: its lines, and the callbacks through which a
// shell reports the command's output and end.
package com.c.a.b;

public class a_2 {
	final int id;
	final String[] lines;

	/**
	 * The flag of the packed library is not used by this stand-in.
	 */
	public a_2(int id, boolean flag, String... lines) {
		this.id = id;
		this.lines = lines;
	}

	/** The command completed with exitCode. */
	public void a(int id, int exitCode) {
	}

	/** The command was terminated. */
	public void a(int id, String reason) {
	}

	/** One line of output. */
	public void b(int id, String line) {
	}
}
