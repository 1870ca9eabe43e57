package com.dordadex.rsapinstall;

import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Performs the install as an asynchronous task.  The system files are packed
 * into a recovery zip together with an updater script and a shell script that
 * moves the new libraries into place; the final install is completed by
 * booting into recovery.
 */
class InstallZipTask extends BaseInstallTask {
	private ZipOutputStream zipOut;
	private StringBuilder scriptBuilder;

	/**
	 * Builds the recovery install zip and prepares the recovery boot.
	 * @param params Not used.
	 * @return true if successful.
	 */
	protected Boolean install(Void... params) {
		try {
			// detect the RIL type and its library
			RilDetector.RilType ril = RilDetector.detectRil();
			// A null library means this RIL type is not supported; throwing here stops the install
			// before any zip is created.
			RilDetector.RilLibrary ril_lib = RilDetector.getLibrary(ril);
			if (ril_lib == null) {
				throw new Exception(this.getString(R.string.msg_incompatible_phone));
			}

			this.publishProgress(0);

			scriptBuilder = new StringBuilder();
			scriptBuilder.append("#!/sbin/sh\n");

			File zip = getRecoveryFile("rsap-install.zip");
			// Entries are written in the order the calls below make them, and the zip must be
			// closed before prepareRecoveryBoot signs and copies it.
			zipOut = new ZipOutputStream(new FileOutputStream(zip));
			if (MainActivity.fileExists("/system/lib/bluez-plugin/sap.so")) {
				this.addSapPlugin();
			}
			if (MainActivity.fileExists("/system/lib/hw/bluetooth.default.so")) {
				// On MTK and MTK64 devices the patched Bluetooth HAL libraries are never added.
				if (ril != RilDetector.RilType.MTK && ril != RilDetector.RilType.MTK64) {
					this.addHwLibrary("bluetooth");
				}
			}
			if (MainActivity.fileExists("/system/lib/hw/bplus.default.so")) {
				if (ril != RilDetector.RilType.MTK && ril != RilDetector.RilType.MTK64) {
					this.addHwLibrary("bplus");
				}
			}

			// get the RIL library for this device
			int res_id = RilVariants.getRilLibrary(ril, AppState.getChoiceState().getSelection());
			// The directory must start with "/system/". Its first 8 characters are cut off so the
			// entry lands under a folder the updater script extracts; e.g. "/system/vendor/lib"
			// gives "vendor/lib/<name>.new.so".
			this.addRawEntry(res_id, ril_lib.directory.substring(8) + "/" + ril_lib.name + ".new.so");
			// %1$s is the library name and %2$s its directory. If the library exists and has no
			// backup yet, it is moved to <name>.orig.so and the new file takes its place. If a
			// backup already exists, only the live copy is overwritten, so the first backup is
			// kept. If the library does not exist, the new file is deleted.
			scriptBuilder.append(String.format("if [ -f %2$s/%1$s.so ]\nthen\n  if [ -f %2$s/%1$s.orig.so ]\n  then\n    cp %2$s/%1$s.new.so %2$s/%1$s.so\n    rm %2$s/%1$s.new.so\n  else\n    mv %2$s/%1$s.so %2$s/%1$s.orig.so\n    mv %2$s/%1$s.new.so %2$s/%1$s.so\n  fi\nelse\n  rm %2$s/%1$s.new.so\nfi\n", ril_lib.name, ril_lib.directory));

			String recovery_script = "ui_print(\"installing rSAP system files...\");\n" +
			"run_program(\"/sbin/busybox\", \"mount\", \"/system\");\n" +
			"run_program(\"/sbin/busybox\", \"mount\", \"-o\", \"rw,remount\", \"/system\", \"/system\");\n" +
			"package_extract_dir(\"bin\", \"/system/bin\");\n";

			// if not enforcing, do not bother with the policy script
			if (SystemUtils.isSelinuxEnforcing() && this.isWritable() && ril_lib.script != null) {
				this.addFileEntry(this.writePolicyScript(ril_lib), "su.d/rsap_policy.sh");
				recovery_script += "package_extract_dir(\"su.d\", \"/system/su.d\");\n" +
				"set_perm(0, 0, 0700, \"/system/su.d\");\n" +
				"set_perm(0, 0, 0700, \"/system/su.d/rsap_policy.sh\");\n";
			}
			if (Build.VERSION.SDK_INT < 18) {
				this.addRawEntry(R.raw.rsaputil, "bin/rsaputil");
				recovery_script += "set_perm(0, 0, 06755, \"/system/bin/rsaputil\");\n";
			}

			if (SystemUtils.hasBtldBinary()) {
				this.addRawEntry(R.raw.dbus_send, "bin/dbus-send");
				recovery_script += "set_perm(0, 0, 0755, \"/system/bin/dbus-send\");\n";
			}
			// The updater script is one entry written after all file entries, so no other entry
			// may be opened before its closeEntry.
			this.addRawEntry(R.raw.update_binary, "META-INF/com/google/android/update-binary");
			zipOut.putNextEntry(new ZipEntry("META-INF/com/google/android/updater-script"));
			// mvfiles.sh must run after lib, lib64 and vendor are extracted, because it renames
			// the .new.so files they hold. It must also run before /system is unmounted.
			recovery_script += "package_extract_dir(\"lib\", \"/system/lib\");\n" +
			"package_extract_dir(\"lib64\", \"/system/lib64\");\n" +
			"package_extract_dir(\"vendor\", \"/system/vendor\");\n" +
			"package_extract_file(\"tmp/mvfiles.sh\", \"/tmp/mvfiles.sh\");\n" +
			"set_perm(0, 0, 0777, \"/tmp/mvfiles.sh\");\n" +
			"run_program(\"/tmp/mvfiles.sh\");\n" +
			"unmount(\"/system\");\n" +
			"ui_print(\"done!\");\n";
			zipOut.write(recovery_script.getBytes());
			zipOut.closeEntry();

			zipOut.putNextEntry(new ZipEntry("tmp/mvfiles.sh"));
			zipOut.write(scriptBuilder.toString().getBytes());
			zipOut.closeEntry();

			zipOut.close();
			this.publishProgress(50);
			this.prepareRecoveryBoot(zip);
			this.publishProgress(100);
		} catch (Exception x) {
			// An exception without a message leaves no error detail, but the task still reports
			// failure.
			if (x.getMessage() != null) {
				this.showError(x.getMessage());
			}
			closeZip(zipOut);
			return false;
		}

		return true;
	}

