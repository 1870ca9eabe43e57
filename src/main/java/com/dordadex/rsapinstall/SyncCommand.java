/*
 * Runs a shell command through ShellClient's Command callbacks and lets a caller block until it
 * ends. Completion or termination releases a zero-permit semaphore that awaitExitCode waits on.
 * Output lines are collected and returned by toString.
 */
package com.dordadex.rsapinstall;

import com.shell.client.Command;
import com.shell.client.ShellClient;

import java.util.concurrent.Semaphore;

final class SyncCommand extends Command {
	
	SyncCommand(int id, String... command) {
		super(id, false, command);
	}

	/**
	 * Blocks until a callback releases the semaphore. A termination throws with its message;
	 * otherwise the exit code is returned.
	 */
	public int awaitExitCode() throws Exception {
		semaphore.acquire();
		if (errorMessage != null) {
			throw new Exception("Failed: " + errorMessage);
		}		
		return exitCode;
	}

	private Semaphore semaphore = new Semaphore(0);
	private StringBuilder stringBuilder = new StringBuilder();
	private int exitCode = -1;
	private String errorMessage;
	
	@Override
	public void commandCompleted(int id, int exitCode) {
		this.exitCode = exitCode;
		semaphore.release();
	}

	
	@Override
	public void commandTerminated(int errno, String message) {
		errorMessage = message;
		semaphore.release();
	}

	@Override
	public void commandOutput(int id, String line) {
		stringBuilder.append(line).append('\n');
		ShellClient.log("Command", "ID: "+id+", "+line);
	}

	@Override
	public String toString() {
		return stringBuilder.toString();
	}
}
