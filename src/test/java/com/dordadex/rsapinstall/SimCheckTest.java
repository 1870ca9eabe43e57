/*
 * Tests the SIM check that the screen runs after start when system files are installed. The check
 * connects to the RIL wrapper socket and asks for its version, then sets the socket and SIM states
 * in InstallState. The screen shows the wrapper version, an error row, the Retry button and the
 * fragmentQualcomm panel according to those states. installed lays out a phone with a .orig.so
 * backup and a wrapper in place, which is the state that makes start wait for the check.
 */
package com.dordadex.rsapinstall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class SimCheckTest extends DeviceTestCase {
	/**
	 * For example, installed(SAMSUNG, "libsec_ril") writes build.prop, then
	 * /system/lib/libsec-ril.orig.so with "original", then libsec-ril.so with the wrapper text.
	 */
	private static void installed(String rilPath, String wrapperName, String... props) throws Exception {
		phone(rilPath, props);
		write(rilPath.replace(".so", ".orig.so"), "original");
		write(rilPath, wrapper(wrapperName));
	}

	private static int visibility(MainActivity activity, int id) {
		return activity.findViewById(id).getVisibility();
	}

	@Test
	public void theCheckReachesTheInstalledWrapper() throws Exception {
		installed(SAMSUNG, "libsec_ril");
		MainActivity activity = start();
		InstallState state = AppState.getInstallState();
		assertEquals(InstallStatus.SUCCESS, state.getSocketConnectState());
		assertEquals(InstallStatus.SUCCESS, state.getSimConnectState());
		// The shown version is the wrapper file's text without its trailing newline.
		assertEquals("rSAP RIL wrapper libsec_ril", text(activity, R.id.textRilWrapperVersion));
		assertEquals(View.GONE, visibility(activity, R.id.rowSimErrorState));
		assertEquals(View.GONE, visibility(activity, R.id.buttonRetry));
	}

	@Test
	public void withoutTheWrapperTheSimFailsAndRetryChecksAgain() throws Exception {
		installed(SAMSUNG, "libsec_ril");
		// The backup stays, so the check still runs, but nothing answers on the wrapper socket.
		write(SAMSUNG, "original");
		MainActivity activity = start();
		assertEquals(InstallStatus.FAIL, AppState.getInstallState().getSimConnectState());
		assertEquals(View.VISIBLE, visibility(activity, R.id.rowSimErrorState));
		assertEquals("No answer to GET_VERSION.\nconnect to the RIL wrapper socket failed: Connection refused",
				text(activity, R.id.textSimErrorState));
		assertEquals(View.VISIBLE, visibility(activity, R.id.buttonRetry));

		// The wrapper is restored before Retry, so a fresh check succeeds and Retry hides itself.
		write(SAMSUNG, wrapper("libsec_ril"));
		click(activity, R.id.buttonRetry);
		settle(activity);
		assertEquals(InstallStatus.SUCCESS, AppState.getInstallState().getSimConnectState());
		assertEquals(View.GONE, visibility(activity, R.id.buttonRetry));
	}

	@Test
	public void aReplyOfAnotherTypeFailsTheSim() throws Exception {
		installed(SAMSUNG, "libsec_ril");
		// A shell script takes the helper library's name, prints a fixed reply and drains its
		// input; the socket step succeeds, but this reply fails the SIM state.
		write("/system/helper/librsapcheck.so", "#!/bin/sh\nprintf '\\000\\004\\003\\000\\000\\000'\ncat > /dev/null\n");
		sh("chmod 755 /system/helper/librsapcheck.so");
		// Moving nativeLibraryDir to /system/helper makes the app run this script instead of the
		// one in stubs/device/lib.
		RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = "/system/helper";
		start();
		assertEquals(InstallStatus.SUCCESS, AppState.getInstallState().getSocketConnectState());
		assertEquals(InstallStatus.FAIL, AppState.getInstallState().getSimConnectState());
	}

	@Test
	public void aModemThatDeniesAccessShowsTheQualcommPanelUntilAGoodCheck() throws Exception {
		// The stub.qmi_access=denied line leads to the QMI_ERR_ACCESS_DENIED error shown below.
		installed(QUALCOMM64, "libril_qc_qmi_1_64", "stub.qmi_access=denied");
		MainActivity activity = start();
		assertEquals(InstallStatus.FAIL, AppState.getInstallState().getSimConnectState());
		assertEquals("StatusChange is not CardReset.\nQMI_ERR_ACCESS_DENIED", text(activity, R.id.textSimErrorState));
		View panel = activity.getFragmentManager().findFragmentById(R.id.fragmentQualcomm).getView();
		assertEquals(View.VISIBLE, panel.getVisibility());
		assertEquals(View.VISIBLE, visibility(activity, R.id.viewTestMode));

		// Rewriting build.prop without the denial line and creating /dev/diag lets the retry
		// succeed, and the panel hides again.
		phone(QUALCOMM64);
		write(QUALCOMM64, wrapper("libril_qc_qmi_1_64"));
		write("/dev/diag", "");
		click(activity, R.id.buttonRetry);
		settle(activity);
		assertEquals(InstallStatus.SUCCESS, AppState.getInstallState().getSimConnectState());
		assertEquals(View.GONE, panel.getVisibility());
	}

	@Test
	public void refusedRootIsReported() throws Exception {
		installed(SAMSUNG, "libsec_ril");
		// A su that prints "Permission denied" and exits 1 fails the root check; the SIM check
		// then ends with FAIL instead of waiting, so start still returns.
		write("/system/bin/su", "#!/bin/sh\necho 'Permission denied'\nexit 1\n");
		MainActivity activity = start();
		assertEquals("Root access was refused.", message(latestDialog()));
		assertEquals("No", text(activity, R.id.textRootState));
		assertEquals(InstallStatus.FAIL, AppState.getInstallState().getSocketConnectState());
		assertEquals("Root access was refused.", text(activity, R.id.textSimErrorState));
		assertTrue(AppState.getInstallState().isSimCheckFinished());
	}
}
