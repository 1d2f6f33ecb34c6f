/*
 * Checked exception for a wait that ran past its limit, thrown by MSCola; creation and
 * finalization are logged at debug level.
 */
package com.brivavia.ikernel;

import org.apache.log4j.Logger;

public class TimeOut extends Exception {
	static Logger logger = Logger.getLogger(TimeOut.class);
	
	public TimeOut() {
		super("Timeout");
		if (logger.isDebugEnabled())
			logger.debug("creada instancia");
	}

	public TimeOut(String m) {
		super(m);
		if (logger.isDebugEnabled())
			logger.debug("creada instancia "+m);
	}

	public void finalize() throws RuntimeException,Throwable {
		if (logger.isDebugEnabled())
			logger.debug("finalize");
		super.finalize();
	}
}
