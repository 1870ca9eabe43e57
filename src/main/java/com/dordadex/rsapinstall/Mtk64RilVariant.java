/*
 * Supplies one 64-bit MTK library whatever the index, and offers no option dialog.
 */
package com.dordadex.rsapinstall;

import android.app.FragmentManager;
import android.content.Context;

public class Mtk64RilVariant implements RilVariant {
	@Override
	public int getLibraryRes(int index) {
		return R.raw.mtk_ril64;
	}

	@Override
	public void showDialog(Context context, FragmentManager manager) {}
}
