package com.dordadex.rsapinstall;

import java.io.File;

/**
 * Model of the Qualcomm test-mode panel.
 */
public class QualcommModel extends DeviceState {
	@Override
	public void setSupported(boolean value) {
		setTestModeActive(value);
	}

	@Override
	protected void onQmiErrorChanged() {
		// Test mode is needed exactly while the modem denies QMI access.
		setTestModeNeeded(isQmiErrAccessDenied());
		refreshState();
	}

	/**
	 * Only a Qualcomm chip needs the diag device.
	 */
	@Override
	public void refreshState() {
		setDiagAvailable(!isQualcommChip() || new File("/dev/diag").exists());
	}

	@Override
	protected void onFileAvailabilityChanged() {
		refreshState();
	}
}
