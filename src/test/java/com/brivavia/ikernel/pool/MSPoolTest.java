/*
 * JUnit tests for MSPool, a fixed-size pool of MSObjPool objects built through an IMSPoolCreaObj
 * callback. bloqueaObj hands out a free object, or null when none is free in time, and liberaObj
 * gives one back by its index. inactivaObj takes objects out of service and activaObj puts them
 * back. Tests check these rules, that a failing bloquea or libera leaves the pool usable, and that
 * a timed wait is not ended early.
 */
package com.brivavia.ikernel.pool;

import static org.junit.Assert.*;

import org.junit.Test;

public class MSPoolTest {

	@Test
	public void bloqueaLiberaInactivaYActiva() throws Exception {
		MSPool pool = new MSPool(2, new MSPool.IMSPoolCreaObj() {
			public MSObjPool creaObj() {
				return new MSObjPool();
			}
		});
		MSObjPool a = (MSObjPool) pool.bloqueaObj();
		MSObjPool b = (MSObjPool) pool.bloqueaObj();
		assertNotSame(a, b);
		// Both objects are taken, so a 100 ms wait returns null.
		assertNull(pool.bloqueaObj(100));
		pool.liberaObj(b.getIndice());
		assertSame(b, pool.bloqueaObj(100));
		pool.liberaObj(a.getIndice());
		pool.liberaObj(b.getIndice());
		pool.inactivaObj(0);
		pool.inactivaObj(1);
		// With both slots inactive, even the untimed bloqueaObj returns null.
		assertNull(pool.bloqueaObj());
		pool.activaObj();
		assertNotNull(pool.bloqueaObj());
		pool.finaliza();
	}

	@Test
	public void fallaAlBloquearOLiberarNoDejaElPoolLleno() throws Exception {
		// Cases 0 and 1 make the object's bloquea throw once, on untimed and timed taking; case 2
		// makes libera throw once. After activaObj, both objects must be obtainable.
		for (int i = 0; i < 3; i++) {
			final int caso = i;
			final boolean[] falla = { true };
			MSPool pool = new MSPool(2, new MSPool.IMSPoolCreaObj() {
				public MSObjPool creaObj() {
					return new MSObjPool() {
						public void bloquea() throws Exception {
							fallaUnaVez(caso < 2);
						}
						public void libera() throws Exception {
							fallaUnaVez(caso == 2);
						}
						void fallaUnaVez(boolean aqui) throws Exception {
							if (falla[0] && aqui) {
								falla[0] = false;
								throw new Exception("falla");
							}
						}
					};
				}
			});
			if (caso == 2)
				pool.liberaObj(((MSObjPool) pool.bloqueaObj()).getIndice());
			else
				assertNull(caso == 0 ? pool.bloqueaObj() : pool.bloqueaObj(100));
			pool.activaObj();
			assertNotNull(pool.bloqueaObj(100));
			assertNotNull(pool.bloqueaObj(100));
		}
	}

	@Test
	public void otroHiloTomaElObjetoYNoHayNullAntesDeTiempo() throws Exception {
		final MSPool pool = new MSPool(1, new MSPool.IMSPoolCreaObj() {
			public MSObjPool creaObj() {
				return new MSObjPool();
			}
		});
		final Object[] resultado = new Object[1];
		MSObjPool a = (MSObjPool) pool.bloqueaObj();
		Thread espera = new Thread() {
			public void run() {
				resultado[0] = pool.bloqueaObj(3000);
			}
		};
		espera.start();
		Thread.sleep(300);
		// The release and retake of a happen under the pool's lock, so the waiter never sees a
		// free; it must keep waiting and get a after the later release, not null.
		synchronized (pool) {
			pool.liberaObj(a.getIndice());
			pool.bloqueaObj();
		}
		Thread.sleep(300);
		pool.liberaObj(a.getIndice());
		espera.join(5000);
		assertSame(a, resultado[0]);
	}
}
