package com.dordadex.rsapinstall;

import android.os.Build;

/**
 * Installs directly on the running system what InstallZipTask packs into its recovery zip, by the
 * same rules.
 */
class InstallTask extends BaseInstallTask {

	protected Boolean install(Void... params) {
		try {
			RilDetector.RilType ril = RilDetector.detectRil();
			RilDetector.RilLibrary ril_lib = RilDetector.getLibrary(ril);
			if (ril_lib == null) {
				throw new Exception(getString(R.string.msg_incompatible_phone));
			}
			publishProgress(0);

			if (MainActivity.fileExists("/system/lib/bluez-plugin/sap.so")) {
				replaceWithBackup(R.raw.sap, "/system/lib/bluez-plugin/sap.so",
						"/system/lib/bluez-plugin/sap.so.orig");
			}
			publishProgress(20);

			// On MTK and MTK64 devices the patched Bluetooth HAL libraries are never installed.
			if (ril != RilDetector.RilType.MTK && ril != RilDetector.RilType.MTK64) {
				String platform_name = SystemUtils.getBoardPlatform();
				for (String name : new String[] { "bluetooth", "bplus" }) {
					if (MainActivity.fileExists("/system/lib/hw/" + name + ".default.so")) {
						writeRaw(R.raw.bluetooth_patched,
								"/system/lib/hw/" + name + "." + platform_name + ".so");
					}
				}
			}
			publishProgress(40);

			int res_id = RilVariants.getRilLibrary(ril, AppState.getChoiceState().getSelection());
			String lib_path = ril_lib.directory + "/" + ril_lib.name;
			replaceWithBackup(res_id, lib_path + ".so", lib_path + ".orig.so");
			publishProgress(60);

			if (SystemUtils.isSelinuxEnforcing() && isWritable() && ril_lib.script != null) {
				remountRw("/system/su.d/rsap_policy.sh");
				SystemUtils.runScriptOrThrow("mkdir -p /system/su.d", new String[1]);
				chmod("/system/su.d", 0700);
				catFile(writePolicyScript(ril_lib), "/system/su.d/rsap_policy.sh");
				chmod("/system/su.d/rsap_policy.sh", 0700);
			}
			if (Build.VERSION.SDK_INT < 18) {
				writeRaw(R.raw.rsaputil, "/system/bin/rsaputil");
				chmod("/system/bin/rsaputil", 06755);
			}
			if (SystemUtils.hasBtldBinary()) {
				writeRaw(R.raw.dbus_send, "/system/bin/dbus-send");
				chmod("/system/bin/dbus-send", 0755);
			}
			publishProgress(90);

			remountRo();
			publishProgress(100);
		} catch (Exception x) {
			if (x.getMessage() != null) {
				showError(x.getMessage());
			}
			return false;
		}
		return true;
	}

	/**
	 * Copies the raw resource over path through a cache file, with /system writable.
	 */
	private void writeRaw(int res_id, String path) throws Exception {
		String cache_path = getRecoveryFile("rsap-install.tmp").getAbsolutePath();
		copyRawTo(res_id, cache_path);
		catFile(cache_path, path);
	}

	/**
	 * Replaces an existing file, moving it to backup first unless a backup is already there, so
	 * the first backup is kept. Nothing is written when the file does not exist.
	 */
	private void replaceWithBackup(int res_id, String path, String backup) throws Exception {
		if (!MainActivity.fileExists(path)) {
			return;
		}
		if (!MainActivity.fileExists(backup)) {
			remountRw(path);
			SystemUtils.runScriptOrThrow("mv " + path + " " + backup, new String[1]);
		}
		writeRaw(res_id, path);
	}

	@Override
	protected void finishInstall(Boolean result) {
		super.finishInstall(result);
		if (!result) {
			showDialogId(1);
		}
		refresh();
	}

	@Override
	protected Object doInBackground(Object[] params) {
		return install((Void[]) params);
	}
}
