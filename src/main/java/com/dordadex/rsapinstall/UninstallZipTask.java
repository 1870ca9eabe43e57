/*
 * Builds a recovery zip whose shell script undoes the rSAP changes when flashed, rather than
 * changing the system now. buildZip checks the live /system to decide which lines go into mScript,
 * then writes update-binary, updater-script and the script as tmp/mvfiles.sh. It closes the zip
 * before prepareRecoveryBoot. The restore snippets check again for .orig files at flash time, but
 * plain rm lines are decided only by the checks made now. finishInstall gets buildZip's result
 * through doInBackground and onPostExecute.
 */
package com.dordadex.rsapinstall;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

class UninstallZipTask extends BaseInstallTask {

    /**
     * Opened in buildZip before addRawEntry uses it.
     */
    private ZipOutputStream mZipStream;
    /**
     * Filled completely before it is written as tmp/mvfiles.sh; lines appended after that write
     * would not reach the zip.
     */
    private StringBuilder mScript;
    boolean needsReboot = false;

    private void appendRestore(String libBase, String sourceDirectory) {
        // %1$s is libBase and %2$s is the directory. For example, ("mtk-ril", "/system/lib64")
        // yields a check for /system/lib64/mtk-ril.orig.so followed by rm and mv of the two files.
        String snippet = String.format("if [ -f %2$s/%1$s.orig.so ]\nthen\n" +
                        "  rm %2$s/%1$s.so\n" +
                        "  mv %2$s/%1$s.orig.so %2$s/%1$s.so\nfi\n",
                libBase, sourceDirectory);
        mScript.append(snippet);
    }

    private void appendSecSapRestore() {
        String restoreSapSnippet = "if [ -f /system/lib/bluez-plugin/sap.so.orig ]\n" +
                                   "then\n" +
                                   "  rm /system/lib/bluez-plugin/sap.so\n" +
                                   "  mv /system/lib/bluez-plugin/sap.so.orig " +
                                   "/system/lib/bluez-plugin/sap.so\n" +
                                   "fi\n";

        mScript.append(restoreSapSnippet);
    }

