/*
 * Offers two 64-bit Qualcomm QMI library choices through the shared OptionDialog, always
 * preselecting index 0, and maps the chosen index to its raw resource.
 */
package com.dordadex.rsapinstall;

import android.app.FragmentManager;
import android.content.Context;

public class QcQmi64RilVariant implements RilVariant {
	private int getOptionIndex() {
		return 0;
	}

	private CharSequence[] buildOptions(Context context) {
		return new CharSequence[] {
			context.getText(R.string.msg_option_qc_generic_mk3),
			context.getText(R.string.msg_option_lgqc_generic)
		};
	}

	@Override
	public int getLibraryRes(int index) {
		switch (index) {
		case 0: return R.raw.libril_qc_qmi_1_64_mk3;
		case 1: return R.raw.libril_qc_qmi_1_64;
		}
		
		// Indices other than 0 and 1 yield 0 instead of a resource ID.
		return 0;
	}

	@Override
	public void showDialog(Context context, FragmentManager manager) {
		CharSequence[] options = this.buildOptions(context);
		RilVariants.OptionDialog.newInstance(options, this.getOptionIndex()).show(manager,
				"qualcomm64");
	}
}
