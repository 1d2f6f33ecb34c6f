/*
 * Unchecked exception for an operation attempted on something already closed, such as a closed
 * MSCola or the socket in MSGenSocketServer; creation and finalization are logged at debug level.
 */
package com.brivavia.ikernel;

import org.apache.log4j.Logger;

public class Closed extends RuntimeException {
	static Logger logger = Logger.getLogger(Closed.class);
	
	public Closed() {
		super("Tratando de ejecutar una operacion estando finalizado");
		if (logger.isDebugEnabled())
			logger.debug("creada instancia");
	}

	public Closed(String m) {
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
