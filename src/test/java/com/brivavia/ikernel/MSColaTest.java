package com.brivavia.ikernel;

import static org.junit.Assert.*;

import org.junit.Test;

public class MSColaTest {

	@Test
	public void entreganEnOrdenYCreceSinPerderItems() throws Exception {
		MSCola c = new MSCola(3);
		c.addItem("a"); c.addItem("b"); c.addItem("c");
		assertEquals("a", c.removeItem());
		c.addItem("d");
		assertEquals("b", c.removeItem());
		assertEquals("c", c.removeItem());
		assertEquals("d", c.removeItem());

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
}
