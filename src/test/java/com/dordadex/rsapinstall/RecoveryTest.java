/*
 * Tests the recovery path, where the app leaves /system alone and writes /cache/recovery/command
 * plus a signed /cache/rsap.zip for recovery to apply. Entries of the zip are read back with
 * JarFile to check their text and their signers. The No button of the reboot question is followed
 * to the copy onto external storage, both with the permission granted and refused. An uninstall
 * zip's move script is run with sh to show it restores the backup.
 */
package com.dordadex.rsapinstall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Environment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.util.Scanner;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class RecoveryTest extends DeviceTestCase {
	/**
	 * Returns the whole text of the entry; fails when the entry is missing or has no code signers.
	 */
	private static String entry(JarFile zip, String name) throws Exception {
		JarEntry entry = zip.getJarEntry(name);
		assertNotNull(name, entry);
		try (InputStream in = zip.getInputStream(entry)) {
			String text = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
			// reading to the end verifies the entry's signature
			assertNotNull(name + " is not signed", entry.getCodeSigners());
			return text;
		}
	}

	/**
	 * Starts the screen and taps the recovery button, so the next Install builds a zip rather than
	 * writing /system.
	 */
	private static MainActivity startRecovery() throws Exception {
		MainActivity activity = start();
		click(activity, R.id.buttonInstallRecovery);
		return activity;
	}

	@Test
	public void recoveryInstallLeavesTheCommandAndASignedZip() throws Exception {
		phone(SAMSUNG);
		// The test writes btld before the install, and the zip is then expected to carry
		// bin/dbus-send.
		write("/system/bin/btld", "btld");
		MainActivity activity = startRecovery();
		installOption(activity, 1);
		// The command points recovery at the zip's path in /cache.
		assertEquals("--update_package=/cache/rsap.zip\n", read("/cache/recovery/command"));
		try (JarFile zip = new JarFile("/cache/rsap.zip")) {
			assertTrue(entry(zip, "tmp/mvfiles.sh").contains(
					"mv /system/lib/libsec-ril.so /system/lib/libsec-ril.orig.so"));
			assertTrue(entry(zip, "META-INF/com/google/android/updater-script").contains(
					"package_extract_dir(\"lib\", \"/system/lib\");"));
			assertEquals(wrapper("libsec_ril_2"), entry(zip, "lib/libsec-ril.new.so"));
			// installed where the updater script sets its mode, and the uninstall removes it
			assertEquals("rSAP placeholder dbus_send\n", entry(zip, "bin/dbus-send"));
		}
		assertEquals("The install package is ready. Reboot into recovery now?", message(latestDialog()));
		// nothing on /system changes before recovery runs
		assertEquals("original " + SAMSUNG, read(SAMSUNG));
	}

	@Test
	public void noAtTheRebootDialogMovesTheZipToExternalStorage() throws Exception {
		phone(SAMSUNG);
		MainActivity activity = startRecovery();
		// With the storage permission granted, No copies the zip at once; the next test leaves it
		// ungranted to reach the refusal message.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		installOption(activity, 0);
		answer(AlertDialog.BUTTON_NEGATIVE);
		// After No, both files in /cache are removed and the zip is kept on external storage as
		// rsap-install.zip.
		assertFalse(exists("/cache/recovery/command"));
		assertFalse(exists("/cache/rsap.zip"));
		assertTrue(new File(Environment.getExternalStorageDirectory(), "rsap-install.zip").exists());
		assertEquals("The package was copied to the storage card.", message(latestDialog()));
	}

	@Test
	public void aRefusedStoragePermissionIsReported() throws Exception {
		phone(SAMSUNG);
		MainActivity activity = startRecovery();
		installOption(activity, 0);
		answer(AlertDialog.BUTTON_NEGATIVE);
		// Delivers a denied answer for the storage permission by hand, with request code 0, which
		// leads to the failure message and no copy.
		activity.onRequestPermissionsResult(0, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
				new int[] { PackageManager.PERMISSION_DENIED });
		assertEquals("The package could not be copied to the storage card.", message(latestDialog()));
		assertFalse(new File(Environment.getExternalStorageDirectory(), "rsap-install.zip").exists());
	}

	@Test
	public void recoveryUninstallRestoresTheBackupItFound() throws Exception {
		phone(SAMSUNG);
		write(SAMSUNG, wrapper("libsec_ril"));
		write("/system/lib/libsec-ril.orig.so", "original");
		MainActivity activity = startRecovery();
		// Uninstall in recovery mode builds an uninstall zip; its mvfiles.sh is copied out and run
		// with sh, as recovery would run it.
		click(activity, R.id.buttonUninstallSystem);
		settle(activity);
		try (JarFile zip = new JarFile("/cache/rsap.zip")) {
			write("/cache/rsap-mvfiles.sh", entry(zip, "tmp/mvfiles.sh"));
		}
		sh("sh /cache/rsap-mvfiles.sh; rm /cache/rsap-mvfiles.sh");
		assertEquals("original", read(SAMSUNG));
		assertFalse(exists("/system/lib/libsec-ril.orig.so"));
	}
}
