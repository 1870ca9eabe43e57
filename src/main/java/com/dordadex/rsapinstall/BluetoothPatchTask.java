package com.dordadex.rsapinstall;

/**
 * Reverts the Bluetooth patch on the running system: the backup goes back over
 * /system/lib/hw/bluetooth.default.so, as BtUninstallZipTask's script does in recovery.
 */
class BluetoothPatchTask extends BaseInstallTask {

	protected Boolean revert(Void... params) {
		try {
			publishProgress(0);
			if (MainActivity.hasBluetoothBackup()) {
				remountRw("/system/lib/hw/bluetooth.default.so");
				SystemUtils.runScriptOrThrow("mv /system/lib/hw/bluetooth.default.so.orig " +
						"/system/lib/hw/bluetooth.default.so", new String[1]);
			}
			publishProgress(50);
			remountRo();
			publishProgress(100);
		} catch (Exception e) {
			if (e.getMessage() != null) {
				showError(e.getMessage());
			}
			return false;
		}
		return true;
	}

	@Override
	protected void finishInstall(Boolean result) {
		super.finishInstall(result);
		if (!result) {
			showDialogId(2);
		}
		refresh();
	}

	@Override
	protected Object doInBackground(Object[] params) {
		return revert((Void[]) params);
	}
}
