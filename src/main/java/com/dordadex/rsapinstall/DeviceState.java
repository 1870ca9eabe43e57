/*
 * Holds five boolean flags about the device and publishes each change as a named property event
 * through the inherited propertySupport. The flags are diag availability, file availability,
 * whether test mode is needed, whether it is active, and a QMI access-denied error. Each setter
 * writes its field only when the new value differs, then fires the event with the old and new
 * values. The file-availability and QMI-error setters then also call an abstract hook that
 * subclasses implement. The active test-mode flag is saved to the default shared preferences, and
 * registerActivityListener reloads it whenever the "activity" application property changes.
 */
package com.dordadex.rsapinstall;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dordadex.rsapinstall.RilDetector.RilType;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;

public abstract class DeviceState extends PropertyNotifier {
	/**
	 * Diag and file availability start as true, so only a first call with false fires an event;
	 * the test-mode and QMI flags start as false.
	 */
	private boolean diagAvailable = true;
	private boolean fileAvailable = true;
	private boolean testModeNeeded;
	private boolean testModeActive;
	private boolean qmiErrAccessDenied;
	
	/**
	 * Must be called for the saved test mode to be restored. The listener ignores the event's
	 * values and reads the current activity from AppState when the event arrives.
	 */
	public void registerActivityListener() {
		AppState.addListener("activity", new PropertyChangeListener() {
		
			@Override
			public void propertyChange(PropertyChangeEvent e) {
				restoreTestMode(AppState.getActivity());				
			}
		});
	}

    /**
     * The RIL types that isQualcommChip counts as Qualcomm.
     */
    private final static RilType[] qmiModels  = new RilType[] {
    	RilType.QC_QMI,
    	RilType.QC_QMI_LGE, 
    	RilType.QC_QMI_VENDOR,
    	RilType.QC_QMI64,
    	RilType.QC_QMI64_VENDOR,
    	RilType.QC_QMI64_VENDOR_HAL
    };
    
	public abstract void setSupported(boolean value);
	
	public void setQmiErrAccessDenied(boolean value) {
		if (qmiErrAccessDenied != value) {
			boolean oldValue = qmiErrAccessDenied;
			this.qmiErrAccessDenied = value;
			// Listeners receive the event before the subclass hook runs, so both see the new
			// value.
			propertySupport.firePropertyChange("qmiErrAccessDenied", oldValue, value);
			onQmiErrorChanged();
		}
	}
	
	public abstract void refreshState();
	
	public void setDiagAvailable(boolean value) {
		if (diagAvailable != value) {
			boolean oldValue = diagAvailable;
			this.diagAvailable = value;
			propertySupport.firePropertyChange("diagAvailable", oldValue, value);
		}	
	}
		
	public void setFileAvailable(boolean value) {
		if (fileAvailable != value) {
			boolean oldValue = fileAvailable;
			this.fileAvailable = value;
			propertySupport.firePropertyChange("fileAvailable", oldValue, value);
			onFileAvailabilityChanged();
		}				
	}

	protected Activity getActivity() {
		return AppState.getActivity();
	}

	public boolean isQualcommChip() {
		// Detects the RIL again on every call; any type outside the six listed gives false.
		return Arrays.asList(qmiModels).contains(RilDetector.detectRil());
	}

	public void setTestModeNeeded(boolean value) {
		if (testModeNeeded != value) {
			boolean oldValue = testModeNeeded;
			this.testModeNeeded = value;
			propertySupport.firePropertyChange("testModeNeeded", oldValue, value);
		}
	}

	public boolean isQmiErrAccessDenied() {
		return qmiErrAccessDenied;
	}

	protected abstract void onQmiErrorChanged();

	/**
	 * A null activity skips the restore, and a missing preference reads as false. Because this
	 * goes through setTestModeActive, a stored value equal to the current one fires no event.
	 */
	private void restoreTestMode(Activity activity) {
		if (activity != null) {
			setTestModeActive(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("testModeActive", false));
		}
	}
	
	/**
	 * Listeners are notified before the value is written. The write happens only while an activity
	 * is registered; with none, the change stays in memory only. commit writes synchronously.
	 */
	@SuppressLint("CommitPrefEdits")
	public void setTestModeActive(boolean value) {
		if (testModeActive != value) {
			boolean oldValue = testModeActive;
			this.testModeActive = value;
			propertySupport.firePropertyChange("testModeActive", oldValue, value);
			if (AppState.getActivity() != null) {
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(AppState.getActivity());
				SharedPreferences.Editor editor = sp.edit();
				editor.putBoolean("testModeActive", value);
				editor.commit();
			}
		}
		
	}

	public boolean isDiagAvailable() {
		return diagAvailable;
	}
	
	public boolean isFileAvailable() {
		return fileAvailable;
	}

	protected abstract void onFileAvailabilityChanged();

	public boolean isTestModeNeeded() {
		return testModeNeeded;
	}

	public boolean isTestModeActive() {
		return testModeActive;
	}
}
