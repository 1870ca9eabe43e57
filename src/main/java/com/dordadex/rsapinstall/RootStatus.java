/*
 * Holds root access and device facts for observers. registerActivityListener waits for the first
 * non-null activity from AppState, then starts rootCheckTask and removes itself. The task asks
 * ShellClient for access on a worker thread and stores the answer through setRooted on the UI
 * thread. The package check runs at the same moment, synchronously.
 */
package com.dordadex.rsapinstall;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.dordadex.rsapinstall.RilDetector.RilType;
import com.shell.client.ShellClient;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public class RootStatus extends PropertyNotifier {

	private PropertyChangeListener activityListener;
	
	/**
	 * Built once per RootStatus and run once; an AsyncTask throws if executed a second time, which
	 * is why the activity listener unregisters after starting it.
	 */
	AsyncTask<Void, Void, Boolean> rootCheckTask = new AsyncTask<Void, Void, Boolean>() {
		
		protected Boolean runRootCheck(Void... params) {
			return ShellClient.isAccessGiven();
		}

		protected void onRootResult(Boolean rooted) {
			setRooted(rooted);
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			return runRootCheck(params);
		};
		
		@Override
		protected void onPostExecute(Boolean result) {
			onRootResult(result);
		};
		
	};

	/**
	 * Starts true, so observers see a rooted event only when the check answers false.
	 */
	private boolean rooted = true;
	private boolean superSuInstalled;
	

	private void startRootCheck(Context context) {
		rootCheckTask.execute();
		superSuInstalled = SystemUtils.isPackageInstalled(context, "eu.chainfire.supersu");
	}

	public void registerActivityListener() {
		activityListener = new PropertyChangeListener() {
			
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				// Events that still carry no activity are ignored and the listener stays
				// registered.
				if (AppState.getActivity() != null) {
					startRootCheck(AppState.getActivity());
					AppState.removeListener("activity", activityListener);
				}
			}
		};

		AppState.addListener("activity", activityListener);
	}

	public boolean isRooted() {
		return rooted;
	}

	public void setRooted(boolean rooted) {
		if (this.rooted != rooted) {
			boolean old = this.rooted;
			this.rooted = rooted;
			propertySupport.firePropertyChange("rooted", old, rooted);
		}
	}

	public String getDeviceModel() {
		return Build.MANUFACTURER + " " + Build.MODEL;
	}

	public boolean isSuperSuInstalled() {
		return superSuInstalled;
	}
	
	public RilType getRilType() {
		return RilDetector.detectRil();
	}
}
