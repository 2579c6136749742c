/*
 * Takes debug messages and drops them, since log has an empty body.
 */
package com.valmerix.mifi;

public class DebugLog {

	public static void log(String msg) {
	}
}
