// Stand-in for the shell client of the root shell library.
package com.shell.client;

import java.io.IOException;

public class ShellClient {
	/** Closes the open shells. */
	public static void reset() throws IOException {
		com.c.a.a_2.a();
	}
}
