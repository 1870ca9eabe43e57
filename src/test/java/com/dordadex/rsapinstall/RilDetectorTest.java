/*
 * Checks RilDetector.detectRil against build.prop files written by phone. The type follows the
 * library named by rild.libpath, with the path and the manufacturer choosing between variants, and
 * a missing or unknown path gives INVALID. It also checks the directory getLibrary reports for the
 * vendor library, and that hasOriginalLib looks for a backup only next to the detected library.
 */
package com.dordadex.rsapinstall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dordadex.rsapinstall.RilDetector.RilType;

import org.junit.Test;
import org.robolectric.shadows.ShadowBuild;

public class RilDetectorTest extends DeviceTestCase {
	@Test
	public void detectsTheLibraryThatRildLoads() throws Exception {
		phone(SAMSUNG);
		assertEquals(RilType.SEC_RIL, RilDetector.detectRil());
		phone(QUALCOMM64);
		assertEquals(RilType.QC_QMI64, RilDetector.detectRil());
		phone(MTK);
		assertEquals(RilType.MTK, RilDetector.detectRil());
		phone("/vendor/lib64/libril-qc-hal-qmi.so");
		assertEquals(RilType.QC_QMI64_VENDOR_HAL, RilDetector.detectRil());
		// The vendor library's directory is reported under /system, where phone writes it.
		assertEquals("/system/vendor/lib64", RilDetector.getLibrary(RilType.QC_QMI64_VENDOR_HAL).directory);

		phone("/system/lib/libril-qc-qmi-1.so");
		assertEquals(RilType.QC_QMI, RilDetector.detectRil());
		// Detecting QC_QMI also sets isQualcommChip in the device state.
		assertTrue(AppState.getDeviceState().isQualcommChip());
		// The same library with the manufacturer LGE gives its own type.
		ShadowBuild.setManufacturer("LGE");
		assertEquals(RilType.QC_QMI_LGE, RilDetector.detectRil());
	}

	@Test
	public void anythingElseIsInvalid() throws Exception {
		// A build.prop with no rild.libpath line at all.
		write("/system/build.prop", "ro.board.platform=board\n");
		assertEquals(RilType.INVALID, RilDetector.detectRil());
		assertNull(RilDetector.getLibrary(RilType.INVALID));
		phone("/system/lib/libreference-ril.so");
		assertEquals(RilType.INVALID, RilDetector.detectRil());
	}

	@Test
	public void theOriginalLibraryIsTheBackupOfTheDetectedOne() throws Exception {
		phone(MTK);
		// A backup in lib64 does not count, because the detected library lives in /system/lib.
		write("/system/lib64/mtk-ril.orig.so", "another library's backup");
		assertFalse(RilDetector.hasOriginalLib());
		write("/system/lib/mtk-ril.orig.so", "original");
		assertTrue(RilDetector.hasOriginalLib());
	}
}
