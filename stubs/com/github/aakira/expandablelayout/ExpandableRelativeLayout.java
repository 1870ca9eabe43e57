// Stand-in for the expandable layout library's ExpandableRelativeLayout: it expands
// and collapses by showing and hiding itself, without animation.
package com.github.aakira.expandablelayout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ExpandableRelativeLayout extends RelativeLayout {
	private ExpandableLayoutListenerAdapter listener;

	public ExpandableRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setListener(ExpandableLayoutListenerAdapter listener) {
		this.listener = listener;
	}

	/** Whether it is expanded. */
	public boolean isExpanded() {
		return getVisibility() == VISIBLE;
	}

	/** Toggles between expanded and collapsed. */
	public void toggle() {
		boolean open = !isExpanded();
		if (listener != null) {
			if (open) {
				listener.onPreOpen();
			} else {
				listener.onPreClose();
			}
		}
		setVisibility(open ? VISIBLE : GONE);
	}
}
