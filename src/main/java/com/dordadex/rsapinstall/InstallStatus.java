/*
 * Of these four states, FeedbackStore counts only SUCCESS as ok.
 */
package com.dordadex.rsapinstall;

public enum InstallStatus {
	FAIL, SUCCESS, BUSY, UNKNOWN
}
