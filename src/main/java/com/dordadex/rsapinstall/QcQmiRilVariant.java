/*
 * Offers three Qualcomm QMI library choices through the shared OptionDialog and maps the chosen
 * index to a raw resource. getOptionIndex and buildOptions are protected, so a subclass can change
 * the preselection and append options.
 */
package com.dordadex.rsapinstall;

import android.app.FragmentManager;
import android.content.Context;

public class QcQmiRilVariant implements RilVariant {
	protected int getOptionIndex() {
		return 0;
	}

	/**
	 * Label order must match the cases in getLibraryRes, because the dialog reports the position
	 * of the chosen label.
	 */
	protected CharSequence[] buildOptions(Context context) {
		return new CharSequence[] {
			context.getText(R.string.msg_option_qc_generic_mk3),
			context.getText(R.string.msg_option_lgqc_generic),
			context.getText(R.string.msg_option_lgqc_generic_old)
		};
	}

	@Override
	public int getLibraryRes(int index) {
		switch (index) {
		case 0: return R.raw.libril_qc_qmi_1_mk3;
		case 1: return R.raw.libril_qc_qmi_1_generic2;
		case 2: return R.raw.libril_qc_qmi_1_generic;
		}
		
		return 0;
	}

	@Override
	public void showDialog(Context context, FragmentManager manager) {
		CharSequence[] options = this.buildOptions(context);
		RilVariants.OptionDialog.newInstance(options, this.getOptionIndex()).show(manager,
				"qualcomm");
	}
}
