// Stand-in for the expandable layout library's listener.
package com.github.aakira.expandablelayout;

public interface b {
	/** Runs before the layout opens. */
	void a();

	/** Runs before the layout closes. */
	void b();
}
