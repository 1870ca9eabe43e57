package com.dordadex.rsapinstall;

import android.app.FragmentManager;
import android.content.Context;

/**
 * The RIL variants of one RIL type: the raw library of each option and the dialog that offers
 * them.
 */
public interface RilVariant {
	/**
	 * Returns the raw resource of the option at index, or 0 for an unknown index.
	 */
	int getLibraryRes(int index);

	void showDialog(Context context, FragmentManager manager);
}
