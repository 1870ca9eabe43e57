package com.dordadex.rsapinstall;

/**
 * The RIL option chosen in RilVariants.OptionDialog, and the wrapper description of the last
 * check.
 */
public abstract class InstallerBase {
	private int resultCode;
	private String rilWrapperDescription;

	public int getResultCode() {
		return resultCode;
	}

	public void setResultCode(int resultCode) {
		this.resultCode = resultCode;
	}

	/**
	 * The option index as MainActivity.installIfSelected reads it; -1 when nothing is selected.
	 */
	public int getSelection() {
		return resultCode;
	}

	public void setRilWrapperDescription(String rilWrapperDescription) {
		this.rilWrapperDescription = rilWrapperDescription;
	}
}
