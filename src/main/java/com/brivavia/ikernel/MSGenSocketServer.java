/*
 * Accepts TCP connections, plain or over TLS, and hands them to an MSGenServer as requests through
 * the MSIServer methods. Each constructor stores its settings and calls start. start checks the
 * port, builds the MSGenServer from an action class, a factory or the class of a given action
 * object, loads the keystore when one is named, then starts that server. runInicio opens the
 * listening socket with an accept timeout, and getRequest returns one accepted Socket or null on
 * timeout. The first finaliza call closes the socket and the MSGenServer.
 */
package com.brivavia.ikernel;

import com.brivavia.ikernel.event.MSEventServer;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocketFactory;

import org.apache.log4j.Logger;


public class MSGenSocketServer implements MSIServer  {
	static Logger logger = Logger.getLogger(MSGenSocketServer.class);
	protected int puerto;
	/**
	 * Listen queue length passed to the ServerSocket; the shorter constructors default it to
	 * maxThreads.
	 */
	protected int backlog = 50;
	protected int threadsIniciales = 1;
	protected int maxThreads = 2;
	protected ServerSocket ss = null;
	/**
	 * Accept timeout in milliseconds, set on the socket in runInicio; getRequest returns null when
	 * it expires.
	 */
	protected int tiempoEspera = 10000;
	protected MSGenServer servidor;
	protected MSIClientAction objectAction;
	protected Class claseAction;
	protected MSIActionFactory factory;
	protected String nombreWorkers;
	protected MSEventServer es;
	/**
	 * Set by the first finaliza call, so later calls return without closing anything again.
	 */
	private boolean flgErrLlamada = false;
	
	protected String keystoreFile=null;
	protected String keystorePass=null;
	protected String keystoreType="JKS";
	/**
	 * Key manager algorithm used by getSocketServer; getKeystore only puts it in error messages.
	 */
	protected String keystoreManagerFactory = "SunX509";
	protected KeyStore keystore=null;
	/**
	 * Turned on by start when a keystore file is given; getSocketServer chooses TLS on it.
	 */
	protected boolean ssl=false;
	
	public MSGenSocketServer(int puerto,Class clase) throws Exception {
		this(puerto,clase,2);
		}
	public MSGenSocketServer(int puerto,Class clase,int threadsIniciales) throws Exception {
		// maxThreads defaults to 1.5 times the initial threads, truncated: 2 gives 3 and 3 gives
		// 4.
		this(puerto,clase,threadsIniciales,(int)(threadsIniciales*1.5));
		}
	public MSGenSocketServer(int puerto,Class clase,int threadsIniciales,int maxThreads) throws Exception {
		// backlog defaults to maxThreads.
		this(puerto,clase,threadsIniciales,maxThreads,maxThreads);
		}
	public MSGenSocketServer(int puerto,Class clase,int threadsIniciales,int maxThreads,int backlog) throws Exception {
		this(puerto,clase,threadsIniciales,maxThreads,backlog,null);
		}
	public MSGenSocketServer(int puerto,Class clase,int threadsIniciales,int maxThreads,int backlog,MSEventServer es) throws Exception {
		this(puerto,clase,threadsIniciales,maxThreads,backlog,"SocketWorker",es);
		}
	public MSGenSocketServer(int puerto,Class clase,int threadsIniciales,int maxThreads,int backlog,String nombreWorkers,MSEventServer es) throws Exception {
		this.puerto = puerto;
		this.claseAction = clase;
		this.threadsIniciales = threadsIniciales;
		this.maxThreads = maxThreads;
		this.backlog = backlog;
		this.nombreWorkers = nombreWorkers;
		this.es = es;
		start();
		}
	public MSGenSocketServer(int puerto,MSIActionFactory factory) throws Exception {
		this(puerto,factory,2);
		}
	public MSGenSocketServer(int puerto,MSIActionFactory factory,int threadsIniciales) throws Exception {
		this(puerto,factory,threadsIniciales,(int)(threadsIniciales*1.5));
		}
	public MSGenSocketServer(int puerto,MSIActionFactory factory,int threadsIniciales,int maxThreads) throws Exception {
		this(puerto,factory,threadsIniciales,maxThreads,maxThreads);
		}
	public MSGenSocketServer(int puerto,MSIActionFactory factory,int threadsIniciales,int maxThreads,int backlog) throws Exception {
		this(puerto,factory,threadsIniciales,maxThreads,backlog,null);
		}
	public MSGenSocketServer(int puerto,MSIActionFactory factory,int threadsIniciales,int maxThreads,int backlog,MSEventServer es) throws Exception {
		this(puerto,factory,threadsIniciales,maxThreads,backlog,"SocketWorker",es);
		}
	public MSGenSocketServer(int puerto,MSIActionFactory factory,int threadsIniciales,int maxThreads,int backlog,String nombreWorkers,MSEventServer es) throws Exception {
		// Passes null keystore settings, so servers built from a factory this way listen without
		// TLS.
		this(null,null,puerto,factory,threadsIniciales,maxThreads,backlog,nombreWorkers,es);
	}
	
