// Stand-in for the root shell library's exception for refused root access, under its other name.
package com.shell.client.errors;

public class ShellException extends com.c.a.a.a_2 {
	public ShellException(String message) {
		super(message);
	}
}
