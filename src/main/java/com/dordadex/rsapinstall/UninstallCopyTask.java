/*
 * Undoes the rSAP changes on the running system by issuing shell commands directly. uninstall runs
 * fixed steps in order: restore sap.so, delete the platform's bluetooth and bplus driver
 * libraries, move saved RIL libraries back, remove the policy script, rsaputil and a matching
 * dbus-send, then remount /system read-only. Any failing step ends in an Exception whose message
 * is shown, and the result becomes false. needsReboot is collected along the way, and
 * finishInstall reads it after doInBackground and onPostExecute pass on uninstall's result.
 */
package com.dordadex.rsapinstall;

import android.util.Log;

import com.shell.client.ShellClient;

import java.io.File;
import java.util.Arrays;
import java.util.List;

class UninstallCopyTask extends BaseInstallTask {
    /**
     * Set when a driver library is deleted or the RIL type calls for it. finishInstall reads it on
     * the UI thread after uninstall returns.
     */
    boolean needsReboot = false;

    /**
     * Moves libBase.orig.so back over libBase.so. For example, ("libsec-ril",
     * "/system/vendor/lib") runs mv /system/vendor/lib/libsec-ril.orig.so
     * /system/vendor/lib/libsec-ril.so. If no .orig.so exists, nothing happens, so a second call
     * for the same library is harmless.
     */
    private void restoreLibrary(String libBase, String sourceDirectory)
            throws Exception {
        try {
            String[] res = new String[1];

            if (MainActivity.fileExists(sourceDirectory + "/" + libBase + ".orig.so")) {
                remountRw(sourceDirectory + "/" + libBase + ".orig.so");

                // rm runs only when the target exists, so a missing .so does not make
                // runScriptOrThrow fail.
                if (MainActivity.fileExists(sourceDirectory + "/" + libBase + ".so"))
                    SystemUtils.runScriptOrThrow("rm " + sourceDirectory + "/" + libBase + ".so", res);

                SystemUtils.runScriptOrThrow("mv " + sourceDirectory + "/" + libBase + ".orig.so " + sourceDirectory
                        + "/" + libBase + ".so",res);
            }
        } catch (Exception e) {
            // Any cause is logged, then replaced by a fixed message that uninstall shows through
            // showError.
            Log.e("UninstallCopyTask", "installBluetoothDriver", e);
            throw new Exception("Uninstall RIL lib failed");
        }

    }

    /**
     * Unlike restoreLibrary, this method does not remount. It relies on uninstall's earlier
     * remountRw on a path under /system/lib.
     */
    private void enableSecSap() throws Exception {
        try {
            String out[] = new String[1];

            if (MainActivity.fileExists("/system/lib/bluez-plugin/sap.so.orig")) {

                if (MainActivity.fileExists("/system/lib/bluez-plugin/sap.so"))
                    SystemUtils.runScriptOrThrow("rm /system/lib/bluez-plugin/sap.so", out);

                SystemUtils.runScriptOrThrow(
                        "mv /system/lib/bluez-plugin/sap.so.orig /system/lib/bluez-plugin/sap.so", out);
            }
        } catch (Exception e) {
            Log.e("UninstallCopyTask", "enableSecSap", e);
            throw new Exception("enable Samsung SAP");
        }
    }

    /**
     * Returns false when ls exits non-zero, for example when /system/su.d is missing. Otherwise
     * the output is split on LF or CRLF and searched for an exact name. For example,
     * "a.sh\nrsap_policy.sh\n" splits to ["a.sh", "rsap_policy.sh"] and gives true.
     */
    private boolean hasPolicyScript() throws Exception {
        String[] scripts = new String[1];
        if (SystemUtils.runScript("ls /system/su.d", scripts) != 0) {
            return false;
        } else {
            List<String> files = Arrays.asList(scripts[0].split("\\r?\\n"));
            return files.contains("rsap_policy.sh");
        }
    }

