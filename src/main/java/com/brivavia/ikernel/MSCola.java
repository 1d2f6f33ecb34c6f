/*
 * Holds objects in a circular array shared by producer and consumer threads, with all buffer
 * access under the instance monitor. addItem blocks while the slot at in is occupied, and
 * removeItem blocks while the count is zero. Each side wakes the other with notifyAll after
 * changing the buffer. A timeout of -1 waits without limit, otherwise an expired wait throws
 * TimeOut. With growth enabled, a full buffer is enlarged instead of waited on. close wakes every
 * waiter so it throws Closed.
 */
package com.brivavia.ikernel;

import org.apache.log4j.Logger;

public class MSCola {
	static Logger logger = Logger.getLogger(MSCola.class);
	private int numObjetos;
	/**
	 * in is the next slot to fill and out the next to read; the items always run from out up to
	 * in-1, wrapping at the array end.
	 */
	private int in;
	private int out;
	/**
	 * Initial capacity and the amount each grow adds; it must be positive, since a zero-length
	 * array leaves objetos[in] out of range.
	 */
	private int chunk;
	private Object[] objetos;
	private volatile boolean closed = false;
	/**
	 * Default timeout in milliseconds for the one-argument add and remove; -1 means wait until
	 * notified.
	 */
	private int tiempoEspera = -1;
	/**
	 * Shortest and longest time addItem spent blocked; they keep MAX_VALUE and -1 until some call
	 * has had to wait.
	 */
	private long tiempoMinimoEspera = Long.MAX_VALUE;
	private long tiempoMaximoEspera = -1;
	private boolean crecer = false;
	
	public MSCola() {
		if (logger.isDebugEnabled())
			logger.debug("creada instancia con chunk=13");
		chunk = 13;
		objetos = new Object[chunk];
	}
	public MSCola(int size) {
		if (logger.isDebugEnabled())
			logger.debug("creada instancia con chunk="+size);

		chunk = size;
		objetos = new Object[chunk];
	}
	public MSCola(int size,int tiempoEspera) {
		if (logger.isDebugEnabled())
			logger.debug("creada instancia con chunk="+size+" tiempo espera="+tiempoEspera);
		chunk = size;
		this.tiempoEspera = tiempoEspera;
		objetos = new Object[chunk];
	}
	public MSCola(int size,int tiempoEspera,boolean g) {
		if (logger.isDebugEnabled())
			logger.debug("creada instancia con chunk="+size+" tiempo espera="+tiempoEspera+" grow="+g);
		chunk = size;
		this.tiempoEspera = tiempoEspera;
		objetos = new Object[chunk];
		crecer = g;
	}
	public MSCola(int size,boolean g) {
		if (logger.isDebugEnabled())
			logger.debug("creada instancia con chunk="+size+" tiempo espera="+tiempoEspera+" grow="+g);
		chunk = size;
		objetos = new Object[chunk];
		crecer = g;
	}
	
	final synchronized public void addItem(Object objeto) throws Closed,InterruptedException,TimeOut {
		this.addItem(objeto,tiempoEspera);
	}
	/**
	 * timeout is in milliseconds; 0 becomes wait(0), which in Java waits until notified, just like
	 * -1.
	 */
	final synchronized public void addItem(Object objeto,int timeout) throws Closed,InterruptedException,TimeOut {
		long t1 = 0;
		long espera = timeout;
		if (logger.isDebugEnabled())
			logger.debug("agregando objeto "+objeto);
		if (closed) {
			logger.warn("agregando "+objeto+" pero cola cerrada!");
			throw new Closed("Cola cerrada");
		}
		// The slot at in is occupied only when every slot holds an item, because removeItem nulls
		// each slot it reads.
		while (objetos[in] != null) {
			if (logger.isDebugEnabled())
				logger.debug("posicion "+in+" no vacia para agregar "+objeto);
			if (closed) {
        logger.warn("esperando por posicion "+in+" pero cola cerrada!");
				throw new Closed("Cola cerrada");
			}
			t1 = System.currentTimeMillis();
			if (crecer) {
				if (logger.isDebugEnabled())
					logger.debug("incrementando tamaño de cola para agregar "+objeto);
				// After grow, in points at a free slot, so continue re-checks the loop condition
				// and leaves without waiting.
				this.grow(); 
				if (logger.isDebugEnabled())
					logger.debug("nueva posicion "+in+" para "+objeto);
					continue;
				}
			if (timeout != -1) {
				if (logger.isDebugEnabled())
					logger.debug("esperando "+timeout+" para agregar "+objeto);
				wait(espera);
				// espera keeps the remaining budget across wake-ups, e.g. timeout 500 and a
				// wake-up after 200 ms leaves 300 for the next wait.
				espera -= System.currentTimeMillis() - t1;
				// A notify right at the deadline may have freed the slot, so TimeOut is thrown
				// only if the slot is still full.
				if (objetos[in] != null && espera <= 0) {
					if (logger.isDebugEnabled())
						logger.debug("fin de espera slot "+in+" para agregar "+objeto+" por timeout");
					throw new TimeOut("Vencido tiempo de espera de "+tiempoEspera+" tratando de agregar item [" + objeto + "]");
				}
			} else {
				if (logger.isDebugEnabled())
					logger.debug("esperando para agregar "+objeto);
				wait();
			}
			if (closed) {
				logger.warn("espera slot "+in+" para agregar "+objeto+" pero cola cerrada!");
				throw new Closed();
			}
			if (logger.isDebugEnabled())
				logger.debug("fin de espera slot "+in+" para agregar "+objeto);
			}
		// t1 is non-zero only if the loop ran, and it holds the start of the last pass, so the
		// statistics record that pass's wait.
		if (t1 > 0) {
			t1 = System.currentTimeMillis() - t1 ;
			tiempoMinimoEspera = ( t1 < tiempoMinimoEspera ? t1 : tiempoMinimoEspera );
			tiempoMaximoEspera = ( t1 > tiempoMaximoEspera ? t1 : tiempoMaximoEspera );
			}
		if (logger.isDebugEnabled())
			logger.debug("guardando objeto "+objeto+" en slot "+in);

		objetos[in] = objeto; 
		in = (in + 1) % objetos.length; 
		numObjetos ++;
		if (logger.isDebugEnabled())
			logger.debug("hay "+numObjetos+" guardados");

		// Wakes removers waiting for an item as well as other blocked adders.
		notifyAll();
		}
		
