/*
 * Builds a flashable recovery zip that puts back the saved bluetooth.default.so, then passes the
 * finished file to prepareRecoveryBoot. buildZip collects a shell script in mScript and writes
 * three entries into mZipStream: update-binary, updater-script, and the script as tmp/mvfiles.sh.
 * It closes the zip and only then prepares the recovery boot. doInBackground runs buildZip, and
 * onPostExecute passes its Boolean to finishInstall, which shows dialog 11 on success or runs
 * cleanRecoveryBoot on failure.
 */
package com.dordadex.rsapinstall;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Prepares a recovery zip whose script replaces the modified
 * /system/lib/hw/bluetooth.default.so with the original one.
 */
public class BtUninstallZipTask extends BaseInstallTask {

    /**
     * Shared by buildZip and addRawEntry, so it must be opened before addRawEntry is called.
     */
    private ZipOutputStream mZipStream;
    private StringBuilder mScript;

    protected Boolean buildZip(Void... params) {
        try {
            publishProgress(0);

            mScript = new StringBuilder();
            mScript.append("#!/sbin/sh\n");
            File zipFile = getRecoveryFile("rsap-btuninstall.zip");
            mZipStream = new ZipOutputStream(new FileOutputStream(zipFile));

            // The shell guard skips both commands when no .orig copy exists, so the current
            // library is not deleted without a replacement.
            String restoreBtSnippet = "if [ -f /system/lib/hw/bluetooth.default.so.orig ]\n" +
                    "then\n" +
                    "  rm /system/lib/hw/bluetooth.default.so\n" +
                    "  mv /system/lib/hw/bluetooth.default.so.orig /system/lib/hw/bluetooth.default.so\n" +
                    "fi\n";

            mScript.append(restoreBtSnippet);

            addRawEntry(R.raw.update_binary, "META-INF/com/google/android/update-binary");
            mZipStream.putNextEntry(new ZipEntry("META-INF/com/google/android/updater-script"));
            // Recovery runs this edify script: mount /system read-write, extract tmp/mvfiles.sh to
            // /tmp, make it executable, run it, then unmount.
            String mountSystemOnly =
                    "ui_print(\"uninstalling rSAP...\");\n" +
                    "run_program(\"/sbin/busybox\", \"mount\", \"/system\");\n" +
                    "run_program(\"/sbin/busybox\", \"mount\", \"-o\", \"rw,remount\", \"/system\", \"/system\");\n" +
                    "package_extract_file(\"tmp/mvfiles.sh\", \"/tmp/mvfiles.sh\");\n" +
                    "set_perm(0, 0, 0777, \"/tmp/mvfiles.sh\");\n" +
                    "run_program(\"/tmp/mvfiles.sh\");\n" +
                    "unmount(\"/system\");\n" +
                    "ui_print(\"done!\");\n";
            mZipStream.write(mountSystemOnly.getBytes());
            mZipStream.closeEntry();
            mZipStream.putNextEntry(new ZipEntry("tmp/mvfiles.sh"));
            mZipStream.write(mScript.toString().getBytes());
            mZipStream.closeEntry();

            // Closing writes the zip's central directory, so the file is complete before
            // prepareRecoveryBoot reads it.
            mZipStream.close();

            publishProgress(50);

            prepareRecoveryBoot(zipFile);

            publishProgress(100);
        } catch (Exception e) {
            // A null message shows no error, but the task still reports failure.
            if (e.getMessage() != null) {
                showError(e.getMessage());
            }
            closeZip(mZipStream);
            return false;
        }

        return true;
    }

    @Override
    void cleanRecoveryBoot() {
        super.cleanRecoveryBoot();
        // Also calls copyToExternal with the same name that buildZip passed to getRecoveryFile.
        copyToExternal("rsap-btuninstall.zip");
    }

    void addRawEntry(int rawId, String path) throws IOException {
        mZipStream.putNextEntry(new ZipEntry(path));
        // try-with-resources closes the input stream. closeEntry runs only after a successful
        // copy; an IOException goes up to buildZip's catch.
        try (InputStream inputStream = getRawStream(rawId)) {
            SystemUtils.copyStream(inputStream, mZipStream);
            mZipStream.closeEntry();
        }
    }

    @Override
    protected void finishInstall(Boolean result) {
        super.finishInstall(result);

        if (!result) {
            cleanRecoveryBoot();
        }
        else {
            showDialogId(11);
        }
        refresh();
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return buildZip((Void[]) params);
    }

    @Override
    protected void onPostExecute(Object result) {
        finishInstall((Boolean) result);
    }
}
