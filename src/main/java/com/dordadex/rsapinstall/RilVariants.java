/*
 * Routes each detected RIL type to a shared RilVariant instance and hosts the option dialog that
 * those variants show. getRilLibrary uses getVariant to turn a RIL type and a chosen index into a
 * raw resource ID. OptionDialog writes the preselected index to the choice state as soon as it is
 * built, updates it on each tap, and on confirm asks MainActivity to install.
 */
package com.dordadex.rsapinstall;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Contains system-specific resource IDs for RSAP files specific to the version
 * of RIL installed on each phone.
 */
public class RilVariants {
	public static final RilVariant htcRil = new HtcRilVariant();
	public static final RilVariant secRil = new SamsungRilVariant();
	public static final RilVariant secRil64 = new Samsung64RilVariant();
	public static final RilVariant qcQmi = new QcQmiRilVariant();
	public static final RilVariant qcQmiLge = new LgQcQmiRilVariant();
	public static final RilVariant qcQmi64 = new QcQmi64RilVariant();
	public static final RilVariant mtk = new MtkRilVariant();
	public static final RilVariant mtk64 = new Mtk64RilVariant();

	public static int getRilLibrary(RilDetector.RilType ril_type, int corresponding_option) {
		RilVariant variant = getVariant(ril_type);
		// Returns -1 when the RIL type has no variant; otherwise returns whatever the variant
		// gives, which is 0 for an unknown index in the switch-based variants shown.
		return variant == null ? -1 : variant.getLibraryRes(corresponding_option);
	}

	public static RilVariant getVariant(RilDetector.RilType ril_type) {
		switch (ril_type) {
		case HTC_RIL:
			return htcRil;
		case SEC_RIL: case SEC_RIL_VENDOR: case SEC_RIL_WRAPPER: case SEC_RIL_WRAPPER2: case SEC_RIL_VENDOR_EX:
			return secRil;
		case SEC_RIL64: case SEC_RIL64_VENDOR:
			return secRil64;
		case QC_QMI_LGE:
			return qcQmiLge;
		case QC_QMI: case QC_QMI_VENDOR:
			return qcQmi;
		case MTK:
			return mtk;
		case MTK64:
			return mtk64;
		case QC_QMI64: case QC_QMI64_VENDOR: case QC_QMI64_VENDOR_HAL:
			return qcQmi64;
		}
		
		// Any RIL type not listed above gets null, which getRilLibrary turns into -1.
		return null;
	}

	public static class OptionDialog extends DialogFragment {
		private MainActivity getTaskActivity() {
			return (MainActivity) this.getActivity();
		}

		public static OptionDialog newInstance(CharSequence[] options, int current_index) {
			OptionDialog frag = new OptionDialog();

			// create bundle for parms
			Bundle args = new Bundle();
			// The options and index are kept in the arguments bundle rather than in fields,
			// because the framework keeps that bundle when it recreates the fragment.
			args.putCharSequenceArray("options", options);
			args.putInt("optionIndex", current_index);
			frag.setArguments(args);
			return frag;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			CharSequence[] options = getArguments().getCharSequenceArray("options");
			int current_index = getArguments().getInt("optionIndex");
			// The preselected index is stored before any tap, so confirming without a tap installs
			// that index, which may be -1.
			AppState.getChoiceState().setSelection(current_index);
			return new AlertDialog.Builder(this.getActivity())
			.setTitle(R.string.title_dialog)
			.setCancelable(false)
			.setSingleChoiceItems(options, current_index, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// which is the tapped position in options, the same index that getLibraryRes
					// expects.
					AppState.getChoiceState().setSelection(which);
				}
			}).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
					// getTaskActivity casts the host activity, so this dialog must be shown from a
					// MainActivity.
					getTaskActivity().installIfSelected();
				}
			}).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					// Cancelling leaves the last stored selection in the choice state.
					dialog.cancel();
				}
			}).create();
		}
	}
}