	/**
	 * Only the class of objectAction reaches MSGenServer, through start.
	 */
	public MSGenSocketServer(int puerto,MSIClientAction objectAction,int threadsIniciales,int maxThreads,int backlog,String nombreWorkers,MSEventServer es) throws Exception {
		this.puerto = puerto;
		this.objectAction = objectAction;
		this.threadsIniciales = threadsIniciales;
		this.maxThreads = maxThreads;
		this.backlog = backlog;
		this.nombreWorkers = nombreWorkers;
		this.es = es;
		start();
	}
	
	public MSGenSocketServer(String keystoreFile, String keystorePass,int puerto,MSIActionFactory factory,int threadsIniciales,int maxThreads,int backlog,String nombreWorkers,MSEventServer es) throws Exception{
		this.keystoreFile = keystoreFile;
		this.keystorePass = keystorePass;
		this.puerto = puerto;
		this.factory = factory;
		this.threadsIniciales = threadsIniciales;
		this.maxThreads = maxThreads;
		this.backlog = backlog;
		this.nombreWorkers = nombreWorkers;
		this.es = es;
		start();
	}
	
	/**
	 * Throws before any socket is opened: a port below 1, no action class, factory or action
	 * object, or a keystore file without a password is rejected.
	 */
	protected void start() throws IllegalArgumentException,Exception {
		if (puerto < 1)
			throw new IllegalArgumentException("Argumento no válido puerto: "+puerto);
		// A class takes precedence over a factory, and a factory over an action object.
		if (claseAction != null)
			servidor = new MSGenServer(threadsIniciales,maxThreads,claseAction,this,nombreWorkers,es);
		else if (factory != null)
			servidor = new MSGenServer(threadsIniciales,maxThreads,this,factory,nombreWorkers,es);
		else if (objectAction != null)
			servidor = new MSGenServer(threadsIniciales,maxThreads,objectAction.getClass(),this,nombreWorkers,es);
		else
			throw new IllegalArgumentException("Argumento no válido para clase action");
		
		// A blank or whitespace-only file name counts as no keystore, so the server stays plain.
		if (keystoreFile != null && keystoreFile.trim().length() > 0){
			if (keystorePass == null || keystorePass.trim().length() <= 0)
				throw new IllegalArgumentException("No se especificó la Contraseña para el Keystore indicado ["+keystoreFile+"].");
			
			ssl = true;
			keystore = getKeystore(keystoreFile, keystorePass, keystoreType, keystoreManagerFactory);
			if (logger.isDebugEnabled()) logger.debug("KeyStore File: ["+keystoreFile+"]");
		}
		
		// keystore and ssl are set before the MSGenServer starts; runInicio reads both when it
		// opens the socket.
		servidor.start();
		
		
	}
	/**
	 * getRequest and finaliza use the ss created here; until this runs, getRequest has no socket
	 * to accept on.
	 */
	public void runInicio() throws Exception {
		ss = getSocketServer(puerto, backlog, keystore);
		if (logger.isDebugEnabled())
			logger.debug("Iniciando servidor socket en el puerto: ["+puerto+"] tiempoEspera["+tiempoEspera+"] keystore["+keystore+"]");
		try {
			ss.setSoTimeout(tiempoEspera);
		} catch (SocketException e) {
			logger.error("Activando tiempo de timeout al server", e);
			}
	}
	
