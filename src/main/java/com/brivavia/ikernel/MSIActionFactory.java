/*
 * Creates an MSIClientAction; the MSGenSocketServer demo returns a new one.
 */
package com.brivavia.ikernel;

public interface MSIActionFactory {
	MSIClientAction create() throws Exception;
	}
