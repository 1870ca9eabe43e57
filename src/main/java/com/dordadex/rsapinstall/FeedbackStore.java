/*
 * Records device check results for sending and stores them as JSON in feedback.json under the
 * app's files directory, in two lists: pending and sent. refresh adds a new record to pending.
 * loadFeedback replaces both lists from the file. A sender takes getNextPending and then calls
 * moveToResults. Each added or moved record rewrites the whole file, and each public method locks
 * the store.
 */
package com.dordadex.rsapinstall;

import android.os.Build;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/**
 * The check results to report to the backend: the pending ones and those sent already, kept in
 * the app's private storage. The service thread and the UI thread both use it.
 */
public class FeedbackStore {
	private List<FeedbackData> pending = new ArrayList<FeedbackData>();
	private List<FeedbackData> sent = new ArrayList<FeedbackData>();

	/**
	 * Timestamps are written to the second, with no time zone.
	 */
	private static final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();

	private static File getFile() {
		return new File(InstallerApplication.getContext().getFilesDir(), "feedback.json");
	}

	/**
	 * Build fields and the radio version may be null; they are stored as empty strings.
	 */
	private static String orEmpty(String value) {
		return value == null ? "" : value;
	}

	/**
	 * Records the result of a check that ran after an install, unless an equal one is pending or
	 * sent already.
	 */
	public synchronized void refresh() {
		InstallState state = AppState.getInstallState();
		if (!state.isAfterInstall()) {
			return;
		}
		FeedbackData data = new FeedbackData();
		data.setManufacturer(orEmpty(Build.MANUFACTURER));
		data.setModel(orEmpty(Build.MODEL));
		data.setProduct(orEmpty(Build.PRODUCT));
		data.setDevice(orEmpty(Build.DEVICE));
		data.setDisplay(orEmpty(Build.DISPLAY));
		data.setRadio(orEmpty(Build.getRadioVersion()));
		data.setRilOption(RilDetector.detectRil() + ":" + AppState.getChoiceState().getSelection());
		data.setOk(state.getSimConnectState() == InstallStatus.SUCCESS);
		data.setDate(new Timestamp(System.currentTimeMillis()));
		data.setInfo(orEmpty(state.getSimErrorString()));
		// Equality is FeedbackData's own. A matching record is dropped, but the service is still
		// started.
		if (!pending.contains(data) && !sent.contains(data)) {
			pending.add(data);
			store();
		}
		FeedbackService.startWhenConnected(InstallerApplication.getContext());
	}

	public synchronized void loadFeedback() {
		File file = getFile();
		if (file.exists()) {
			try (Reader reader = new FileReader(file)) {
				// Gson fills a fresh store from the file. On any failure, the lists in memory stay
				// as they were.
				FeedbackStore stored = gson.fromJson(reader, FeedbackStore.class);
				pending = stored.pending;
				sent = stored.sent;
			} catch (Exception e) {
				Log.e("FeedbackStore", "loadFeedback", e);
			}
		}
		if (!pending.isEmpty()) {
			FeedbackService.startWhenConnected(InstallerApplication.getContext());
		}
	}

	public synchronized FeedbackData getNextPending() {
		// The record stays pending until moveToResults removes it, so repeated calls return the
		// same one.
		return pending.isEmpty() ? null : pending.get(0);
	}

	public synchronized void moveToResults(FeedbackData data) {
		pending.remove(data);
		sent.add(data);
		store();
	}

	/**
	 * Callers hold the store's lock; a write error is only logged.
	 */
	private void store() {
		try (Writer writer = new FileWriter(getFile())) {
			gson.toJson(this, writer);
		} catch (IOException e) {
			Log.e("FeedbackStore", "store", e);
		}
	}
}