	/**
	 * Cleans files in /cache which were prepared for recovery boot install.
	 */
	@Override
	void cleanRecoveryBoot() {
		super.cleanRecoveryBoot();
		this.copyToExternal("rsap-install.zip");
	}

	/**
	 * Adds an entry to the zip file, copying from the specified resource ID.
	 * @param res_id Raw resource to copy.
	 * @param outEntry Name of the zip entry.
	 * @throws IOException
	 */
	void addRawEntry(int res_id, String outEntry) throws IOException {
		zipOut.putNextEntry(new ZipEntry(outEntry));
		try (InputStream stream = getRawStream(res_id)) {
			SystemUtils.copyStream(stream, zipOut);
			zipOut.closeEntry();
		}
	}

	@Override
	protected void finishInstall(Boolean result) {
		super.finishInstall(result);
		
		// On failure, any recovery command and zip left in /cache are removed.
		if (!result) {
			this.cleanRecoveryBoot();
		} else {
			this.showDialogId(11);
		}
		this.refresh();
	}

	/**
	 * Adds an input file to the zip file with the specified entry name.
	 * @param input Path of the file to copy.
	 * @param outEntry Name of the zip entry.
	 * @throws IOException
	 */
	void addFileEntry(String input, String outEntry) throws IOException {
		zipOut.putNextEntry(new ZipEntry(outEntry));
		try (InputStream stream = new FileInputStream(input)) {
			SystemUtils.copyStream(stream, zipOut);
			zipOut.closeEntry();
		}
	}

	@Override
	protected Object doInBackground(Object[] params) {
		// The task uses raw types, so the array is cast to match install.
		return this.install((Void[]) params);
	}

	@Override
	protected void onPostExecute(Object result) {
		this.finishInstall((Boolean) result);
	}

	private void addHwLibrary(String name) throws IOException {
		// Both HAL names get the same patched resource, stored as lib/hw/<name>.<board
		// platform>.so.
		String platform_name = SystemUtils.getBoardPlatform();
		this.addRawEntry(R.raw.bluetooth_patched, "lib/hw/" + name + "." +
				platform_name + ".so");
	}

	private void addSapPlugin() throws IOException {
		// The plugin backup is named sap.so.orig, not sap.orig.so. The same rule of keeping the
		// first backup applies.
		scriptBuilder.append(
				"if [ -f /system/lib/bluez-plugin/sap.so ]\nthen\n" +
				"  if [ -f /system/lib/bluez-plugin/sap.so.orig ]\n  then\n" +
				"    cp /system/lib/bluez-plugin/sap.new.so /system/lib/bluez-plugin/sap.so\n" +
				"    rm /system/lib/bluez-plugin/sap.new.so\n  else\n" +
				"    mv /system/lib/bluez-plugin/sap.so /system/lib/bluez-plugin/sap.so.orig\n" +
				"    mv /system/lib/bluez-plugin/sap.new.so /system/lib/bluez-plugin/sap.so\n" +
				"  fi\nelse\n  rm /system/lib/bluez-plugin/sap.new.so\nfi\n\n");
		this.addRawEntry(R.raw.sap, "lib/bluez-plugin/sap.new.so");
	}
}
