/*
 * JUnit tests for the bounded queue MSCola, covering first-in-first-out order, growth, TimeOut and
 * Closed exceptions, and waits by several threads. Each test builds its own queue, so the tests
 * share no state. The last test holds the queue's monitor so that an add and a remove pass while
 * another thread waits, then checks that the waiter still gets a later item instead of failing
 * early.
 */
package com.brivavia.ikernel;

import static org.junit.Assert.*;

import org.junit.Test;

public class MSColaTest {

	@Test
	public void entreganEnOrdenYCreceSinPerderItems() throws Exception {
		MSCola c = new MSCola(3);
		// The three adds fill the capacity of 3; removing "a" frees a slot for "d", and the order
		// stays a, b, c, d.
		c.addItem("a"); c.addItem("b"); c.addItem("c");
		assertEquals("a", c.removeItem());
		c.addItem("d");
		assertEquals("b", c.removeItem());
		assertEquals("c", c.removeItem());
		assertEquals("d", c.removeItem());

		// With capacity 2 and the true flag, all four adds must be kept; after three removes only
		// "4" is left, so draining after 5 to 8 gives "45678".
		MSCola g = new MSCola(2, true);
		g.addItem("1"); g.addItem("2"); g.addItem("3"); g.addItem("4");
		g.removeItem(); g.removeItem(); g.removeItem();
		g.addItem("5"); g.addItem("6"); g.addItem("7"); g.addItem("8");
		String salida = "";
		while (!g.isEmpty())
			salida += g.removeItem();
		assertEquals("45678", salida);
	}

	@Test
	public void llenaOVaciaDaTimeOutYCerradaDaClosed() throws Exception {
		// The second argument acts as a wait limit: a remove on the empty queue and an add on the
		// full one-slot queue both end in TimeOut.
		MSCola c = new MSCola(1, 100);
		try {
			c.removeItem();
			fail("removeItem en cola vacia");
		} catch (TimeOut esperado) {
		}
		c.addItem("a");
		try {
			c.addItem("b");
			fail("addItem en cola llena");
		} catch (TimeOut esperado) {
		}
		// After close, both add and remove throw Closed, even though "a" is still held.
		c.close();
		try {
			c.addItem("b");
			fail("addItem en cola cerrada");
		} catch (Closed esperado) {
		}
		try {
			c.removeItem();
			fail("removeItem en cola cerrada");
		} catch (Closed esperado) {
		}
	}

	@Test
	public void variosProductoresYConsumidoresNoSeQuedanEsperando() throws Exception {
		// Four producers and four consumers each make 2000 calls through one slot; the totals
		// match, so a thread still alive after its 10-second join is stuck waiting.
		final MSCola c = new MSCola(1);
		Thread[] hilos = new Thread[8];
		for (int i = 0; i < hilos.length; i++) {
			final boolean productor = i % 2 == 0;
			hilos[i] = new Thread() {
				public void run() {
					try {
						for (int n = 0; n < 2000; n++)
							if (productor) c.addItem("x"); else c.removeItem();
					} catch (Exception e) {
					}
				}
			};
			hilos[i].setDaemon(true);
			hilos[i].start();
		}
		for (int i = 0; i < hilos.length; i++) {
			hilos[i].join(10000);
			assertFalse("hilo " + i + " esperando", hilos[i].isAlive());
		}
	}

	@Test
	public void otroHiloTomaElLugarYNoHayTimeOutAntesDeTiempo() throws Exception {
		final MSCola c = new MSCola(1);
		final Object[] resultado = new Object[2];
		Thread consumidor = new Thread() {
			public void run() {
				try {
					resultado[0] = c.removeItem(3000);
				} catch (Exception e) {
					resultado[0] = e;
				}
			}
		};
		consumidor.start();
		Thread.sleep(300);
		// Under the queue's lock the add and remove run back to back, so the waiting consumer
		// never sees "a" and must later receive "b" within its 3000 ms.
		synchronized (c) {
			c.addItem("a");
			c.removeItem();
		}
		Thread.sleep(300);
		c.addItem("b");
		consumidor.join(5000);
		assertEquals("b", resultado[0]);

		c.addItem("lleno");
		Thread productor = new Thread() {
			public void run() {
				try {
					c.addItem("p", 3000);
				} catch (Exception e) {
					resultado[1] = e;
				}
			}
		};
		productor.start();
		Thread.sleep(300);
		// The same check for a producer: a slot opens and fills again under the lock, "y" comes
		// out first, and "p" must still go in without a TimeOut.
		synchronized (c) {
			c.removeItem();
			c.addItem("y");
		}
		Thread.sleep(300);
		assertEquals("y", c.removeItem());
		productor.join(5000);
		assertNull(resultado[1]);
		assertEquals("p", c.removeItem());
	}
}
