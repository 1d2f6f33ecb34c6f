/*
 * JUnit tests for the worker-pool server MSGenServer, driven by Fuente, which is both the request
 * source and the action factory. Each Accion puts what it handles into the static atendidos queue
 * and counts its ending in terminados. While bloqueo is set, an Accion also blocks on that latch,
 * so tests can keep workers busy. limpia resets this shared state before each test. Tests check
 * growth up to the maximum worker count, that finaliza ends every worker and calls the source's
 * finaliza, and that an MSEventServer receives an MSEventFinalizar notice.
 */
package com.brivavia.ikernel;

import static org.junit.Assert.*;

import com.brivavia.ikernel.event.MSEventFinalizar;
import com.brivavia.ikernel.event.MSEventServer;
import com.brivavia.ikernel.event.MSINotificable;
import com.brivavia.ikernel.event.MSMensaje;

import java.util.HashSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;

public class MSGenServerTest {

	static LinkedBlockingQueue<Object> atendidos;
	static AtomicInteger terminados;
	/**
	 * Volatile so that workers see a latch set or cleared by the test thread; when it is null,
	 * action returns at once.
	 */
	static volatile CountDownLatch bloqueo;

	public static class Accion implements MSIClientAction {
		public void action(Object request) {
			atendidos.add(request);
			try {
				if (bloqueo != null)
					bloqueo.await();
			} catch (InterruptedException e) {
			}
		}
		public void starting(MSGenServer server, MSGenServer.MSClient cli) {
		}
		public void ending() {
			terminados.incrementAndGet();
		}
		public void ready() {
		}
	}

	/** Fuente de requests como la de test.Test: servidor y fabrica a la vez; null cuando no hay request. */
	static class Fuente implements MSIServer, MSIActionFactory {
		LinkedBlockingQueue<Object> requests = new LinkedBlockingQueue<Object>();
		volatile boolean finalizado;
		public void runInicio() {
		}
		public Object getRequest() throws Exception {
			// Waits at most 200 ms, then returns null, which the server counts separately from
			// real requests.
			return requests.poll(200, TimeUnit.MILLISECONDS);
		}
		public void finaliza(Exception e) {
			finalizado = true;
		}
		public MSIClientAction create() {
			return new Accion();
		}
	}

	@Before
	public void limpia() {
		atendidos = new LinkedBlockingQueue<Object>();
		terminados = new AtomicInteger();
		bloqueo = null;
	}

	/**
	 * Uses a set because several workers may hand requests over in any order; it fails if any
	 * single request takes more than 5 seconds.
	 */
	static HashSet<Object> recibe(int cuantos) throws InterruptedException {
		HashSet<Object> recibidos = new HashSet<Object>();
		for (int i = 0; i < cuantos; i++) {
			Object o = atendidos.poll(5, TimeUnit.SECONDS);
			assertNotNull("request no atendido", o);
			recibidos.add(o);
		}
		return recibidos;
	}

	@Test
	public void fabricaAtiendeRequestsYFinaliza() throws Exception {
		Fuente f = new Fuente();
		MSGenServer s = new MSGenServer(2, 5, f, f, "Fabrica", null);
		s.start();
		f.requests.add("uno");
		f.requests.add("dos");
		assertEquals(new HashSet<Object>(java.util.Arrays.asList("uno", "dos")), recibe(2));
		// The half-second pause with nothing queued makes getRequest return null, so the null
		// count rises while the request count stays at 2.
		Thread.sleep(500);
		assertTrue(s.getCantidadNullRequest() > 0);
		assertEquals(2, s.getCantidadRequest());
		s.finaliza();
		assertTrue(f.finalizado);
		// Every created thread, whether base or extra, must have called ending once.
		assertEquals(s.getTotalCreatedThreads(), terminados.get());
	}

