package com.dordadex.rsapinstall;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class RootShell extends RilChannel {
	private BlockingQueue<RilMessage> responseQueue;
	// Written by the reader thread while the check reads and clears it.
	private List<String> outputLines = new CopyOnWriteArrayList<String>();

	RootShell(String name) {
		super(name);
		responseQueue = new LinkedBlockingQueue<RilMessage>();
		injectSepolicy(name);
	}

	/**
	 * Returns null if nothing arrives within the timeout, given in milliseconds.
	 */
	public RilMessage pollResponse(long timeout) throws InterruptedException {
		return responseQueue.poll(timeout, TimeUnit.MILLISECONDS);
	}

	@Override
	protected void readLoop() throws IOException {
		responseQueue.add(new RilMessage.NullMessage());       // signal that the reader has started
		super.readLoop();
	}

	@Override
	protected void onMessage(RilMessage message) {
		// text output is collected, types -14 to -12 are dropped, the rest is queued
		switch (message.getType()) {
		// TEXT messages are TextMessage instances. Their text is collected for getOutputLines
		// instead of being queued.
		case RilMessage.TEXT:
			outputLines.add(((RilMessage.TextMessage) message).getText());
			break;
		case -14:
		case -13:
		case -12:
			break;
		default:
			responseQueue.add(message);
			break;
		}
	}

	public void start() throws IOException, com.shell.client.errors.ShellException {
		super.startHelper(true, hasHtcRil());
		super.startReader();

		try {
			// Waits up to 5 seconds for the start signal queued by readLoop. An interrupt is
			// rethrown as IOException.
			if (pollResponse(5000) == null) {
				throw new IOException("Thread start error");
			}
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
	}

	public List<String> getOutputLines() {
		// Returns the list itself, which keeps growing until clearOutput is called.
		return outputLines;
	}

	public void clearOutput() {
		outputLines.clear();
	}
}
