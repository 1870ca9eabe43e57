package com.dordadex.rsapinstall;

/**
 * The RIL option chosen in RilVariants.OptionDialog, and the wrapper description of the last
 * check.
 */
public abstract class InstallerBase {
	private int selection;
	private String rilWrapperDescription;

	/**
	 * The option index; -1 when nothing is selected.
	 */
	public int getSelection() {
		return selection;
	}

	public void setSelection(int selection) {
		this.selection = selection;
	}

	public void setRilWrapperDescription(String rilWrapperDescription) {
		this.rilWrapperDescription = rilWrapperDescription;
	}
}