	@Test
	public void finalizaConRequestsSinAtenderTerminaCadaWorker() throws Exception {
		// This source never returns null, so all four workers stay busy and finaliza must still
		// end each of them.
		Fuente f = new Fuente() {
			public Object getRequest() {
				return "sin espera";
			}
		};
		MSGenServer s = new MSGenServer(4, 4, f, f, "Continuo", null);
		s.start();
		Thread.sleep(1000);
		s.finaliza();
		assertEquals(4, terminados.get());
	}

	@Test
	public void claseDeAccionInstanciaWorkers() throws Exception {
		Fuente f = new Fuente();
		// Here the Accion class is passed instead of a factory, and the server must create the
		// worker from it.
		MSGenServer s = new MSGenServer(1, 1, Accion.class, f, "Clase", null);
		s.start();
		f.requests.add("tres");
		assertEquals("tres", atendidos.poll(5, TimeUnit.SECONDS));
		s.finaliza();
		assertEquals(1, terminados.get());
	}

	@Test
	public void creaTemporalesHastaElMaximo() throws Exception {
		Fuente f = new Fuente();
		MSGenServer s = new MSGenServer(1, 3, f, f, "Carga", null);
		// The latch holds each worker inside action, so of 5 requests only 3 can be taken, one per
		// worker up to the maximum of 3; none of the other 2 arrives in 500 ms, and they come
		// through after countDown.
		bloqueo = new CountDownLatch(1);
		s.start();
		for (int i = 0; i < 5; i++)
			f.requests.add("r" + i);
		recibe(3);
		Thread.sleep(500);
		assertEquals(3, s.getTotalCreatedThreads());
		assertTrue(atendidos.isEmpty());
		bloqueo.countDown();
		recibe(2);
		s.finaliza();
	}

	@Test
	public void eventServerRecibeFinalizar() throws Exception {
		final LinkedBlockingQueue<MSMensaje> avisos = new LinkedBlockingQueue<MSMensaje>();
		MSEventServer es = new MSEventServer();
		es.addNotificable(new MSINotificable() {
			public void recibeNotificacion(MSMensaje msj) {
				avisos.add(msj);
			}
		});
		Fuente f = new Fuente();
		MSGenServer s = new MSGenServer(1, 1, f, f, "Eventos", es);
		s.start();
		f.requests.add("cuatro");
		recibe(1);
		s.finaliza();
		MSMensaje m = avisos.poll(5, TimeUnit.SECONDS);
		assertTrue(m instanceof MSEventFinalizar);
		assertEquals("Finalizando", m.getMensaje());
		assertSame(s, m.getNotificador());
		// Both messages are sent while the test holds es's monitor, and they must still reach the
		// listener in the order sent.
		synchronized (es) {
			es.sendMensaje(new MSMensaje(s, "uno"));
			es.sendMensaje(new MSMensaje(s, "dos"));
		}
		assertEquals("uno", avisos.poll(5, TimeUnit.SECONDS).getMensaje());
		assertEquals("dos", avisos.poll(5, TimeUnit.SECONDS).getMensaje());
		es.finaliza();
	}

	@Test
	public void atiendeTrasTerminarTemporalesInactivos() throws Exception {
		Fuente f = new Fuente();
		MSGenServer s = new MSGenServer(1, 3, f, f, "Inactivos", null);
		s.setTimeOut(1000);
		bloqueo = new CountDownLatch(1);
		s.start();
		for (int i = 0; i < 3; i++)
			f.requests.add("r" + i);
		recibe(3);
		bloqueo.countDown();
		bloqueo = null;
		// The 65-second pause lets the two extra workers sit idle long enough to end; afterwards
		// each of six requests sent one at a time must still be handled within 5 seconds.
		Thread.sleep(65000);
		for (int i = 0; i < 6; i++) {
			f.requests.add("s" + i);
			assertEquals("s" + i, atendidos.poll(5, TimeUnit.SECONDS));
		}
		s.finaliza();
	}
}
