/*
 * Keeps a build-date string in a static field that setDate replaces and getDate returns.
 */
package ch.bruker.util;

public class BuildDate {

	private static String date = "September 20 2013".toString();

	public static void setDate(String s) {
		date=s;
	}

	public static String getDate() {
		return date;
	}
}
