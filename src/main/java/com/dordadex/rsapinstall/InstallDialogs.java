/*
 * An InstallerBase that adds nothing of its own.
 */
package com.dordadex.rsapinstall;

public class InstallDialogs extends InstallerBase {
}
