/*
 * Callbacks for handling one request, plus starting, ending and ready hooks.
 */
package com.brivavia.ikernel;

public interface MSIClientAction {
		
	void action(Object request);
	void starting(MSGenServer server, MSGenServer.MSClient cli) throws Exception ;
	void ending();
	void ready();
	}