	final synchronized public Object removeItem() throws InterruptedException,Closed,TimeOut {
		return this.removeItem(tiempoEspera);
		}
	final synchronized public Object removeItem(int timeout) throws InterruptedException,Closed,TimeOut {
		Object o;
		long espera = timeout;
		if (logger.isDebugEnabled())
			logger.debug("cantidad de objetos: "+numObjetos);
		if (closed) {
			logger.warn("remueve objeto pero cola cerrada!");
			throw new Closed("Cola cerrada");
		}
		// Unlike addItem there is no growth path here; an empty queue only waits, times out or
		// sees close.
		while (numObjetos <= 0) {
			if (logger.isDebugEnabled())
				logger.debug("esperando por objeto timeout="+timeout);
			if (timeout != -1) {
				long t1 = System.currentTimeMillis();
				wait(espera);
				espera -= System.currentTimeMillis() - t1;
				if (numObjetos <= 0 && espera <= 0) {
					if (logger.isDebugEnabled())
						logger.debug("retornando objeto null por timeout");
					throw new TimeOut("retornando por timeout en removeItem");
					}
			} else {
				wait();
			}
			// Both this check and the entry check throw Closed even when items are still stored.
			if (closed) {
				logger.warn("cola cerrada!");
				throw new Closed();
			}
		}
		o = objetos[out]; 
		// Nulling the slot is what lets addItem see it as free again.
		objetos[out] = null;
		if (logger.isDebugEnabled())
			logger.debug("fin de espera de objetos en "+out+" "+ o );
		out = ( out + 1 ) % objetos.length; 
		numObjetos --;
		if (logger.isDebugEnabled())
			logger.debug("hay "+numObjetos+" guardados");

		// Wakes adders blocked on a full buffer.
		notifyAll();
		return o;
		}
	final synchronized public boolean isEmpty() {
		return (numObjetos <= 0);
	 	}

	/**
	 * Waiters wake, see closed and throw Closed; later add and remove calls throw it at once.
	 */
	synchronized public void close() {
		closed = true;
		notifyAll();
		}
	/**
	 * Called only from addItem when full, so numObjetos equals the old length and the copy takes
	 * the whole array.
	 */
	synchronized private void grow() {
		Object[] objetos_tmp = new Object[numObjetos + chunk];
		System.arraycopy(objetos,0,objetos_tmp,0,numObjetos);
		if (logger.isDebugEnabled()) 
			logger.debug("creciendo cola de "+objetos.length+" a "+objetos_tmp.length);
			
		// the slots before 'out' wrap around, move them after the old end
		in = objetos.length;
		// Example: length 4, chunk 4, out=2, items in order at 2,3,0,1; the copy fills 0..3 of an
		// 8-slot array, slots 0 and 1 move to 4 and 5, in ends at 6, and reading from out gives
		// 2,3,4,5.
		for (int i=0;i < out;i++) {
			objetos_tmp[in % objetos_tmp.length] = objetos_tmp[i];
			objetos_tmp[i] = null;
			in++;
		}
		in = in % objetos_tmp.length;
		objetos = objetos_tmp;
	}
	public long getMinimoEspera() {
		return tiempoMinimoEspera;
	}
	public long getMaximoEspera() {
		return tiempoMaximoEspera;
		}
 	synchronized public int getCountObjects() {
 		return numObjetos;
 		}
 	synchronized public int getSize() {
 		return objetos.length;
 		}
	}
