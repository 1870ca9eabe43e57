/*
 * Builds the phone state under which start runs the SIM check, then writes the window's visible
 * content to standard output through the recursive print.
 */
package com.dordadex.rsapinstall;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (README): opens the main screen on a Samsung phone of the device stand-in that has
 * the wrapper installed, and prints what the screen shows.
 */
public class Start extends DeviceTestCase {
	@Test
	public void mainScreen() throws Exception {
		phone(SAMSUNG);
		write("/system/lib/libsec-ril.orig.so", "original");
		write(SAMSUNG, wrapper("libsec_ril"));
		MainActivity activity = start();
		System.out.println("== " + activity.getTitle());
		print(activity.getWindow().getDecorView());
	}

	/**
	 * Depth-first walk in which an invisible view hides its whole subtree. The first matching case
	 * wins, so a Button, which is also a TextView, prints in brackets. Only a ViewGroup that
	 * matches none of the earlier cases is descended into.
	 */
	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TaskStateView) {
			System.out.println("[" + ((TaskStateView) view).getState() + "]");
		} else if (view instanceof Button) {
			System.out.println("[" + ((Button) view).getText() + (view.isEnabled() ? "]" : "] (disabled)"));
		} else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		} else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
			int id = shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
			// Prints the entry name of the drawable's resource; for example, R.drawable.ok prints
			// as (ok).
			System.out.println("(" + view.getResources().getResourceEntryName(id) + ")");
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
