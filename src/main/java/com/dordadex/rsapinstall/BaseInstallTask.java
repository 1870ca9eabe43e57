package com.dordadex.rsapinstall;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.rsap.signing.KeySigner;
import com.shell.client.ShellClient;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipOutputStream;

/**
 * Performs common install tasks.
 */
public abstract class BaseInstallTask extends AsyncTask {
	private String[] mountInfo;
	private MainActivity activity;

	private int progress = 0;

	/**
	 * Sets the file permissions using chmod.
	 * @throws Exception if an error occurs.
	 */
	protected static void chmod(String file, int mode) throws Exception { 
		SystemUtils.runScriptOrThrow(String.format("chmod %s %s",
				Integer.toOctalString(mode), file), new String[1]);
	}

	protected File getRecoveryFile(String name) {
		return SystemUtils.getCacheFile(activity, name);
	}

	protected InputStream getRawStream(int res_id) {
		return activity.getResources().openRawResource(res_id);
	}

	protected String writePolicyScript(RilDetector.RilLibrary library) throws IOException {
		// write the policy script to a cache file
		String policy_path = getRecoveryFile("rsap_policy.sh").getAbsolutePath();
		// The script goes to a cache file so it can be added to the zip as an ordinary file.
		BufferedWriter writer = new BufferedWriter(new FileWriter(policy_path));
		writer.write(library.script);
		writer.close();
		return policy_path;
	}

	/**
	 * Removes the recovery command and the install zip from /cache.
	 */
	void cleanRecoveryBoot() {
		String[] err = new String[1];
		// Failures are only logged, so this can be called when nothing was prepared.
		try {
			// clean up possible leftovers
			SystemUtils.runScriptOrThrow("rm /cache/recovery/command\n" +
					"rm /cache/rsap.zip\n", err);
		} catch (Exception e) {
			Log.e("InstallTask", "cleanRecoveryBoot", e);
		}
	}

	public void setActivity(MainActivity activity) {
		this.activity = activity;
	}

	/**
	 * Signs the install zip and copies it with the recovery command to /cache.
	 * @param installFile The unsigned install zip.
	 * @throws Exception
	 */
	protected void prepareRecoveryBoot(File installFile) throws Exception {
		String install_path = installFile.getAbsolutePath();
		String update_path = this.getRecoveryFile("command").getAbsolutePath();
		String rSAPsigned = this.getRecoveryFile("rsap-signed.zip").getAbsolutePath();
		try {
			// sign the file
			KeySigner.signWithTestKey(this.getContext(), install_path, rSAPsigned);
			// The signed zip replaces the unsigned one at the same path, so installFile names the
			// zip to copy either way.
			installFile.delete();
			new File(rSAPsigned).renameTo(installFile);
		} catch (Throwable e) {
			// A signing failure is only logged, and the install goes on with the unsigned zip.
			Log.e("InstallTask", "prepareRecoveryBoot", e);
			// keep the unsigned zip
			new File(rSAPsigned).delete();
		}

		// copy the recovery command
		copyRawTo(R.raw.command, update_path);
		// Writing into /cache goes through a shell script. A failure there throws and fails the
		// install.
		SystemUtils.runScriptOrThrow("cat " + update_path +
				" > /cache/recovery/command\n" +
				"cat " + installFile.getAbsolutePath() + " > /cache/rsap.zip\n",
				new String[1]);
	}

	protected void finishInstall(Boolean result) {
		// Closes the progress dialog opened in onPreExecute.
		activity.dismissDialog(9);
		AppState.getInstallState().setAfterInstall(true);
		AppState.getInstallState().setSystemFilesInstalled(RilDetector.hasOriginalLib());
		AppState.getInstallState().startCheck();
		try {
			// A reset failure is only logged and does not change the result.
			ShellClient.reset();
		} catch (IOException e) {
			Log.e("InstallTask", "onPostExecute", e);
		}
	}

	/**
	 * Called on UI thread to set progress for the task.
	 * @param values The progress values to set.
	 */
	protected void updateProgress(Integer... values) {
		progress = values[0];
		// Progress can arrive while no activity is attached; the value is still stored.
		if (activity != null) {
			activity.updateProgress(progress);
		}
	}

	@Override
	protected void onPreExecute() {
		AppState.getInstallState().setAfterInstall(false);
		progress = 0;
		activity.showDialog(9);
	}

	protected Activity getContext() {
		return activity;
	}

	protected String getString(int id) {
		return activity.getString(id);
	}

	protected void copyRawTo(int res_id, String path) throws Exception {
		try (InputStream input = this.getRawStream(res_id);
				FileOutputStream output = new FileOutputStream(path)) {
			SystemUtils.copyStream(input, output);
		}
	}

	/**
	 * Closes the zip of a failed build too, so no file stays open.
	 */
	protected void closeZip(ZipOutputStream zip) {
		try {
			if (zip != null) {
				zip.close();
			}
		} catch (IOException e) {
			// ignore
		}
	}

	protected void showError(String error) {
		activity.errorDetail = error;
		Log.e("InstallTask", activity.errorDetail);
	}

	protected void catFile(String input, String output) throws Exception {
		remountRw(output);
		SystemUtils.runScriptOrThrow(String.format("cat %s > %s", input, output),
				new String[1]);
	}

	protected void refresh() {
		activity.refreshButtons();
	}

	protected void showDialogId(int id) {
		activity.showDialog(id);
	}

	protected void copyToExternal(String fileName) {
		activity.copyToExternal(fileName, true);
	}

	protected boolean isWritable() {
		return AppState.getRootStatus().isSuperSuInstalled();
	}

	protected void remountRw(String file) throws Exception {
		String[] entry = SystemUtils.findMountForPath(file);
		// mount only if not mounted already
		if (mountInfo == null || !mountInfo[0].equals(entry[0])) {
			remountRo();
			SystemUtils.mountPartitionQuietly(this.getContext(), "rw,remount",
					entry[2], entry[0], entry[1]);
			mountInfo = entry;
		}
	}

	protected void remountRo() {
		// Does nothing when no mount was remounted.
		if (mountInfo != null) {
			SystemUtils.mountPartitionQuietly(this.getContext(), "ro,remount",
					mountInfo[2], mountInfo[0], mountInfo[1]);
			mountInfo = null;
		}
	}

	@Override
	protected void onPostExecute(Object result) {
		this.finishInstall((Boolean) result);
	}

	@Override
	protected void onProgressUpdate(Object[] values) {
		this.updateProgress((Integer) values[0]);
	}
}