    protected Boolean uninstall(Void... params) {
        try {
            // library may be null. The fixed path checks in step 4 run either way.
            RilDetector.RilType ril = RilDetector.detectRil();
            RilDetector.RilLibrary library = RilDetector.getLibrary(ril);

            publishProgress(0);
            //
            // step 1 - /system/lib/bluez-plugin/sap.so
            //

            remountRw("/system/lib/anyfile");
            publishProgress(25);

            if (MainActivity.fileExists("/system/lib/bluez-plugin/sap.so.orig"))
                enableSecSap();

            //
            // step 2 - /system/lib/hw/bluetooth.*.so
            //

            String platform = SystemUtils.getBoardPlatform();
            // With a platform value of "msm8974", this gives /system/lib/hw/bluetooth.msm8974.so.
            String filename = "/system/lib/hw/bluetooth." + platform + ".so";
            if (MainActivity.fileExists(filename)) {
                remountRw(filename);

                try {
                    String res[] = new String[1];
                    SystemUtils.runScriptOrThrow("rm " + filename, res);

                    // Set only after rm succeeds; a failure throws before reaching it.
                    needsReboot = true;

                } catch (Exception e) {
                    Log.e("UninstallCopyTask", "installBluetoothDriver", e);
                    throw new Exception("Bluetooth driver deinstallation failed");
                }
            }

            //
            // step 3 - /system/lib/hw/bplus.*.so
            //
            String bplus = "/system/lib/hw/bplus." + platform + ".so";
            if (MainActivity.fileExists(bplus)) {
                remountRw(bplus);
                try {
                    String res[] = new String[1];
                    SystemUtils.runScriptOrThrow("rm " + bplus, res);
                    needsReboot = true;
                } catch (Exception e) {
                    Log.e("UninstallCopyTask", "installBluetoothDriver", e);
                    throw new Exception("Bluetooth driver deinstallation failed");
                }
            }

            publishProgress(30);

            //
            // step 4 - ril wrapper (eg. /system/lib/libhtc_ril.so)
            //

            if (library != null) {
                Log.i("RSAPinstall", library.name + " found in " + library.directory);
                // When the same library is also found by the path checks below, the second
                // restoreLibrary call does nothing because the .orig.so was already moved.
                restoreLibrary(library.name, library.directory);
            }

            // Only the first matching path is restored because of the else-if chain, so the order
            // decides which copy wins when several exist.
            if (MainActivity.fileExists("/system/lib/libhtc_ril.orig.so")) {
                Log.i("RSAPinstall", "HTC RIL found in /system/lib");
                restoreLibrary("libhtc_ril", "/system/lib");

            } else if (MainActivity.fileExists("/system/lib/libsec-ril.orig.so")) {
                Log.i("RSAPinstall", "Samsung RIL found in /system/lib");
                restoreLibrary("libsec-ril", "/system/lib");

            } else if (MainActivity.fileExists("/system/vendor/lib/libsec-ril.orig.so")) {
                Log.i("RSAPinstall", "Samsung RIL found in /system/vendor/lib");
                restoreLibrary("libsec-ril", "/system/vendor/lib");

            } else if (MainActivity.fileExists("/system/lib/libril-qc-qmi-1.orig.so")) {
                Log.i("RSAPinstall", "QC-RIL found in /system/lib");
                restoreLibrary("libril-qc-qmi-1", "/system/lib");

            } else if (MainActivity.fileExists("/system/vendor/lib/libril-qc-qmi-1.orig.so")) {
                Log.i("RSAPinstall", "QC-RIL found in /system/vendor/lib");
                restoreLibrary("libril-qc-qmi-1", "/system/vendor/lib");

            } else if (MainActivity.fileExists("/system/lib/mtk-ril.orig.so")) {
                Log.i("RSAPinstall", "MTK RIL found in /system/lib");
                restoreLibrary("mtk-ril", "/system/lib");

            } else if (MainActivity.fileExists("/system/lib64/mtk-ril.orig.so")) {
                Log.i("RSAPinstall", "MTK RIL found in /system/lib64");
                restoreLibrary("mtk-ril", "/system/lib64");

            } else if (MainActivity.fileExists("/system/lib64/libril-qc-qmi-1.orig.so")) {
                Log.i("RSAPinstall", "QC-RIL found in /system/lib64");
                restoreLibrary("libril-qc-qmi-1", "/system/lib64");

            } else if (MainActivity.fileExists("/system/vendor/lib64/libril-qc-qmi-1.orig.so")) {
                Log.i("RSAPinstall", "QC-RIL found in /system/vendor/lib64");
                restoreLibrary("libril-qc-qmi-1", "/system/vendor/lib64");

            } else if (MainActivity.fileExists("/system/vendor/lib64/libril-qc-hal-qmi.orig.so")) {
                Log.i("RSAPinstall", "QC-RIL 'hal' found in /system/vendor/lib64");
                restoreLibrary("libril-qc-hal-qmi", "/system/vendor/lib64");
            }

            publishProgress(45);

            //
            // step 5 - sealed policy
            //
            if (hasPolicyScript()) {
                // This deletion throws on failure, while rmdir below uses runScript, so a
                // non-empty su.d is left in place without failing the uninstall.
                remountRw("/system/su.d/rsap_policy.sh");

                String[] res = new String[1];
                SystemUtils.runScriptOrThrow("rm /system/su.d/rsap_policy.sh", res);

                SystemUtils.runScript("rmdir /system/su.d",res);
            }

            publishProgress(60);

            if (new File("/system/bin/rsaputil").exists()) {
                remountRw("/system/bin/rsaputil");

                String[] res = new String[1];
                SystemUtils.runScriptOrThrow("rm /system/bin/rsaputil", res);
            }

            //
            // step 6 - dbus-send, removed only if it matches our own version
            //
            final String DBUS_SEND_PATH = "/system/bin/dbus-send";
            if (new File(DBUS_SEND_PATH).exists()) {
                publishProgress(70);

                // dbus-send is deleted only when its MD5 digest matches MainActivity.sealedKey;
                // any other binary at that path is kept.
                byte[] digest = SystemUtils.computeMd5(DBUS_SEND_PATH);

                publishProgress(75);

                if (SystemUtils.isSameKey(digest, MainActivity.sealedKey)) {
                    remountRw(DBUS_SEND_PATH);
                    try {
                        String[] res = new String[1];
                        SystemUtils.runScriptOrThrow("rm " + DBUS_SEND_PATH, res);
                    } catch (Exception e) {
                        Log.e("UninstallCopyTask", "", e);
                        throw new Exception("Uninstall dbus-send failed");
                    }

                }
                publishProgress(80);
            } else
                publishProgress(75);

            // MTK RILs, or no running rild, need a reboot
            if (ril == RilDetector.RilType.MTK || ril == RilDetector.RilType.MTK64
                    || !ShellClient.isProcessRunning("rild")) {
                needsReboot = true;
            }

            publishProgress(90);

            // all done - restore /system ro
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

    // called on UI thread
    @Override
    protected void finishInstall(Boolean result) {
        super.finishInstall(result);

        // Failure shows dialog 2. Success without needsReboot only refreshes; success with it
        // re-enables the install state and clears the SIM error text.
        if (!result) {
            showDialogId(2);
        }
        else if (needsReboot) {
            AppState.getInstallState().setEnabled(true);
            AppState.getInstallState().setSimErrorString(null);
        }
        refresh();
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // The Object[] from the caller is cast to Void[], so it must really be a Void array or the
        // cast throws.
        return uninstall((Void[]) params);
    }

    @Override
    protected void onPostExecute(Object result) {
        finishInstall((Boolean) result);
    }
}
