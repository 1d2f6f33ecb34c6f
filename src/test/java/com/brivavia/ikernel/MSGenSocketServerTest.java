/*
 * JUnit tests for MSGenSocketServer over plain TCP and over SSL, with Eco as the action factory.
 * Each request is an accepted Socket, and Eco answers its first line with "hola " plus that line,
 * then closes it. puertoLibre finds a free port. conecta retries until the server accepts, then
 * sends the client's line. respuesta reads the reply and closes the socket. Tests check several
 * clients at once, that finaliza closes the port, SSL trust built from a keystore, and rejected
 * constructor arguments.
 */
package com.brivavia.ikernel;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.Test;

public class MSGenSocketServerTest {

	static final String KEYSTORE = "src/test/resources/keystore.jks";

	/** Responde cada linea con "hola <linea>", como MSGenSocketServer.main. */
	static class Eco implements MSIActionFactory {
		public MSIClientAction create() {
			return new MSIClientAction() {
				public void action(Object request) {
					try {
						Socket s = (Socket) request;
						String linea = new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
						new PrintStream(s.getOutputStream(), true).println("hola " + linea);
						s.close();
					} catch (IOException e) {
					}
				}
				public void starting(MSGenServer server, MSGenServer.MSClient cli) {
				}
				public void ending() {
				}
				public void ready() {
				}
			};
		}
	}

	static int puertoLibre() throws IOException {
		// Port 0 lets the system choose a free port; the socket is closed again so that the server
		// can bind that port.
		ServerSocket ss = new ServerSocket(0);
		int puerto = ss.getLocalPort();
		ss.close();
		return puerto;
	}

	/** El server escucha desde runInicio, en su propio thread: reintenta hasta que acepte. */
	static Socket conecta(SocketFactory f, int puerto, String linea) throws Exception {
		for (int i = 0;; i++) {
			try {
				Socket s = f.createSocket("127.0.0.1", puerto);
				// The 10-second read timeout keeps respuesta from waiting forever when no reply
				// comes.
				s.setSoTimeout(10000);
				new PrintStream(s.getOutputStream(), true).println(linea);
				return s;
			} catch (ConnectException e) {
				// The 52nd failed try rethrows; before that there are 51 pauses of 100 ms, about
				// five seconds in all.
				if (i > 50)
					throw e;
				Thread.sleep(100);
			}
		}
	}

	static String respuesta(Socket s) throws IOException {
		String r = new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
		s.close();
		return r;
	}

	@Test
	public void variosClientesTcpYCierreDelPuerto() throws Exception {
		int puerto = puertoLibre();
		// All four clients connect and send before any reply is read, so more than the two base
		// workers may be needed, and each client must still get its own answer.
		MSGenSocketServer svr = new MSGenSocketServer(puerto, new Eco(), 2, 4, 50, "Tcp", null);
		Socket[] clientes = new Socket[4];
		for (int i = 0; i < clientes.length; i++)
			clientes[i] = conecta(SocketFactory.getDefault(), puerto, "cliente " + i);
		for (int i = 0; i < clientes.length; i++)
			assertEquals("hola cliente " + i, respuesta(clientes[i]));
		// After finaliza, a new plain connection to the port must be refused.
		svr.finaliza(null);
		try {
			new Socket("127.0.0.1", puerto).close();
			fail("puerto sigue abierto");
		} catch (ConnectException esperado) {
		}
	}

	@Test
	public void clienteSslDesdeKeystore() throws Exception {
		int puerto = puertoLibre();
		MSGenSocketServer svr = new MSGenSocketServer(KEYSTORE, "secreto", puerto, new Eco(), 1, 2, 50, "Ssl", null);
		// The client trusts the certificates in the same keystore that the server loads, so the
		// TLS handshake can check the server.
		KeyStore ks = KeyStore.getInstance("JKS");
		ks.load(new FileInputStream(KEYSTORE), "secreto".toCharArray());
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(ks);
		SSLContext sc = SSLContext.getInstance("TLS");
		sc.init(null, tmf.getTrustManagers(), null);
		assertEquals("hola cliente 0", respuesta(conecta(sc.getSocketFactory(), puerto, "cliente 0")));
		svr.finaliza(null);
	}

	@Test
	public void argumentosInvalidos() throws Exception {
		int puerto = puertoLibre();
		try {
			// Port 0, a null factory (cast to pick the factory constructor) and an empty keystore
			// password must each throw IllegalArgumentException.
			new MSGenSocketServer(0, new Eco());
			fail("puerto 0");
		} catch (IllegalArgumentException esperado) {
		}
		try {
			new MSGenSocketServer(puerto, (MSIActionFactory) null);
			fail("sin action");
		} catch (IllegalArgumentException esperado) {
		}
		try {
			new MSGenSocketServer(KEYSTORE, "", puerto, new Eco(), 1, 2, 50, "Ssl", null);
			fail("keystore sin clave");
		} catch (IllegalArgumentException esperado) {
		}
	}
}
