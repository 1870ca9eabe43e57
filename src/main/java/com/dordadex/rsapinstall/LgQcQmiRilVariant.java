/*
 * Extends the Qualcomm QMI variant with a fourth option, at index 3, for an LG library, and
 * preselects an option by device name.
 */
package com.dordadex.rsapinstall;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LgQcQmiRilVariant extends QcQmiRilVariant {
	private static final String[] lgDevices = new String[] {
		"mako"
	};
	private static final String[] hammerheadDevices = new String[] {
		"hammerhead"
	};

	@Override
	@SuppressLint("DefaultLocale")
	protected int getOptionIndex() {
		// Build.DEVICE is lowercased, so "Mako" picks option 3 and "hammerhead" picks the parent's
		// option 1; any other device gets -1.
		String dev = Build.DEVICE.toLowerCase();
		if (Arrays.asList(lgDevices).contains(dev)) {
			return 3;
		} else if (Arrays.asList(hammerheadDevices).contains(dev)) {
			return 1;
		}
		
		return -1;
	}

	@Override
	public int getLibraryRes(int index) {
		// Only index 3 is handled here; every other index goes to the parent mapping.
		if (index == 3) {
			return R.raw.libril_qc_qmi_1_lge;
		} else {
			return super.getLibraryRes(index);
		}
	}

	@Override
	protected CharSequence[] buildOptions(Context context) {
		List<CharSequence> original = 
				new ArrayList<CharSequence>(Arrays.asList(super.buildOptions(context)));
		// Appended after the three parent labels, so it lands at index 3, matching getLibraryRes.
		original.add(context.getText(R.string.msg_option_lgqc_n4));
		return original.toArray(new CharSequence[original.size()]);
	}
}
