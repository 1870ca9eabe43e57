/*
 * Starts a check by resetting every check property and the device access-denied flag, then
 * launches a CheckSimTask only when system files are installed; otherwise simCheckFinished stays
 * false. Its hooks clear the choice state's RIL wrapper description after a SIM success, or when
 * isQualcommChip is false.
 */
package com.dordadex.rsapinstall;

public class CheckState extends InstallState {
	@Override
	public void startCheck() {
		setSimCheckFinished(false);
		setRilWrapperDescription("");
		setSocketConnectState(InstallStatus.FAIL);
		setSimConnectState(InstallStatus.FAIL);
		setSimErrorString("");
		AppState.getDeviceState().setQmiErrAccessDenied(false);
		if (isSystemFilesInstalled()) {
			new CheckSimTask().execute();
		}
	}

	@Override
	protected void onSimStateChanged() {
		if (getSimConnectState() == InstallStatus.SUCCESS) {
			AppState.getChoiceState().setRilWrapperDescription(null);
		}
	}

	@Override
	public void checkSimState() {
		if (!AppState.getDeviceState().isQualcommChip()) {
			AppState.getChoiceState().setRilWrapperDescription(null);
		}
	}
}
