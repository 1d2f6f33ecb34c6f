/*
 * Request source: runInicio prepares it, getRequest yields requests, finaliza shuts down.
 */
package com.brivavia.ikernel;

public interface MSIServer {
	void runInicio() throws Exception;
	Object getRequest() throws Exception ;
	void finaliza(Exception e);
	}
