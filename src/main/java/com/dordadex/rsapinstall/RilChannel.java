package com.dordadex.rsapinstall;

import android.util.Log;

import com.shell.client.ShellClient;
import com.shell.client.errors.ShellException;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Talks to the RIL wrapper through the helper executable that the app ships among its native
 * libraries. The helper reads RilMessages on its stdin and writes them on its stdout.
 */
public class RilChannel {
	static final String HELPER = "librsapcheck.so";

	private final String dir;
	private Process process;
	private DataInputStream input;
	private OutputStream output;

	public RilChannel(String dir) {
		this.dir = dir;
	}

	/**
	 * Applies the detected library's policy script now, so the wrapper's socket can be reached
	 * before the next boot runs it from su.d.
	 */
	protected void injectSepolicy(String dir) {
		RilDetector.RilLibrary library = RilDetector.getLibrary(RilDetector.detectRil());
		if (library == null || library.script == null || !SystemUtils.isSelinuxEnforcing()) {
			return;
		}
		try {
			SystemUtils.runScriptOrThrow(library.script, new String[1]);
		} catch (Exception e) {
			Log.e("RilChannel", "injectSepolicy", e);
		}
	}

	protected boolean hasHtcRil() {
		return RilDetector.detectRil() == RilDetector.RilType.HTC_RIL;
	}

	/**
	 * Starts the helper, through su when asRoot; htcRil adds the argument "htc".
	 * @throws ShellException if root access is refused.
	 */
	protected void startHelper(boolean asRoot, boolean htcRil) throws IOException, ShellException {
		String helper = new File(dir, HELPER).getAbsolutePath() + (htcRil ? " htc" : "");
		ProcessBuilder builder;
		if (asRoot) {
			if (!ShellClient.isAccessGiven()) {
				throw new ShellException("root access refused");
			}
			builder = new ProcessBuilder("su", "-c", helper);
		} else {
			builder = new ProcessBuilder(helper.split(" "));
		}
		process = builder.redirectError(ProcessBuilder.Redirect.INHERIT).start();
		input = new DataInputStream(new BufferedInputStream(process.getInputStream()));
		output = process.getOutputStream();
	}

	protected void startReader() {
		Thread reader = new Thread("RilChannel") {
			@Override
			public void run() {
				try {
					readLoop();
				} catch (IOException e) {
					Log.e("RilChannel", "readLoop", e);
				}
			}
		};
		reader.setDaemon(true);
		reader.start();
	}

	/**
	 * Hands each message of the helper to onMessage until its output ends.
	 */
	protected void readLoop() throws IOException {
		RilMessage message;
		while ((message = RilMessage.read(input)) != null) {
			onMessage(message);
		}
	}

	protected void onMessage(RilMessage message) {
	}

	/**
	 * A helper that has ended takes nothing; its answer then times out.
	 */
	public void writeMessage(RilMessage message) {
		try {
			message.write(output);
		} catch (IOException e) {
			Log.e("RilChannel", "writeMessage", e);
		}
	}

	public void stop() throws IOException {
		output.close();
		process.destroy();
	}
}
