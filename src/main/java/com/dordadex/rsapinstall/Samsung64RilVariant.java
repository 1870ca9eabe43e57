/*
 * Offers two 64-bit Samsung library choices through the shared OptionDialog, with index 0 always
 * preselected, and maps the chosen index to a raw resource.
 */
package com.dordadex.rsapinstall;

import android.app.FragmentManager;
import android.content.Context;

public class Samsung64RilVariant implements RilVariant {
	private static int getOptionIndex() {
		return 0;
	}

	private static CharSequence[] buildOptions(Context context) {
		return new CharSequence[] {
			context.getText(R.string.msg_option_samsung),
			context.getString(R.string.msg_option_samsung_2)
		};
	}

	@Override
	public int getLibraryRes(int index) {
		switch (index) {
		case 0: return R.raw.libsec_ril_64;
		case 1: return R.raw.libsec_ril_64_2;
		}
		
		// Returned for any index other than 0 or 1, such as -1.
		return 0;
	}

	@Override
	public void showDialog(Context context, FragmentManager manager) {
		CharSequence[] options = buildOptions(context);
		RilVariants.OptionDialog.newInstance(options, getOptionIndex()).show(manager,
				"samsung64opt");
	}
}
