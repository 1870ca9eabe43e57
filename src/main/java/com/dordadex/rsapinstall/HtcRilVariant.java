/*
 * Maps HTC devices to one of three bundled RIL library resources. showDialog builds the three
 * option labels, preselects the option that detectOption infers from the build's device and
 * product names, and hands both to the shared OptionDialog. getLibraryRes later turns the chosen
 * index into a raw resource ID.
 */
package com.dordadex.rsapinstall;

import android.annotation.SuppressLint;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Build;

import java.util.Arrays;

/**
 * Option indices 0 (native), 1 (generic) and 2 (One X) must stay in line with both buildOptions
 * and getLibraryRes.
 */
public class HtcRilVariant implements RilVariant {
	private static final String[] nativeDevices = new String[] {
		"bravo", "htc_bravo", "ace", "saga", "vision", "buzz", "passion",
		"marvel", "leo", "primou", "vivo", "runnymede",
		"hero", "legend", "sapphire"
	};
	private static final String[] pyramidDevices = new String[] {
		"pyramid", "villec2", "htc_golfu"
	};
	private static final String[] endeavoruDevices = new String[] {
		"endeavoru"
	};

	@SuppressLint("DefaultLocale")
	private static int detectOption() {
		// The device name is checked before the product lists, so an endeavoru device gets option
		// 2 whatever its product name.
		if (Build.DEVICE.equalsIgnoreCase("endeavoru")) {
			return 2;
		}

		// Product names are lowercased before matching, so "HTC_Bravo" matches "htc_bravo" and
		// yields 0.
		String product = Build.PRODUCT.toLowerCase();
		if (Arrays.asList(nativeDevices).contains(product)) {
			return 0;		// native option
		} else if (Arrays.asList(pyramidDevices).contains(product)) {
			return 1;		// generic option
		} else if (Arrays.asList(endeavoruDevices).contains(product)) {
			return 2;		// endeavoru option
		}

		// -1 means no match, and the dialog then opens with no item checked.
		return -1;
	}

	private static CharSequence[] buildOptions(Context context) {
		return new CharSequence[] {
			context.getText(R.string.msg_option_native),
			context.getText(R.string.msg_option_generic),
			context.getText(R.string.msg_option_onex)
		};
	}

	@Override
	public int getLibraryRes(int index) {
		switch (index) {
		case 0: return R.raw.libhtc_ril;
		case 1: return R.raw.libhtc_ril_generic;
		case 2: return R.raw.libhtc_ril_endeavoru;
		}
		
		// Any index outside 0 to 2, including -1, yields 0 rather than a resource ID.
		return 0;
	}

	@Override
	public void showDialog(Context context, FragmentManager manager) {
		CharSequence[] options = buildOptions(context);
		RilVariants.OptionDialog.newInstance(options, detectOption()).show(manager, "samsungopt");
	}
}
