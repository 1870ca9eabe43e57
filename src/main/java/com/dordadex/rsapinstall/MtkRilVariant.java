/*
 * Supplies one MTK library whatever the index, and showDialog does nothing, so no choice is
 * offered.
 */
package com.dordadex.rsapinstall;

import android.app.FragmentManager;
import android.content.Context;

public class MtkRilVariant implements RilVariant {
	@Override
	public int getLibraryRes(int index) {
		return R.raw.mtk_ril;
	}

	@Override
	public void showDialog(Context context, FragmentManager manager) {}
}
