package com.dordadex.rsapinstall;

import android.os.Build;

/**
 * Tells which RIL library the phone runs, from the library that rild loads (rild.libpath).
 */
public class RilDetector {
	public enum RilType {
		INVALID, HTC_RIL, SEC_RIL, SEC_RIL_VENDOR, SEC_RIL_VENDOR_EX, SEC_RIL_WRAPPER,
		SEC_RIL_WRAPPER2, SEC_RIL64, SEC_RIL64_VENDOR, QC_QMI, QC_QMI_VENDOR, QC_QMI_LGE, QC_QMI64,
		QC_QMI64_VENDOR, QC_QMI64_VENDOR_HAL, MTK, MTK64
	}

	/**
	 * A RIL library: its file name without .so and its directory, which starts with /system/.
	 */
	public static class RilLibrary {
		public final String name;
		public final String directory;
		/** The SELinux policy script that SuperSU's su.d runs at boot, or null. */
		public final String script;

		RilLibrary(String name, String directory) {
			this.name = name;
			this.directory = directory;
			this.script = POLICY_SCRIPT;
		}
	}

	/**
	 * Lets the SIM check helper, run through su, reach rild's socket under an enforcing SELinux.
	 */
	static final String POLICY_SCRIPT = "#!/system/bin/sh\n" +
			"supolicy --live \"allow su rild unix_stream_socket connectto\" " +
			"\"allow rild su unix_stream_socket { read write getattr }\"\n";

	public static RilType detectRil() {
		String path = SystemUtils.getProp("rild.libpath");
		if (path == null) {
			return RilType.INVALID;
		}
		// /vendor is /system/vendor on these phones.
		if (path.startsWith("/vendor/")) {
			path = "/system" + path;
		}
		for (RilType type : RilType.values()) {
			RilLibrary library = getLibrary(type);
			if (library != null && path.equals(library.directory + "/" + library.name + ".so")) {
				return type;
			}
		}
		return RilType.INVALID;
	}

	public static RilLibrary getLibrary(RilType type) {
		switch (type) {
		case HTC_RIL: return new RilLibrary("libhtc_ril", "/system/lib");
		case SEC_RIL: return new RilLibrary("libsec-ril", "/system/lib");
		case SEC_RIL_VENDOR: return new RilLibrary("libsec-ril", "/system/vendor/lib");
		case SEC_RIL64: return new RilLibrary("libsec-ril", "/system/lib64");
		case SEC_RIL64_VENDOR: return new RilLibrary("libsec-ril", "/system/vendor/lib64");
		case QC_QMI: return isLg() ? null : new RilLibrary("libril-qc-qmi-1", "/system/lib");
		case QC_QMI_LGE: return isLg() ? new RilLibrary("libril-qc-qmi-1", "/system/lib") : null;
		case QC_QMI_VENDOR: return new RilLibrary("libril-qc-qmi-1", "/system/vendor/lib");
		case QC_QMI64: return new RilLibrary("libril-qc-qmi-1", "/system/lib64");
		case QC_QMI64_VENDOR: return new RilLibrary("libril-qc-qmi-1", "/system/vendor/lib64");
		case QC_QMI64_VENDOR_HAL: return new RilLibrary("libril-qc-hal-qmi", "/system/vendor/lib64");
		case MTK: return new RilLibrary("mtk-ril", "/system/lib");
		case MTK64: return new RilLibrary("mtk-ril", "/system/lib64");
		default: return null;
		}
	}

	private static boolean isLg() {
		return "LGE".equalsIgnoreCase(Build.MANUFACTURER);
	}

	/**
	 * Whether the backup <name>.orig.so that an install leaves exists for the detected library.
	 */
	public static boolean hasOriginalLib() {
		RilLibrary library = getLibrary(detectRil());
		return library != null
				&& MainActivity.fileExists(library.directory + "/" + library.name + ".orig.so");
	}

	public static String getVendorName(RilType type) {
		switch (type) {
		case HTC_RIL:
			return "HTC";
		case MTK:
		case MTK64:
			return "MediaTek";
		case INVALID:
			return null;
		default:
			return type.name().startsWith("SEC_") ? "Samsung" : "Qualcomm";
		}
	}
}