    protected Boolean buildZip(Void... params) {
        try {
            // library may be null; the path checks in step 3 still run.
            RilDetector.RilLibrary library = RilDetector.getLibrary(RilDetector.detectRil());
            publishProgress(0);

            mScript = new StringBuilder();
            mScript.append("#!/sbin/sh\n");
            File zipFile = getRecoveryFile("rsap-uninstall.zip");
            mZipStream = new ZipOutputStream(new FileOutputStream(zipFile));

            // steps 1 and 2 - sap.so and bluetooth driver libraries
            if (MainActivity.fileExists("/system/lib/bluez-plugin/sap.so.orig")) {
                appendSecSapRestore();
            }

            String platform = SystemUtils.getBoardPlatform();
            String filename = "/system/lib/hw/bluetooth." + platform + ".so";
            if (MainActivity.fileExists(filename)) {
                // The rm line has no shell guard. The existence check happens here, at build time.
                mScript.append("rm " + filename + "\n");
            }

            String bplus = "/system/lib/hw/bplus." + platform + ".so";
            if (MainActivity.fileExists(bplus)) {
                mScript.append("rm " + bplus + "\n");
            }

            // step 3 - ril wrapper (eg. /system/lib/libhtc_ril.so)
            if (library != null) {
                Log.i("RSAPinstall", library.name + " found in " + library.directory);
                // A second append for the same library is harmless, because its shell guard fails
                // once the first mv has run.
                appendRestore(library.name, library.directory);
            }

            // Only the first match is appended; in this chain the MTK paths come after all the QC
            // paths.
            if (MainActivity.fileExists("/system/lib/libhtc_ril.orig.so")) {
                Log.i("RSAPinstall", "HTC RIL found in /system/lib");
                appendRestore("libhtc_ril", "/system/lib");
            } else if (MainActivity.fileExists("/system/lib/libsec-ril.orig.so")) {
                Log.i("RSAPinstall", "Samsung RIL found in /system/lib");
                appendRestore("libsec-ril", "/system/lib");
            } else if (MainActivity.fileExists("/system/vendor/lib/libsec-ril.orig.so")) {
                Log.i("RSAPinstall", "Samsung RIL found in /system/vendor/lib");
                appendRestore("libsec-ril", "/system/vendor/lib");
            } else if (MainActivity.fileExists("/system/lib/libril-qc-qmi-1.orig.so")) {
                Log.i("RSAPinstall", "QC-RIL found in /system/lib");
                appendRestore("libril-qc-qmi-1", "/system/lib");
            } else if (MainActivity.fileExists("/system/vendor/lib/libril-qc-qmi-1.orig.so")) {
                Log.i("RSAPinstall", "QC-RIL found in /system/vendor/lib");
                appendRestore("libril-qc-qmi-1", "/system/vendor/lib");
            } else if (MainActivity.fileExists("/system/lib64/libril-qc-qmi-1.orig.so")) {
                Log.i("RSAPinstall", "QC-RIL found in /system/lib64");
                appendRestore("libril-qc-qmi-1", "/system/lib64");
            } else if (MainActivity.fileExists("/system/vendor/lib64/libril-qc-qmi-1.orig.so")) {
                Log.i("RSAPinstall", "QC-RIL found in /system/vendor/lib64");
                appendRestore("libril-qc-qmi-1", "/system/vendor/lib64");
            } else if (MainActivity.fileExists("/system/vendor/lib64/libril-qc-hal-qmi.orig.so")) {
                Log.i("RSAPinstall", "QC-RIL 'hal' found in /system/vendor/lib64");
                appendRestore("libril-qc-hal-qmi", "/system/vendor/lib64");
            } else if (MainActivity.fileExists("/system/lib/mtk-ril.orig.so")) {
                Log.i("RSAPinstall", "MTK RIL found in /system/lib");
                appendRestore("mtk-ril", "/system/lib");
            } else if (MainActivity.fileExists("/system/lib64/mtk-ril.orig.so")) {
                Log.i("RSAPinstall", "MTK RIL found in /system/lib64");
                appendRestore("mtk-ril", "/system/lib64");
            }

            // step 4 - sealed policy
            if (new File("/system/su.d").exists()) {
                mScript.append("rm /system/su.d/rsap_policy.sh\n");
            }

            if (new File("/system/bin/rsaputil").exists()) {
                mScript.append("rm /system/bin/rsaputil\n");
            }

            final String DBUS_SEND_PATH = "/system/bin/dbus-send";
            if (new File(DBUS_SEND_PATH).exists()) {
                // The digest is compared now, on the running system. The script line itself
                // removes dbus-send without any further check.
                byte[] digest = SystemUtils.computeMd5(DBUS_SEND_PATH);
                if (SystemUtils.isSameKey(digest, MainActivity.sealedKey)) {
                    mScript.append("rm " + DBUS_SEND_PATH + "\n");
                }
            }

            addRawEntry(R.raw.update_binary, "META-INF/com/google/android/update-binary");
            // Recovery runs this edify script: mount and remount /system read-write, extract
            // mvfiles.sh to /tmp, set mode 0777, run it, unmount.
            mZipStream.putNextEntry(new ZipEntry("META-INF/com/google/android/updater-script"));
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

            // Closing writes the central directory, so the zip is complete before
            // prepareRecoveryBoot gets it.
            mZipStream.close();

            publishProgress(50);

            prepareRecoveryBoot(zipFile);

            publishProgress(100);
        } catch (Exception e) {
            if (e.getMessage() != null) {
                showError(e.getMessage());
            }
            // Closes whatever stream was opened when writing stopped partway.
            closeZip(mZipStream);
            return false;
        }

        return true;
    }

    @Override
    void cleanRecoveryBoot() {
        super.cleanRecoveryBoot();
        // Also calls copyToExternal with the same name that buildZip passed to getRecoveryFile.
        copyToExternal("rsap-uninstall.zip");
    }

    void addRawEntry(int rawId, String path) throws IOException {
        mZipStream.putNextEntry(new ZipEntry(path));
        // closeEntry runs only after a successful copy; an IOException goes up to buildZip's
        // catch, and the input stream is still closed.
        try (InputStream inputStream = getRawStream(rawId)) {
            SystemUtils.copyStream(inputStream, mZipStream);
            mZipStream.closeEntry();
        }
    }

    @Override
    protected void finishInstall(Boolean result) {
        super.finishInstall(result);

        if (!result) {
            // A failed build runs this class's cleanRecoveryBoot, including its copyToExternal
            // call; success shows dialog 11.
            cleanRecoveryBoot();
        } else {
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
