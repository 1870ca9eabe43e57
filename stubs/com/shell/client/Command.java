// Stand-in for the root shell library's command: its lines, and the callbacks through which a
// shell reports the command's output and end.
package com.shell.client;

public class Command {
	final int id;
	final String[] lines;

	/**
	 * The library's flag is not used by this stand-in.
	 */
	public Command(int id, boolean flag, String... lines) {
		this.id = id;
		this.lines = lines;
	}

	/** The command completed with exitCode. */
	public void commandCompleted(int id, int exitCode) {
	}

	/** The command was terminated. */
	public void commandTerminated(int id, String reason) {
	}

	/** One line of output. */
	public void commandOutput(int id, String line) {
	}
}
