// Stand-in for the root shell library's shell: one sh or su process that runs the commands'
// lines for real, with stderr merged into the output.
package com.shell.client;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.io.OutputStreamWriter;

public class Shell {
	private static final String END = "--end-of-command--";

	private final Process process;
	private final Writer input;
	private final BufferedReader output;

	public Shell(String shell) throws IOException {
		process = new ProcessBuilder(shell).redirectErrorStream(true).start();
		input = new OutputStreamWriter(process.getOutputStream());
		output = new BufferedReader(new InputStreamReader(process.getInputStream()));
	}

	public boolean isAlive() {
		return process.isAlive();
	}

	/**
	 * Runs the command's lines and reports each output line, then the exit code of the last
	 * line; a shell that ends meanwhile reports the command as terminated.
	 */
	public synchronized void add(Command command) {
		try {
			for (String line : command.lines) {
				input.write(line + "\n");
			}
			input.write("echo " + END + " $?\n");
			input.flush();
			String line;
			while ((line = output.readLine()) != null) {
				int end = line.indexOf(END);
				if (end < 0) {
					command.commandOutput(command.id, line);
					continue;
				}
				if (end > 0) {
					command.commandOutput(command.id, line.substring(0, end));
				}
				command.commandCompleted(command.id, Integer.parseInt(line.substring(end + END.length()).trim()));
				return;
			}
			command.commandTerminated(command.id, "shell ended");
		} catch (IOException e) {
			command.commandTerminated(command.id, "shell ended: " + e.getMessage());
		}
	}

	public void close() throws IOException {
		input.close();
		process.destroy();
	}
}
