package com.dordadex.rsapinstall;

import android.app.Activity;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/**
 * Holds the application-wide state objects and the property change listeners.
 */
public class AppState {
	private static PropertyChangeSupport listeners =
			new PropertyChangeSupport(new Integer(0));
	private static boolean initialized;
	private static RootStatus rootStatus;
	private static InstallerBase choiceState;
	private static InstallState installState;
	private static DeviceState deviceState;
	private static FeedbackStore feedbackStore;
	private static Activity currentActivity;

	public static Activity getActivity() {
		return currentActivity;
	}

	public static void setActivity(Activity activity) {
		Activity old = currentActivity;
		currentActivity = activity;
		// Initialization runs before the event fires, so the state objects' activity listeners are
		// already registered and receive it.
		ensureInit();
		// Fires only when the activity reference changes.
		if (old != activity) {
			listeners.firePropertyChange("activity", old, activity);
		}
	}

	/**
	 * Adds a listener for the specified property.
	 * @param name Name of the property to listen to.
	 * @param listener The listener to be notified.
	 */
	public static void addListener(String name, PropertyChangeListener listener) {
		listeners.addPropertyChangeListener(name, listener);
	}

	/**
	 * Returns the root status object.
	 * @return A root status instance.
	 */
	public static RootStatus getRootStatus() {
		ensureInit();
		return rootStatus;
	}

	/**
	 * Removes the specified listener for the UI property.
	 * @param name Name of the property that was listened to.
	 * @param listener The listener to remove.
	 */
	public static void removeListener(String name, 
			PropertyChangeListener listener) {
		listeners.removePropertyChangeListener(name, listener);
	}

	public static InstallerBase getChoiceState() {
		ensureInit();
		return choiceState;
	}

	public static InstallState getInstallState() {
		ensureInit();
		return installState;
	}

	public static DeviceState getDeviceState() {
		ensureInit();
		return deviceState;
	}

	public static FeedbackStore getFeedbackStore() {
		ensureInit();
		return feedbackStore;
	}

	private static void ensureInit() {
		if (!initialized) {
			// The flag is set first, so a call back into AppState during construction or listener
			// setup does not start initialization again.
			initialized = true;
			rootStatus = new RootStatus();
			choiceState = new InstallDialogs();
			installState = new CheckState();
			deviceState = new QualcommModel();
			feedbackStore = new FeedbackStore();
			// Listeners are registered only after every state object exists.
			rootStatus.registerActivityListener();
			deviceState.registerActivityListener();
			feedbackStore.loadFeedback();
		}
	}
}
