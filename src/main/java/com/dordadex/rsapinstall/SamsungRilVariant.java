/*
 * Offers three Samsung RIL library choices through the shared OptionDialog, preselecting one from
 * the build's product name, and maps the chosen index to a raw resource.
 */
package com.dordadex.rsapinstall;

import android.annotation.SuppressLint;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Build;

import java.util.Arrays;

public class SamsungRilVariant implements RilVariant {
	private static final String[] samsungDevices = new String[] {
		"gt-i9000", "gt-i9001", "gt-i9003", "gt-i9100", "m0xx", "yakju",
		"gt-n7000", "jfltexx"
	};
	private static final String[] goldenDevices = new String[] {
		"goldenxx"
	};

	@SuppressLint("DefaultLocale")
	private static int detectOption() {
		// The product name is lowercased before matching, so "GT-I9100" gives 0 and "goldenxx"
		// gives 2, the third option. Any other product gives -1, and then no item is preselected.
		String dev = Build.PRODUCT.toLowerCase();
		if (Arrays.asList(samsungDevices).contains(dev)) {
			return 0;
		} else if (Arrays.asList(goldenDevices).contains(dev)) {
			return 2;
		}
		
		return -1;
	}

	private static CharSequence[] buildOptions(Context context) {
		return new CharSequence[] {
			context.getText(R.string.msg_option_samsung),
			context.getString(R.string.msg_option_samsung_2),
			context.getText(R.string.msg_option_samsung_i8xxx)
		};
	}

	@Override
	public int getLibraryRes(int index) {
		switch (index) {
		case 0: return R.raw.libsec_ril;
		case 1: return R.raw.libsec_ril_2;
		case 2: return R.raw.libsec_ril_i8xxx;
		}
		
		// Indices outside 0 to 2, such as -1, yield 0 instead of a resource ID.
		return 0;
	}

	@Override
	public void showDialog(Context context, FragmentManager manager) {
		CharSequence[] options = buildOptions(context);
		RilVariants.OptionDialog.newInstance(options, detectOption()).show(manager, "samsungopt");
	}
}
