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
		assertNull(pool.bloqueaObj(100));
		pool.liberaObj(b.getIndice());
		assertSame(b, pool.bloqueaObj(100));
		pool.liberaObj(a.getIndice());
		pool.liberaObj(b.getIndice());
		pool.inactivaObj(0);
		pool.inactivaObj(1);
		assertNull(pool.bloqueaObj());
		pool.activaObj();
		assertNotNull(pool.bloqueaObj());
		pool.finaliza();
	}
}
