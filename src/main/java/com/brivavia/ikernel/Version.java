/*
 * Returns a fixed version string for the library.
 */
package com.brivavia.ikernel;

public class Version {
	
	public static String getVersion() {
		return "Ikernel  5.6";
		}
	}
