package com.velvera.ipmi.text;

import java.io.PrintStream;

/**
 * The stream the commands print to.
 */
public class MOut {

	public static PrintStream G() {
		return System.out;
	}

	public static PrintStream G(Object command) {
		return System.out;
	}
}
