// Stand-in for the expandable layout library's listener adapter.
package com.github.aakira.expandablelayout;

public abstract class ExpandableLayoutListenerAdapter {
	/** Runs before the layout opens. */
	public void onPreOpen() {
	}

	/** Runs before the layout closes. */
	public void onPreClose() {
	}
}
