/*
 * Checks what MainActivity shows and how its controls react on phones set up through phone. It
 * covers the panels, the compatibility texts and icons, the option dialog and its advance choice,
 * and the buttons that depend on backup files. It also covers the expander animation, the about
 * page and a rotation during an install. Screen values are read through Robolectric shadows, such
 * as the resource id an icon was created from or the text of the latest toast.
 */
package com.dordadex.rsapinstall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.Scanner;

public class MainScreenTest extends DeviceTestCase {
	/**
	 * Resource id of the drawable behind an ImageView, compared in the tests with R.drawable.ok or
	 * R.drawable.error.
	 */
	private static int icon(MainActivity activity, int id) {
		return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void opensWithItsPanelsAndTheInstallButton() throws Exception {
		phone(SAMSUNG);
		MainActivity activity = start();
		assertNotNull(activity.getFragmentManager().findFragmentById(R.id.fragmentCompatibility).getView());
		assertNotNull(activity.getFragmentManager().findFragmentById(R.id.fragmentCheck).getView());
		assertNotNull(activity.getFragmentManager().findFragmentById(R.id.fragmentQualcomm).getView());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.ButtonInstallSystem).getVisibility());
	}

	@Test
	public void theCompatibilityPanelShowsThePhone() throws Exception {
		phone(SAMSUNG);
		// The panel shows manufacturer and model joined by one space, so these values give
		// "samsung GT-I9100".
		ShadowBuild.setManufacturer("samsung");
		ShadowBuild.setModel("GT-I9100");
		// Registering a package with this name is what the root text names in its "Yes (...)"
		// form.
		PackageInfo superSu = new PackageInfo();
		superSu.packageName = "eu.chainfire.supersu";
		superSu.applicationInfo = new ApplicationInfo();
		superSu.applicationInfo.packageName = superSu.packageName;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(superSu);
		MainActivity activity = start();
		assertEquals("rSAP installer V1.33", activity.getTitle().toString());
		assertEquals("samsung GT-I9100", text(activity, R.id.textView_model2));
		assertEquals("Yes (SuperSU)", text(activity, R.id.textRootState));
		assertEquals(R.drawable.ok, icon(activity, R.id.imageRootState));
		assertEquals("Samsung", text(activity, R.id.textRilVariant));
		assertEquals(R.drawable.ok, icon(activity, R.id.imageRilVariant));
	}

	@Test
	public void anIncompatiblePhoneGetsNoInstallControls() throws Exception {
		// The detector does not know this library, so the install block and the check panel are
		// both GONE.
		phone("/system/lib/libreference-ril.so");
		MainActivity activity = start();
		assertEquals("Not compatible", text(activity, R.id.textRilVariant));
		assertEquals(R.drawable.error, icon(activity, R.id.imageRilVariant));
		assertEquals(View.GONE, activity.findViewById(R.id.install).getVisibility());
		assertEquals(View.GONE, activity.getFragmentManager().findFragmentById(R.id.fragmentCheck).getView().getVisibility());
	}

	@Test
	public void theOptionDialogPreselectsThePhonesOption() throws Exception {
		phone("/system/lib/libhtc_ril.so");
		// The product value decides which item the option dialog ticks in advance; for this
		// product it is item 1, installed as the generic variant.
		ShadowBuild.setProduct("pyramid");
		MainActivity activity = start();
		click(activity, R.id.ButtonInstallSystem);
		assertEquals(1, latestDialog().getListView().getCheckedItemPosition());
		answer(AlertDialog.BUTTON_POSITIVE);
		settle(activity);
		assertEquals(wrapper("libhtc_ril_generic"), read("/system/lib/libhtc_ril.so"));

		// With an unknown product no item is ticked, so OK only shows a toast, and the library
		// keeps the previous install.
		ShadowBuild.setProduct("unknown");
		click(activity, R.id.ButtonInstallSystem);
		answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals("Nothing selected.", ShadowToast.getTextOfLatestToast());
		assertEquals(wrapper("libhtc_ril_generic"), read("/system/lib/libhtc_ril.so"));
	}

	@Test
	public void mtkWithoutSuperSuAsksFirstAndStillInstalls() throws Exception {
		phone(MTK);
		MainActivity activity = start();
		click(activity, R.id.ButtonInstallSystem);
		// With no root package registered, the MTK path first shows a warning that begins "SELinux
		// is enforcing"; OK goes on with the install.
		assertTrue(message(latestDialog()).startsWith("SELinux is enforcing"));
		answer(AlertDialog.BUTTON_POSITIVE);
		settle(activity);
		assertEquals(wrapper("mtk_ril"), read(MTK));
	}

	@Test
	public void theButtonsFollowTheBackups() throws Exception {
		phone(SAMSUNG);
		MainActivity activity = start();
		assertFalse(activity.findViewById(R.id.buttonUninstallSystem).isEnabled());
		assertEquals(View.GONE, activity.findViewById(R.id.buttonInstallBluetoothJB).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.textViewJB).getVisibility());

		// resetDevice wipes the files and static state, so the second start sees only the backups
		// written next.
		resetDevice();
		phone(SAMSUNG);
		// A .orig.so backup turns Uninstall on, and a Bluetooth .orig backup shows the Bluetooth
		// row with the button labelled as a revert.
		write("/system/lib/libsec-ril.orig.so", "original");
		write("/system/lib/hw/bluetooth.default.so.orig", "original bluetooth");
		activity = start();
		assertTrue(activity.findViewById(R.id.buttonUninstallSystem).isEnabled());
		Button bluetooth = (Button) activity.findViewById(R.id.buttonInstallBluetoothJB);
		assertEquals(View.VISIBLE, bluetooth.getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.textViewJB).getVisibility());
		assertEquals("Revert Bluetooth patch", bluetooth.getText().toString());
	}

	@Test
	public void theExpanderTogglesTheExpandablePart() throws Exception {
		phone(SAMSUNG);
		MainActivity activity = start();
		View expander = activity.findViewById(R.id.expander);
		View expandable = activity.findViewById(R.id.expandable);
		expander.performClick();
		// idleFor moves the looper clock 400 ms ahead, so the animation has ended before
		// visibility and rotation are checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		assertEquals(View.VISIBLE, expandable.getVisibility());
		// Expanded means the expander is turned to 180 degrees; a second click brings it back to 0
		// and hides the part again.
		assertEquals(180f, expander.getRotation(), 0.1f);
		expander.performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		assertEquals(View.GONE, expandable.getVisibility());
		assertEquals(0f, expander.getRotation(), 0.1f);
	}

	@Test
	public void theInfoItemShowsTheAboutPage() throws Exception {
		phone(SAMSUNG);
		MainActivity activity = start();
		// clickMenuItem returns true only when the activity handled the info item.
		assertTrue(shadowOf(activity).clickMenuItem(R.id.info));
		WebView page = (WebView) shadowOf(latestDialog()).getView();
		ShadowWebView shadow = shadowOf(page);
		assertEquals("file:///android_asset/info.html", shadow.getLastLoadedUrl());
		String html = new Scanner(activity.getAssets().open("info.html"), "UTF-8").useDelimiter("\\A").next();
		// The asset must hold the replace function and the version and build elements that the app
		// fills in once the page has loaded.
		assertTrue(html.contains("function replace(id, text)") && html.contains("id=\"version\"") && html.contains("id=\"build\""));
		// Calling onPageFinished directly makes the client load a javascript: URL that calls
		// replace for the build element.
		shadow.getWebViewClient().onPageFinished(page, shadow.getLastLoadedUrl());
		assertEquals("javascript:replace('build','Build 133')", shadow.getLastLoadedUrl());
	}

	@Test
	public void aRunningTaskSurvivesARotation() throws Exception {
		phone(SAMSUNG);
		ActivityController<MainActivity> controller = startController();
		MainActivity before = controller.get();
		click(before, R.id.ButtonInstallSystem);
		shadowOf(latestDialog()).clickOnItem(0);
		MainActivity after;
		// The task's shell commands wait until the new activity stands.
		Object shell = com.shell.client.ShellClient.getShell(false);
		Object rootShell = com.shell.client.ShellClient.getShell(true);
		synchronized (shell) {
			synchronized (rootShell) {
				answer(AlertDialog.BUTTON_POSITIVE);
				// recreate destroys the activity and builds a new one through the same controller,
				// the way a rotation does.
				after = controller.recreate().get();
				// the platform restores the showing progress dialog; Robolectric's shadow does not
				after.showDialog(9);
			}
		}
		assertNotSame(before, after);
		settle(after);
		assertEquals(wrapper("libsec_ril"), read(SAMSUNG));
		// The new activity has its own progress dialog, and the running task reports its final 100
		// to that one rather than to the old dialog.
		assertNotSame(before.progressDialog, after.progressDialog);
		assertEquals(100, after.progressDialog.getProgress());
	}
}
