// Stand-in for the root shell library's exception for refused root access.
package com.c.a.a;

public class a_2 extends Exception {
	public a_2(String message) {
		super(message);
	}
}
