/*
 * Drives installs, reverts and uninstalls that write straight to /system from the main screen,
 * then checks the resulting files. These are the library at the rild path and its .orig.so backup,
 * the SAP plug-in, the Bluetooth files and the read-only state of the /system mount.
 */
package com.dordadex.rsapinstall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import org.junit.Test;

public class DirectInstallTest extends DeviceTestCase {
	@Test
	public void installWritesTheChosenVariantAndKeepsTheFirstBackup() throws Exception {
		phone(SAMSUNG);
		MainActivity activity = start();
		installOption(activity, 1);
		// Option 1 writes the libsec_ril_2 variant and moves the original to libsec-ril.orig.so;
		// once the install is over, /system is read-only again.
		assertEquals(wrapper("libsec_ril_2"), read(SAMSUNG));
		assertEquals("original " + SAMSUNG, read("/system/lib/libsec-ril.orig.so"));
		assertTrue(read("/proc/mounts").contains("system /system tmpfs ro"));
		// the SIM check that follows the install reaches the wrapper
		assertEquals(InstallStatus.SUCCESS, AppState.getInstallState().getSimConnectState());

		// A second install replaces the wrapper, but the backup still holds the original and not
		// the first wrapper, so it stays the first backup.
		installOption(activity, 0);
		assertEquals(wrapper("libsec_ril"), read(SAMSUNG));
		assertEquals("original " + SAMSUNG, read("/system/lib/libsec-ril.orig.so"));
	}

	@Test
	public void installOnAnUnknownRilFails() throws Exception {
		phone("/system/lib/libunknown-ril.so");
		MainActivity activity = start();
		// No option dialog opens for an unknown library; the click leads straight to a failure
		// dialog, and the library file is left as it was.
		click(activity, R.id.ButtonInstallSystem);
		settle(activity);
		assertEquals("The install failed.\n\nThis phone's RIL is not supported.", message(latestDialog()));
		assertEquals("original /system/lib/libunknown-ril.so", read("/system/lib/libunknown-ril.so"));
	}

	@Test
	public void bluetoothRevertPutsTheBackupBack() throws Exception {
		phone(SAMSUNG);
		// With a .orig file next to it, the Bluetooth button acts as a revert that moves the
		// backup back and deletes the .orig file.
		write("/system/lib/hw/bluetooth.default.so", "patched");
		write("/system/lib/hw/bluetooth.default.so.orig", "original bluetooth");
		MainActivity activity = start();
		click(activity, R.id.buttonInstallBluetoothJB);
		settle(activity);
		assertEquals("original bluetooth", read("/system/lib/hw/bluetooth.default.so"));
		assertFalse(exists("/system/lib/hw/bluetooth.default.so.orig"));
		assertTrue(read("/proc/mounts").contains("system /system tmpfs ro"));
	}

	@Test
	public void uninstallAfterInstallRestoresTheOriginals() throws Exception {
		phone(SAMSUNG);
		write("/system/lib/bluez-plugin/sap.so", "original sap");
		write("/system/lib/hw/bluetooth.default.so", "original bluetooth");
		MainActivity activity = start();
		// Samsung's own SAP plug-in is asked about first
		click(activity, R.id.ButtonInstallSystem);
		assertEquals("This phone has Samsung's own SIM Access plug-in. Replace it? A backup is kept.",
				message(latestDialog()));
		// OK on the plug-in question opens the option dialog, where item 0 is ticked and
		// confirmed.
		answer(AlertDialog.BUTTON_POSITIVE);
		shadowOf(latestDialog()).clickOnItem(0);
		answer(AlertDialog.BUTTON_POSITIVE);
		settle(activity);
		assertEquals("rSAP placeholder sap\n", read("/system/lib/bluez-plugin/sap.so"));
		// The Bluetooth patch goes into a file named after ro.board.platform, which phone sets to
		// board.
		assertEquals("rSAP placeholder bluetooth_patched\n", read("/system/lib/hw/bluetooth.board.so"));

		// Uninstall undoes each file the install wrote: the RIL and SAP backups move back, the
		// board file is deleted, and the button turns off because no backup remains.
		click(activity, R.id.buttonUninstallSystem);
		settle(activity);
		assertEquals("original " + SAMSUNG, read(SAMSUNG));
		assertFalse(exists("/system/lib/libsec-ril.orig.so"));
		assertEquals("original sap", read("/system/lib/bluez-plugin/sap.so"));
		assertFalse(exists("/system/lib/bluez-plugin/sap.so.orig"));
		assertFalse(exists("/system/lib/hw/bluetooth.board.so"));
		assertFalse(activity.findViewById(R.id.buttonUninstallSystem).isEnabled());
	}
}
