/*
 * Checked exception with no message or state of its own.
 */
package com.brivavia.ikernel;

public class EndThread extends Exception {
}