	public Object getRequest() throws Exception {
		try {
			// The accepted Socket is the request object handed on; the demo action casts it back
			// to Socket.
			return ss.accept();
		} catch (InterruptedIOException iox) {
			return null;
		} catch (SocketException se) {
			logger.warn("Recibida Exception retorna un Closed en su lugar "+se.getMessage());
			throw new Closed(se.getMessage());
		} catch (IOException ioe) {
			logger.warn("Recibida Exception retorna un Closed en su lugar "+ioe.getMessage());
			throw new Closed(ioe.getMessage());
		} catch (Exception e) {
			throw e;
		}
	}
	public int getPuerto() {
		return puerto;
		}
	public MSGenServer getServidor() {
		return servidor;
		}
	public void finaliza(Exception e) {
		if (flgErrLlamada) return;
		else flgErrLlamada = true;
		
		// e only decides whether the debug line is logged; the shutdown below runs either way.
		if (e != null)
			if (logger.isDebugEnabled())
				logger.debug("Llamado finaliza");
		try {
			if (ss != null) ss.close();
		} catch (Exception e1) {
			logger.warn("Recibida Exception cerrando socket "+e1.getMessage());
		}
		// Closing ss first makes a blocked accept fail, which getRequest turns into Closed, before
		// the MSGenServer is ended.
		servidor.finaliza();
	}
	/**
	 * Demo: a plain server on port 12000 with 2 initial threads, 10 maximum and backlog 50, whose
	 * actions read one line, answer "hola " plus that line, then close the connection; reading one
	 * byte from standard input stops it.
	 */
	public static void main(String arg[]) {
		try {
			MSGenSocketServer svr = new MSGenSocketServer(12000,new MSIActionFactory() {
				public MSIClientAction create() throws Exception {
					return new MSIClientAction() {
						Socket s;
						BufferedReader in;
						PrintStream out;
						String str;
						public void action(Object client) {
							try {
								s = (Socket) client;
								in = new BufferedReader(new InputStreamReader(s.getInputStream()));
								out = new PrintStream(s.getOutputStream());
								str = in.readLine();
								if (logger.isInfoEnabled())
									logger.info("recibido request "+str);
								out.println("hola "+str);
								in = null;
								out = null;
								s.close();
								s = null;
								} catch (Exception ex) {
									logger.error("error procesando "+str,ex);
									}
							}
						public void starting(MSGenServer serv,MSGenServer.MSClient entorno) {
							if (logger.isInfoEnabled())
								logger.info("starting");
							}
						public void ending() {
							if (logger.isInfoEnabled())
								logger.info("ending");
							}
						public void ready() {
							if (logger.isInfoEnabled())
								logger.info("ready");
							}
						};
					}
			},2,10,50,"Test-Server",null);
			System.in.read();
			svr.finaliza(null);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		} 
	
	/**
	 * Opens the file, loads it with the given type and password and returns it; any failure is
	 * rethrown as a plain Exception whose message names file, type and factory, and the stream is
	 * closed in finally.
	 */
	private KeyStore getKeystore(String keystoreFile, String keystorePass, String keystoreType, String keystoreManagerFactory) throws Exception{
		FileInputStream is = null;
		KeyStore ks;
		try {
			if (logger.isDebugEnabled()) 
				logger.debug("Cargando SSL KeyStore File: ["+keystoreFile+"] Type["+keystoreType+"] Factory["+keystoreManagerFactory+"]");
			is = new FileInputStream(keystoreFile);
			ks = KeyStore.getInstance(keystoreType);
			ks.load(is, keystorePass.toCharArray());
			
			return ks;
			
		} catch (Exception e) {
			String msg = "No se pudo obtener el Keystore ["+keystoreFile+"] Type["+keystoreType+"] Factory["+keystoreManagerFactory+"]. "+e.getMessage();
			throw new Exception(msg);
		} finally {
			if (is != null) is.close();
		}
		
	}
	
	/**
	 * With ssl, keys come from the keystore through the configured key manager algorithm, unlocked
	 * with the keystore password, and the TLS context uses the platform's default trust managers
	 * and random source because both are passed as null.
	 */
	private ServerSocket getSocketServer(int puerto, int backlog, KeyStore ks) throws Exception{
		
		if (ssl){
			if (logger.isDebugEnabled()) logger.debug("Creando ServerSocket SSL port["+puerto+"]");

		    KeyManagerFactory kmf = KeyManagerFactory.getInstance(keystoreManagerFactory);
		    
		    kmf.init(ks, keystorePass.toCharArray());
		    
	        SSLContext sc = SSLContext.getInstance("TLS");
	        sc.init(kmf.getKeyManagers(), null, null);
	        SSLServerSocketFactory ssf = sc.getServerSocketFactory();
	        
	        return ssf.createServerSocket(puerto, backlog);
	        
		} else{
			if (logger.isDebugEnabled()) logger.debug("Creando ServerSocket Convencional port["+puerto+"]");
			// Without ssl, a plain ServerSocket with the same port and backlog.
			return new ServerSocket(puerto, backlog);
		}
	}
	
	}
