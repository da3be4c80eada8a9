// Stands in for the maker's com.fs.dev.Console (not available): the console streams.
package com.fs.dev;

import java.io.PrintStream;

public class Console {
	public static final PrintStream out = System.out;
	public static final PrintStream err = System.err;

	private Console() {
	}
}
