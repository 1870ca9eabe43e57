// Stand-in for the expandable layout library's interpolator helper.
package com.github.aakira.expandablelayout;

import android.animation.TimeInterpolator;
import android.view.animation.LinearInterpolator;

public class Utils {
	/** An interpolator by number; this stand-in has the linear one for every number. */
	public static TimeInterpolator createInterpolator(int type) {
		return new LinearInterpolator();
	}
}
