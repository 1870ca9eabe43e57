// Stand-in for the expandable layout library's ExpandableRelativeLayout, under its packed member
// names: it expands and collapses by showing and hiding itself, without animation.
package com.github.aakira.expandablelayout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ExpandableRelativeLayout extends RelativeLayout {
	private b listener;

	public ExpandableRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setListener(b listener) {
		this.listener = listener;
	}

	/** Whether it is expanded. */
	public boolean d() {
		return getVisibility() == VISIBLE;
	}

	/** Toggles between expanded and collapsed. */
	public void a() {
		boolean open = !d();
		if (listener != null) {
			if (open) {
				listener.a();
			} else {
				listener.b();
			}
		}
		setVisibility(open ? VISIBLE : GONE);
	}
}
