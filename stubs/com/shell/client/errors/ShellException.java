// Stand-in for the root shell library's exception for refused root access.
package com.shell.client.errors;

public class ShellException extends Exception {
	public ShellException(String message) {
		super(message);
	}
}
