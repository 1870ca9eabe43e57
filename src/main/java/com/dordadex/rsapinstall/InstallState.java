/*
 * Observable state of installation and of the SIM check, whose setters fire a property change
 * through propertySupport only when the value really changes. The SIM check task writes these
 * values, while subclasses decide how a check starts and what follows a change of the SIM connect
 * state. setSimConnectState calls onSimStateChanged after its listeners are notified, and only on
 * a change.
 */
package com.dordadex.rsapinstall;

import android.text.TextUtils;

public abstract class InstallState extends PropertyNotifier {

	private boolean afterInstall;

	public String getSimErrorString() {
		return simErrorString;
	}

	public boolean isSimCheckFinished() {
		return simCheckFinished;
	}

	public boolean isSystemFilesInstalled() {
		return systemFilesInstalled;
	}

	public void setSystemFilesInstalled(boolean systemFilesInstalled) {
		if (this.systemFilesInstalled != systemFilesInstalled) {
			boolean old = this.systemFilesInstalled;
			this.systemFilesInstalled = systemFilesInstalled;
			propertySupport.firePropertyChange("systemFilesInstalled", old, systemFilesInstalled);
		}
	}

	private String simErrorString;
	private boolean simCheckFinished;
	private boolean systemFilesInstalled;
	private boolean enabled = true;

	public String getRilWrapperDescription() {
		return rilWrapperDescription;
	}

	private String rilWrapperDescription;

	public InstallStatus getSocketConnectState() {
		return socketConnectState;
	}

	/**
	 * Both states start as FAIL, so a first set to FAIL fires no event.
	 */
	private InstallStatus socketConnectState = InstallStatus.FAIL;
	private InstallStatus simConnectState = InstallStatus.FAIL;

	public InstallStatus getSimConnectState() {
		return simConnectState;
	}

	public abstract void startCheck();

	/**
	 * Called from setSimConnectState only after a real change.
	 */
	protected abstract void onSimStateChanged();

	public abstract void checkSimState();

	public void setSocketConnectState(InstallStatus socketConnectState) {
		if (this.socketConnectState != socketConnectState) {
			InstallStatus old = this.socketConnectState;
			this.socketConnectState = socketConnectState;
			propertySupport.firePropertyChange("socketConnectState", old, socketConnectState);
		}
	}

	public void setSimConnectState(InstallStatus simConnectState) {
		if (this.simConnectState != simConnectState) {
			InstallStatus old = this.simConnectState;
			this.simConnectState = simConnectState;
			propertySupport.firePropertyChange("simConnectState", old, simConnectState);
			onSimStateChanged();
		}
	}

	public void setSimErrorString(String simErrorString) {
		// TextUtils.equals counts two nulls as equal, so passing null twice fires once, while a
		// change from null to an empty string does fire.
		if (!TextUtils.equals(this.simErrorString, simErrorString)) {
			String old = this.simErrorString;
			this.simErrorString = simErrorString;
			propertySupport.firePropertyChange("simErrorString", old, simErrorString);
		}
	}

	public void setRilWrapperDescription(String rilWrapperDescription) {
		if (!TextUtils.equals(this.rilWrapperDescription, rilWrapperDescription)) {
			String old = this.rilWrapperDescription;
			this.rilWrapperDescription = rilWrapperDescription;
			propertySupport.firePropertyChange("rilWrapperDescription", old, rilWrapperDescription);
		}
	}

	public void setAfterInstall(boolean afterInstall) {
		if (this.afterInstall != afterInstall) {
			boolean old = this.afterInstall;
			this.afterInstall = afterInstall;
			propertySupport.firePropertyChange("afterInstall", old, afterInstall);
		}
	}

	public boolean isAfterInstall() {
		return afterInstall;
	}

	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * Unlike the other setters, this one fires no change event.
	 */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setSimCheckFinished(boolean simCheckFinished) {
		if (this.simCheckFinished != simCheckFinished) {
			boolean old = this.simCheckFinished;
			this.simCheckFinished = simCheckFinished;
			propertySupport.firePropertyChange("simCheckFinished", old, simCheckFinished);
		}
	}
}
