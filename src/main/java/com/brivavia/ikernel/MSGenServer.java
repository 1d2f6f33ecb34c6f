/*
 * Runs a pool of worker threads that pull requests from an MSIServer and run each through a
 * per-worker MSIClientAction. The server thread's run() first builds the thread group, the
 * idle-worker queue listaThread and the initial workers, then calls runInicio(). It then loops:
 * take an idle MSClient from the queue, creating permanent or temporary workers when none is idle,
 * fetch one request with getRequest() and hand it over with execute(). Each worker waits on its
 * own lock, runs the action, updates the shared busy count and timing statistics under the
 * server's monitor, and queues itself again. Shutdown goes through finaliza(), which clears
 * running, closes the queue, wakes the workers and sends a finish event.
 */
package com.brivavia.ikernel;

import com.brivavia.ikernel.event.MSEventFinalizar;
import com.brivavia.ikernel.event.MSEventServer;
import com.brivavia.ikernel.event.MSINotificable;
import com.brivavia.ikernel.event.MSINotificador;
import com.brivavia.ikernel.event.MSMensaje;

import java.io.InterruptedIOException;
import java.rmi.server.UID;
import java.util.Calendar;
import java.util.Hashtable;

import org.apache.log4j.Logger;

public class MSGenServer extends Thread implements MSINotificador, MSINotificable {

	static Logger logger = Logger.getLogger(MSGenServer.class);

	/**
	 * Builds the message only when debug is enabled, because infoWorker() assembles a long status
	 * string and calls the synchronized getters, taking this server's monitor.
	 */
	public void debug(String texto) {
		if (logger.isDebugEnabled()) {
			logger.debug("ETP->" + texto + "." + infoWorker());
		}
	}

	/**
	 * Unique id per server instance, used inside log text.
	 */
	public String serverID = new UID().toString();
	/**
	 * Maps each worker's msClientID to a request count stored as a decimal String; run() writes it
	 * and MSClient.ending() removes the entry.
	 */
	public Hashtable threadsCountRequest = new Hashtable();

	/**
	 * Set by finaliza() so a second call returns early; finalize() checks it.
	 */
	protected boolean cleaned = false;

	/**
	 * Read by every worker thread in its loops, hence volatile; cleared by finaliza() or when the
	 * queue reports Closed.
	 */
	protected volatile boolean running = true;

	private volatile boolean flgCrecer = false;

	/**
	 * Queue of idle MSClient workers: a worker adds itself when built and after each request, and
	 * run() removes one per request.
	 */
	private MSCola listaThread;

	/**
	 * Class instantiated once per worker when no factory was given.
	 */
	private Class action;

	private MSIServer server;

	private MSEventServer eventServer;

	private MSIActionFactory factory;

	private ThreadGroup grupo;

	/**
	 * Priority given to each new worker; setThreadPriority() also applies it to running ones.
	 */
	private int newPriority = Thread.NORM_PRIORITY;

	private long cantidadRequest = 0;
	private long cantidadNullRequest = 0;

	/**
	 * Start at extreme values so the first measured time replaces both the minimum and the
	 * maximum.
	 */
	private long tiempoMinimoProcesamiento = Long.MAX_VALUE;
	private long tiempoMaximoProcesamiento = -1;
	private long tiempoMinimoEspera = Long.MAX_VALUE;
	private long tiempoMaximoEspera = -1;

	/**
	 * Incremented in the MSClient constructor under this server's monitor; its value also becomes
	 * the numeric suffix of the next worker's name.
	 */
	private volatile long createdThreadsCounter = 0;

	/**
	 * Raised when a worker is built, lowered in ending() for workers whose run() started; run()
	 * compares it with hilosMinimos and hilosMaximos.
	 */
	private volatile int activeThreadsCounter;

	/**
	 * Mirrors activeThreadsCounter for log output, without the zero floor the decrement applies.
	 */
	private volatile int debugThreadsActivos;

	/**
	 * Workers currently inside clt_action.action(); subtracted from the active count in
	 * getTotalFreeThreads().
	 */
	private volatile int busyThreadsCounter = 0;

	private int maxRequest;

	private String nombreWorkers;
	/**
	 * Milliseconds used for queue waits, worker waits and the back-off after a failed creation;
	 * default 120000.
	 */
	private int TIMEOUT = 60000 * 2;

	/**
	 * Workers created at start, and the count below which newly created workers are permanent
	 * rather than temporary.
	 */
	private int hilosMinimos;

	/**
	 * Upper bound for on-demand creation in run(); a value below 1 also selects the first queue
	 * form in starter().
	 */
	private int hilosMaximos;

	/**
	 * Defaults: five initial workers and a maximum of 0.
	 */
	public MSGenServer(Class actionClass, MSIServer server) throws Exception {
		this(5, 0, actionClass, server);
	}

	public MSGenServer(Class actionClass, MSIServer server, MSEventServer eventServer) throws Exception {
		this(5, 0, actionClass, server, eventServer);
	}

	public MSGenServer(int requestProm, Class actionClass, MSIServer server) throws Exception {
		this(requestProm, 0, actionClass, server);
	}

	public MSGenServer(int requestProm, Class actionClass, MSIServer server, MSEventServer eventServer) throws Exception {
		this(requestProm, 0, actionClass, server, eventServer);
	}

	public MSGenServer(int requestProm, int MaxRequest, Class actionClass, MSIServer server) throws Exception {
		this(requestProm, MaxRequest, actionClass, server, "Worker");
	}

	public MSGenServer(int requestProm, int MaxRequest, Class actionClass, MSIServer server, MSEventServer eventServer) throws Exception {
		this(requestProm, MaxRequest, actionClass, server, "Worker", eventServer);
	}

	public MSGenServer(int requestProm, int MaxRequest, Class actionClass, MSIServer server, String nombreWorkers)
			throws Exception {
		this(requestProm, MaxRequest, actionClass, server, nombreWorkers, null);
	}

	/**
	 * Factory form: action stays null, so every MSClient gets its MSIClientAction from
	 * factory.create(). The thread is a daemon so a running pool does not keep the JVM alive;
	 * nothing starts until start().
	 */
	public MSGenServer(int requestProm, int MaxRequest, MSIServer server, MSIActionFactory factory,
			String nombreWorkers, MSEventServer eventServer) throws Exception {

		this.factory = factory;
		this.server = server;
		this.eventServer = eventServer;
		this.nombreWorkers = nombreWorkers;

		hilosMinimos = requestProm;
		hilosMaximos = MaxRequest;
		setDaemon(true);

	}

	/**
	 * Class form: factory stays null, so MSClient builds each action with
	 * actionClass.newInstance(), which needs an accessible no-argument constructor.
	 */
	public MSGenServer(int requestProm, int MaxRequest, Class actionClass, MSIServer server, String nombreWorkers,
			MSEventServer eventServer) throws Exception {

		action = actionClass;
		this.server = server;
		this.eventServer = eventServer;
		this.nombreWorkers = nombreWorkers;
		hilosMinimos = requestProm;
		hilosMaximos = MaxRequest;
		setDaemon(true);

	}

	/**
	 * Called once at the top of run(). The thread group must exist before any MSClient is built,
	 * since the MSClient constructor passes grupo to Thread.
	 */
	private void starter(int minRequest, int maxRequest) throws Exception {
		try {
			debug("GenServer Server Creando instancia. ");
			grupo = new ThreadGroup("ThreadPool-" + nombreWorkers);

			if (eventServer != null) {
				eventServer.addNotificable(this);
			}

			this.maxRequest = maxRequest;
			// A maxRequest below 1 builds the queue from minRequest with a true third argument;
			// otherwise the queue is sized by maxRequest with false.
			if (maxRequest < 1) {
				if (logger.isDebugEnabled()) {
					logger.debug("GenServer: Creando Cola con crecimiento!. Min:" + minRequest + " Max:" + maxRequest
							+ ".");
				}
				listaThread = new MSCola(minRequest, TIMEOUT, true);
			} else {
				if (logger.isDebugEnabled()) {
					logger.debug("GenServer: Creando Cola con Tamaño Limitado!. Min:" + minRequest + " Max:" + maxRequest
							+ ".");
				}
				listaThread = new MSCola(maxRequest, TIMEOUT, false);

			}

			if (logger.isDebugEnabled()) {
				logger.debug("GenServer: Creando " + minRequest + " instancias MSClients.");
			}
			MSClient c = null;
			// --i >= 0 runs the body minRequest times: for 5, i takes 4, 3, 2, 1, 0. A worker that
			// fails to build is logged and skipped, so fewer may start.
			int i = minRequest;
			while (--i >= 0) {
				if (logger.isDebugEnabled()) {
					logger.debug("Creando instancia de MSClient");
				}
				try {
					// The constructor itself puts the worker on listaThread and raises the
					// counters; start() only begins its wait loop.
					c = new MSClient(false, nombreWorkers + "-" + createdThreadsCounter);
					Thread.currentThread().yield();
					c.setPriority(newPriority);
					c.start();
				}
				catch (Exception ex) {
					logger.error("Iniciando MSClient " + nombreWorkers + "-" + createdThreadsCounter + infoWorker(), ex);
				}

			}

			if (logger.isDebugEnabled()) {
				logger.debug("invocando: " + server.getClass().getName() + ".runInicio()..." + infoWorker());
			}
			// Runs after the initial workers exist; any exception here is logged and rethrown,
			// ending run() through its finally.
			server.runInicio();
		}
		catch (Exception e) {
			logger.error("Iniciando el server", e);
			throw e;

		}

	}

	/**
	 * Status text appended to log lines; listEmpty stays null until the queue exists.
	 */
	private String infoWorker() {
		String listEmpty = null;
		if (listaThread != null) {
			listEmpty = listaThread.isEmpty() + "";
		}
		return " ServerName[" + nombreWorkers + "] " + "serverID[" + serverID + "]" + "  Gen Server " + " MaxThreads="
				+ maxRequest + "  getTotalActiveThreads=" + this.getTotalActiveThreads() + "  getTotalFreeThreads["
				+ getTotalFreeThreads() + "  TotalThreadCreados=" + createdThreadsCounter + "  ????? debug:"
				+ debugThreadsActivos + ")" + "  isListaThreadEmpty=" + listEmpty + "  runing=" + running
				+ "  TimePooling=" + TIMEOUT;
	}

	public synchronized void setCrecer(boolean valor) {

		flgCrecer = valor;
	}

	/**
	 * The array is sized at 1.5 times activeCount() because enumerate() copies only as many
	 * threads as fit and the count is an estimate; the cast drops the fraction, so 3 threads give
	 * an array of 4.
	 */
	public void setThreadPriority(int newPriority) {
		this.newPriority = newPriority;
		if (grupo != null) {
			MSClient[] c = new MSClient[(int) (grupo.activeCount() * 1.5)];
			int cuantos = grupo.enumerate(c);
			for (int i = 0; i < cuantos; i++) {
				if (logger.isDebugEnabled())
					logger.debug("cambiando prioridad a " + c[i]);
				c[i].setPriority(newPriority);
			}
		}
	}

	/**
	 * Later waits read TIMEOUT each time, so the new value applies from the next wait on.
	 */
	public void setTimeOut(int t) {
		TIMEOUT = t;
	}

	public int getTimeOut() {
		return TIMEOUT;
	}

	/**
	 * Dispatch loop of the server thread; the finally block runs finaliza() whether the loop ends
	 * normally, by return or by exception.
	 */
	public void run() {

		MSClient client = null;
		Object obj = null;
		setName("SVR-" + nombreWorkers);

		try {
			starter(hilosMinimos, hilosMaximos);

			while (running) {

				// t1 measures how long it takes to obtain a free worker and feeds the wait
				// statistics below.
				long t1 = System.currentTimeMillis();

				client = null;

				debug("Server Checking MSClient  client = " + client);

				while (client == null && running) {

					try {
						if (logger.isDebugEnabled()) {
							logger.debug("procediendo a obtener instancia de la lista" + infoWorker());
						}
						if (listaThread.isEmpty()) {

							if (logger.isDebugEnabled()) {
								logger.debug("no hay thread disponible." + infoWorker());
							}
							debug("Server Checking MSClient  client = " + client + ". No hay Threads disponibles");

							// Creation happens only while active workers are below hilosMaximos.
							// With the default maximum of 0, the test 0 < 0 is false, so no worker
							// beyond the initial set is created here.
							if (activeThreadsCounter < hilosMaximos) {

								debug("Server Checking MSClient  cantidadThreadsActivos(" + activeThreadsCounter
										+ ") < hilosMaximos(" + hilosMaximos
										+ "). No hay Threads disponibles y no se llega al Máximo, así que se evaluará la creación de un MSClient.");
								try {
									debug("Pre-Synchronized Server Creating MSClient ("+nombreWorkers+").  cantidadThreadsActivos("+activeThreadsCounter+") hilosMinimos("+hilosMinimos+")..");
									// Choosing permanent or temporary under this server's monitor
									// keeps the read of activeThreadsCounter consistent with the
									// increments MSClient constructors make under the same
									// monitor.
									synchronized (this) {
										// Below hilosMinimos the new worker is permanent;
										// otherwise it is temporary and ends itself after staying
										// idle past its one-minute deadline.
										if (activeThreadsCounter < hilosMinimos) {

											debug("Synchronized Server Creating Permanent MSClient ("+nombreWorkers+"-"+createdThreadsCounter+").  cantidadThreadsActivos("+activeThreadsCounter+") < hilosMinimos("+hilosMinimos+")..");
											if (logger.isDebugEnabled()) {
												logger.debug("creando MSClient Thread NO temporal");
											}
											client = new MSClient(false, nombreWorkers + "-" + createdThreadsCounter);
											Thread.currentThread().yield();
											client.setPriority(newPriority);
											debug("Synchronized Server Creating Permanent MSClient.start() (" + nombreWorkers + "-" + createdThreadsCounter + ").");
											client.start();
										} else {
											if (logger.isDebugEnabled()) {
												logger.debug("creando MSClient Thread TEMPORAL!");
											}
											client = new MSClient(true, nombreWorkers + "-" + createdThreadsCounter + "-Adicional");
											Thread.currentThread().yield();
											client.setPriority(newPriority);
											debug("Server Creating Temporal MSClient.start() (" + nombreWorkers + "-" + createdThreadsCounter + ").");
											client.start();
										}
									}
								}
								catch (Exception ex) {
									// A failed creation waits TIMEOUT ms, or 2000 ms when TIMEOUT
									// is not positive, then retries the loop.
									debug("Server Creating Exception [" + ex.getMessage() +"] ");
									logger.error("Iniciando MSClient " + nombreWorkers + "-" + createdThreadsCounter
											+ "  " + infoWorker(), ex);
									Thread.currentThread().yield();
									if (logger.isDebugEnabled()) {
										logger.debug("Esperando " + (TIMEOUT > 0 ? TIMEOUT : 2000)
												+ " para intentar de nuevo");
									}
									Thread.sleep(TIMEOUT > 0 ? TIMEOUT : 2000);
									debug("Server Creating Exception Continue. ");
									continue;
								}
							} else {
								if (logger.isDebugEnabled()) {
									logger.debug("Server run() alcanzado limite de threads. " + infoWorker());
								}
							}
						} else {
							if (logger.isDebugEnabled()) {
								logger.debug("Server run() hay thread disponible");
							}
						}
						if (logger.isDebugEnabled()) {
							logger.debug("Server: Esperando por un objeto MSCLient. Removing Item - pre. "
									+ infoWorker());
						}
						// Blocks up to TIMEOUT for an idle worker; a just-created worker has
						// already queued itself, but any idle one may come back.
						client = (MSClient) listaThread.removeItem(TIMEOUT);
						if (logger.isDebugEnabled()) {
							logger.debug("Esperando por un objeto MSCLient. Removing Item - post. " + infoWorker());
						}

					}
					catch (TimeOut ex1) {
						// No worker freed up in time; the loop retries while running.
						if (logger.isDebugEnabled()) {
							logger.debug("Server: Timeout esperando por MSClient disponible. " + infoWorker());
						}
					}
					catch (InterruptedException ex2) {
					}
					catch (Closed ex3) {

						// A closed queue means shutdown: running is cleared and the inner loop
						// left, so the check below returns.
						if (logger.isInfoEnabled()) {
							logger.info("Cola de requests ha sido cerrada" + infoWorker());
						}
						logger.error("Esperando por objeto MSClient. " + infoWorker(), ex3);
						running = false;
						debug("Server Creating Queue Closed. Breaking.." + infoWorker());
						break;

					}

				}

				t1 = System.currentTimeMillis() - t1;
				// Shutdown seen while waiting: return so finally runs finaliza().
				if (!running)
					return;

				// Waits of 3 ms and then 40 ms leave a minimum of 3 and a maximum of 40.
				tiempoMinimoEspera = (tiempoMinimoEspera > t1) ? t1 : tiempoMinimoEspera;
				tiempoMaximoEspera = (tiempoMaximoEspera > t1) ? tiempoMaximoEspera : t1;

				try {
					if (logger.isDebugEnabled()) {
						logger.debug("Thread disponible [" + client + "] " + infoWorker());
					}
					if (running) {
						if (logger.isDebugEnabled()) {
							logger.debug("Thread disponible [" + client + "] " + infoWorker());
						}

						// obj survives across iterations: if execute() rejected it with TimeOut,
						// the same request goes to the next worker instead of a new one being
						// fetched.
						if (obj == null)
							obj = server.getRequest();
						// A null request is counted and the worker is returned to the queue, or
						// interrupted if it is already finishing.
						if (obj == null) {
							cantidadNullRequest++;
							if (logger.isDebugEnabled()) {
								logger.debug("objeto recibido es null continua en while...");
							}
							if (client.isFinalizar()) {
								if (logger.isDebugEnabled()) {
									logger.debug("client finalizando, interrumpimos");
								}
								client.interrupt();
							}
							else {
								listaThread.addItem(client, TIMEOUT);
								if (logger.isDebugEnabled()) {
									logger.debug("client agregado de nuevo a la lista." + infoWorker());
								}
							}
							client = null;
							continue;
						}
						if (logger.isDebugEnabled()) {
							logger.debug("Recibido request " + obj + ", procediendo a ejecutar. " + infoWorker());
						}

						// Hands the request over without waiting for it to run; TimeOut from a
						// finishing worker lands in the catch below with obj still set.
						client.execute(obj);
						cantidadRequest++;

						try {
							// The first request for a worker finds no entry, parseLong(null)
							// throws, and the catch stores "0"; later requests parse and add one,
							// so after three requests the entry reads "2".
							long count = Long.parseLong((String) threadsCountRequest.get(client.msClientID));
							count++;
							threadsCountRequest.put(client.msClientID, count + "");
							if (logger.isDebugEnabled()) {
								logger.debug("!!!CONTANDO:" + count + " msClientID=" + client.msClientID
										+ " para su ejecucion");
							}
						}
						catch (Exception e) {
							if (logger.isDebugEnabled()) {
								logger.debug("!!!CONTANDO:CERO INI msClientID=" + client.msClientID
										+ " para su ejecucion");
							}
							threadsCountRequest.put(client.msClientID, "0");
						}

						if (logger.isDebugEnabled()) {
							logger.debug("colocado el request " + obj + " en thread " + client + " msClientID=" + client.msClientID + " threadsCountRequest=" + this.threadsCountRequest + " para su ejecucion");
						}
						// Cleared only after a successful hand-over.
						obj = null;
						client = null;
					}
				}
				catch (TimeOut e1) {
					// TimeOut comes from execute() on a finishing worker or from addItem(); a
					// finishing worker is interrupted, any other is requeued, and if requeueing
					// fails it is told to finish and interrupted.
					if (logger.isDebugEnabled()) {
						logger.debug("Time out, continuamos en ciclo principal con client " + client);
					}
					if (client != null) {
						if (client.isFinalizar()) {
							if (logger.isDebugEnabled()) {
								logger.debug("client finalizando, interrumpimos");
							}
							client.interrupt();
						}
						else {
							if (logger.isDebugEnabled()) {
								logger.debug("agegado de nuevo a la lista client " + client);
							}
							try {
								listaThread.addItem(client, TIMEOUT);
							}
							catch (Exception e) {
								logger.error("Excepción Inesperada. Se finalizará el [" + client.msClientName + "]. "
										+ infoWorker(), e);
								client.finalizar();
								client.interrupt();
							}
						}
						client = null;
					}
				}
				catch (InterruptedIOException e2) {
					// Interruption or a closed queue ends the server; finally runs finaliza().
					if (logger.isDebugEnabled()) {
						logger.debug("recibida IOInterrupt");
					}
					return;
				}
				catch (InterruptedException e4) {
					if (logger.isDebugEnabled()) {
						logger.debug("recibido InterruptedException");
					}
					return;
				}
				catch (Closed e4) {
					if (logger.isDebugEnabled()) {
						logger.debug("recibido Closed");
					}
					return;
				}

			}

		}
		catch (Exception e) {
			// Any other exception, including the one execute() throws while a worker still holds a
			// request, ends the service.
			logger.error("en while, fin del servicio. " + infoWorker(), e);
		}
		finally {
			if (logger.isDebugEnabled()) {
				logger.debug("finalizando (finally)...");
			}
			finaliza();
			if (logger.isDebugEnabled()) {
				logger.debug("finalizado");
			}
		}

	}

	public MSIServer getServer() {
		return server;
	}

	/**
	 * Getters synchronize on this server, the monitor used for counter and timing updates.
	 */
	public synchronized long getTotalCreatedThreads() {
		return createdThreadsCounter;
	}

	public synchronized int getTotalActiveThreads() {
		return activeThreadsCounter;
	}

	/**
	 * Active minus busy: 5 active and 2 busy give 3 free.
	 */
	public synchronized int getTotalFreeThreads() {
		return getTotalActiveThreads() - getTotalBusyThreads();
	}

	public synchronized int getTotalBusyThreads() {
		return busyThreadsCounter;
	}

	public synchronized long getCantidadRequest() {
		return cantidadRequest;
	}

	public synchronized long getCantidadNullRequest() {
		return cantidadNullRequest;
	}

	public synchronized long getTiempoMinimoEspera() {
		return tiempoMinimoEspera;
	}

	public synchronized long getTiempoMaximoEspera() {
		return tiempoMaximoEspera;
	}

	public synchronized long getTiempoMinimoProcesamiento() {
		return tiempoMinimoProcesamiento;
	}

	public synchronized long getTiempoMaximoProcesamiento() {
		return tiempoMaximoProcesamiento;
	}

	public boolean isRunning() {
		return running;
	}

	public String nombreNotificador() {
		return "MSGenServer";
	}

	/**
	 * Notifications are ignored.
	 */
	public void recibeNotificacion(MSMensaje msj) {
	}

	/**
	 * The first call clears running and sets cleaned; later calls return at once. It may be called
	 * from any thread and is always called from run()'s finally.
	 */
	public void finaliza() {
		try {
			if (cleaned) {
				if (logger.isDebugEnabled()) {
					logger.debug("Server ya finalizado, retorna");
				}
				return;
			}
			synchronized (this) {
				running = false;
				cleaned = true;
			}
			if (logger.isDebugEnabled()) {
				logger.debug("Finalizando...");
			}
			if (logger.isDebugEnabled()) {
				logger.debug("llamado a finaliza del servidor especializado");
			}
			// The wrapped server is told first, then the queue is closed so a run() blocked in
			// removeItem() gets Closed.
			server.finaliza(null);
			if (logger.isDebugEnabled()) {
				logger.debug("cerrando pool...");
			}
			listaThread.close();
			if (grupo != null) {
				// Room for twice the estimated count, since enumerate() copies only what fits.
				MSClient[] c = new MSClient[grupo.activeCount() * 2];
				int cuantos = grupo.enumerate(c);
				for (int i = 0; i < cuantos; i++) {
					if (logger.isDebugEnabled()) {
						logger.debug("llamando a finaliza de objeto " + c[i]);
					}
					// Wakes the worker's wait so it sees running is false and leaves its loop.
					c[i].finaliza();
					Thread.currentThread().yield();
					int x = 0;
					try {
						// Checks at most 5 times, 500 ms apart, about 2.5 s, for the worker's
						// ending() to finish, then interrupts it either way.
						while (x < 5) {
							if (logger.isDebugEnabled()) {
								logger.debug("verificando limpieza de objeto " + c[i]);
							}
							if (!c[i].isCleaned()) {
								if (logger.isDebugEnabled()) {
									logger.debug("esperando por clean up de " + c[i]);
								}
								Thread.sleep(500);
								x++;
							}
							else {
								if (logger.isDebugEnabled()) {
									logger.debug("objeto " + c[i] + " is cleaned");
								}
								break;
							}
						}
						c[i].interrupt();
					}
					catch (Exception ex) {
						if (logger.isDebugEnabled()) {
							logger.debug("ocurrio error en limpieza " + ex.getMessage());
						}
					}
				}
			}
			if (eventServer != null) {
				if (logger.isDebugEnabled()) {
					logger.debug("enviando mensaje");
				}
				// Announces the shutdown to eventServer listeners, if one was given.
				eventServer.sendMensaje(new MSEventFinalizar(this, "Finalizando"));
			}
		}
		catch (Exception e) {
			logger.error("finalizando", e);
		}
		if (logger.isDebugEnabled()) {
			logger.debug("saliendo de finaliza");
		}

	}

	/**
	 * Throws if collected before finaliza() ran; by the Object.finalize contract such an exception
	 * is ignored and finalization of the object stops there.
	 */
	public void finalize() throws RuntimeException, Throwable {
		if (!cleaned) {
			throw new RuntimeException(this.getClass().getName() + ": no ha sido limpiado adecuadamente!");
		}
		super.finalize();
	}

	/**
	 * Demonstration: ten workers with a request source that always returns "TEST" and an empty
	 * action run for 60 seconds, then the server is shut down and its statistics logged.
	 */
	public static void main(String[] arg) {

		try {
			MSGenServer server = new MSGenServer(10, 10, new MSIServer() {
				int cuenta;

				public void runInicio() {

					if (logger.isInfoEnabled()) {
						logger.info("inicio");
					}
				}

				public void finaliza(Exception e) {
					if (logger.isInfoEnabled()) {
						logger.info("finaliza");
					}
				}

				public Object getRequest() {

					return "TEST";
				}

			}, new MSIActionFactory() {
				public MSIClientAction create() {
					return new MSIClientAction() {
						public void starting(MSGenServer serv, MSClient entorno) {

							if (logger.isInfoEnabled()) {
								logger.info("starting");
							}
						}

						public void ending() {
							if (logger.isInfoEnabled()) {
								logger.info("ending");
							}
						}

						public void ready() {
							if (logger.isInfoEnabled()) {
								logger.info("ready");
							}
						}

						public void action(Object obj) {
						}

					};
				}

			}, "testWorker-", null);
			server.start();
			try {
				Thread.sleep(60000);
			} catch (Exception ex) {
			}
			server.finaliza();

			if (logger.isInfoEnabled()) {
				logger.info("\n cantidadNullRequest " + server.getCantidadNullRequest() + "\n cantidadRequest "
						+ server.getCantidadRequest() + "\n cantidadThreadCreados " + server.getTotalCreatedThreads()
						+ "\n getCountThreads " + server.getTotalActiveThreads() + "\n getCurrentFreeThreads "
						+ server.getTotalFreeThreads() + "\n getTiempoMaximoEspera "
						+ server.getTiempoMaximoEspera() + "\n getTiempoMinimoEspera "
						+ server.getTiempoMinimoEspera() + "\n getTiempoMaximoProcesamiento "
						+ server.getTiempoMaximoProcesamiento() + "\n getTiempoMinimoProcesamiento "
						+ server.getTiempoMinimoProcesamiento());
			}
		}
		catch (Exception ex1) {
			ex1.printStackTrace();
		}

	}

	/**
	 * Worker thread owning one MSIClientAction. The server hands it a request with execute(),
	 * which sets obj under lock and notifies; run() waits on lock, runs the action, clears obj and
	 * queues itself again.
	 */
	public class MSClient extends Thread {

		/**
		 * Key for this worker in threadsCountRequest.
		 */
		public String msClientID = new UID().toString();
		public String msClientName = "";

		MSIClientAction clt_action;
		/**
		 * A temporary worker ends itself when idle past tiempoCambio.
		 */
		boolean blMSClient_temporal = false;

		private boolean cleaned = false;
		/**
		 * Cleared by finalizar() or when a temporary worker expires; execute() refuses work once
		 * it is false.
		 */
		private boolean __ejecutar = true;

		/**
		 * Becomes true once run() has called ready(); ending() lowers the active count only when
		 * it is true.
		 */
		boolean activeThread = false;

		/**
		 * Pending or running request, guarded by lock; null means idle.
		 */
		Object obj;

		Object lock = new Object();

		/**
		 * Expiry time in epoch milliseconds, set by setCambio().
		 */
		private long tiempoCambio = -1;

		/**
		 * Must be built after starter() created grupo and listaThread, since both are used here;
		 * the action's starting() runs on the creating thread.
		 */
		public MSClient(boolean threadTemporal, String nombre) throws Exception {
			super(grupo, nombre);
			msClientName = nombre;
			if (logger.isDebugEnabled()) {
				logger.debug("Creando instancia de MSClient " + infoClient());
			}
			blMSClient_temporal = threadTemporal;

			if (factory != null) {
				if (logger.isDebugEnabled()) {
					logger.debug("Creando instancia de MSIClientAction mediante Factory " + infoClient());
				}
				clt_action = factory.create();

			}
			else {
				if (logger.isDebugEnabled()) {
					logger.debug("Creando instancia de MSIClientAction mediante Instanciación.." + infoClient());
				}
				clt_action = (MSIClientAction) action.newInstance();
			}

			if (logger.isDebugEnabled()) {
				logger.debug("Creada instancia de MSIClientAction [" + clt_action.getClass().getName() + "]"
						+ infoClient());
			}
			if (logger.isDebugEnabled()) {
				logger.debug("Iniciando instancia de MSIClientAction.starting(..) " + infoClient());
			}
			clt_action.starting(MSGenServer.this, this);

			if (blMSClient_temporal) {
				setCambio();
			}

			// The worker queues itself before start(), so the server may hand it a request before
			// run() begins; run() then finds obj set and skips the wait. If addItem() throws, the
			// counters are not raised.
			listaThread.addItem(this, TIMEOUT);
			synchronized (MSGenServer.this) {
				if (logger.isDebugEnabled()) {
					logger.debug("Se incrementarán threads Creados y Activos del Servidor." +infoClient());
				}
				createdThreadsCounter++;
				incrementActiveThreadsCounter();
			}

			if (logger.isDebugEnabled()) {
				logger.debug("Agregado MSIClientAction a ListaThread " + infoClient());
			}

		}

		private String infoClient() {
			return " ClientName[" + msClientName +"] ClientID["+msClientID+"] " +
				" Temporal["+blMSClient_temporal+"] ActiveRegistered["+activeThread+"] running["+__ejecutar+"] cleaned["+cleaned+"] "+
				"  ----"+infoWorker();
		}

		/**
		 * Loops until the server stops or this worker is told to finish; a temporary worker leaves
		 * through EndThread, other exceptions are logged, and finally ending() always runs.
		 */
		public void run() {

			try {
				clt_action.ready();
				activeThread = true;
				while (MSGenServer.this.running && __ejecutar) {
					synchronized (lock) {
						while (obj == null && MSGenServer.this.running && __ejecutar) {
							if (logger.isDebugEnabled()) {
								logger.debug("procediendo a esperar por request [" + TIMEOUT + "]ms " + infoClient() );
							}
							// Waits up to TIMEOUT for execute() or finaliza() to notify; a TIMEOUT
							// of 0 waits until notified. The deadline is checked only when a wait
							// returns with no request: with TIMEOUT 120000 and a one-minute
							// deadline, an idle temporary worker ends after about two minutes.
							lock.wait(TIMEOUT);
							if (obj == null && blMSClient_temporal && System.currentTimeMillis() >= tiempoCambio) {
								if (logger.isDebugEnabled()) {
									logger.debug("Thread Temporal Finalizando******" + infoClient());
								}
								// The expired worker is still on listaThread; if the server picks
								// it, execute() throws TimeOut and run() interrupts it and keeps
								// the request for another worker.
								__ejecutar = false;
								throw new EndThread();
							}
						}

					}
					if (MSGenServer.this.running && __ejecutar) {
						if (logger.isDebugEnabled()) {
							logger.debug("Procediendo a ejecutar accion sobre el request recibido " + infoClient());
						}
						long t1 = System.currentTimeMillis();

						try {
							synchronized (MSGenServer.this) {
								// Raised before the action and lowered in finally, both under the
								// server's monitor.
								busyThreadsCounter++;
							}
							clt_action.action(obj);
						}
						catch (Throwable exTmp) {
							// Any Throwable from the action, errors included, is wrapped so the
							// outer catch logs it and the worker ends.
							throw new Exception(exTmp);
						}
						finally {

							t1 = System.currentTimeMillis() - t1;
							if (logger.isDebugEnabled()) {
								logger.debug("Notificando lock.notifyAll()." + infoClient());
							}
							synchronized (lock) {

								// Clearing obj and notifying all waiters releases an ending() on
								// another thread that waits for the current request.
								obj = null;
								lock.notifyAll();
							}

							synchronized (MSGenServer.this) {
								busyThreadsCounter--;
								tiempoMinimoProcesamiento = (tiempoMinimoProcesamiento > t1) ? t1
										: tiempoMinimoProcesamiento;
								tiempoMaximoProcesamiento = (tiempoMaximoProcesamiento > t1) ? tiempoMaximoProcesamiento
										: t1;

							}
							if (logger.isDebugEnabled()) {
								logger.debug("Finalizada la ejecucion del action." + infoClient());
							}
						}

						if (MSGenServer.this.running && __ejecutar) {
							if (blMSClient_temporal) {
								// A temporary worker's deadline restarts after each request.
								setCambio();
							}

							if (logger.isDebugEnabled()) {
								logger.debug("devolviendo thread a la lista de libres");
							}

							// If addItem() throws here, the exception ends this worker.
							listaThread.addItem(this, TIMEOUT);
							continue;
						}
						else {
							if (logger.isDebugEnabled()) {
								logger.debug(
										"server o thread finalizado no agrega a la lista de threads");
							}
						}

					}
					else {
						if (logger.isDebugEnabled()) {
							logger.debug("Finalizada la ejecucion (break run) del thread por running=falso o no ejecutar. " + infoClient());
						}
						break;
					}

				}

				MSGenServer.this.debug("Ikernel Exit While. End MSClient");
				if (logger.isDebugEnabled()) {
					logger.debug("saliendo del ciclo");
				}
			}
			catch (EndThread et) {
				if (logger.isDebugEnabled()) {
					logger.debug("finalizada la ejecucion del action por EndThread");
				}
			}
			catch (Exception e) {
				logger.error("en run", e);
			}
			finally {
				if (logger.isDebugEnabled()) {
					logger.debug("llamando a ending");
				}
				ending();
			}
		}

		/**
		 * Only sets the flag; the worker stops at its next check of __ejecutar, and execute()
		 * refuses it further work.
		 */
		public void finalizar() {
			MSGenServer.this.debug("Ikernel running finalizar() " + infoClient());
			__ejecutar = false;
			if (logger.isDebugEnabled())
				logger.debug("cambiado __ejecutar a false " + infoClient());
		}

		public boolean isFinalizar() {
			if (logger.isDebugEnabled())
				logger.debug("retornando " + (!__ejecutar) + infoClient());
			return (!__ejecutar);
		}

		/**
		 * Called by the server thread. It throws TimeOut when the worker is finishing, so the
		 * caller can retry with another one, and a plain Exception if a request is still pending;
		 * notify() wakes the worker waiting on lock.
		 */
		void execute(Object obj) throws Exception {
			synchronized (lock) {
				if (!__ejecutar) {
					throw new TimeOut("MSClient " + msClientName + " finalizado, no ejecuta objeto " + obj);
				}
				if (this.obj != null) {
					if (logger.isDebugEnabled()) {
						logger.debug(
								"Error tratando de ejecutar objeto " + obj + " mientras ejecuta " + this.obj);
					}
					throw new Exception(
							"Error tratando de ejecutar objeto " + obj + " mientras ejecuta " + this.obj);
				}
				this.obj = obj;
				lock.notify();
			}
			if (logger.isDebugEnabled()) {
				logger.debug("recibido objeto para ejecucion " + obj);
			}
		}

		/**
		 * Deadline is the current time plus one minute.
		 */
		void setCambio() {

			Calendar fecha = Calendar.getInstance();
			fecha.add(Calendar.MINUTE, 1);
			tiempoCambio = fecha.getTime().getTime();
			if (logger.isDebugEnabled()) {
				logger.debug("nuevo cambio para " + tiempoCambio);
			}

		}

		void setTemporal(boolean t) {
			blMSClient_temporal = t;
		}

		boolean isCleaned() {
			return cleaned;
		}

		/**
		 * Cleans up once, synchronized on the worker; cleaned makes repeat calls return. From
		 * another thread, such as the finalizer, it waits in 250 ms steps until the running
		 * request clears obj; the worker's own thread skips that wait, since it cannot clear obj
		 * while blocked here.
		 */
		synchronized void ending() {
			MSGenServer.this.debug("MSClient.ending() [" + msClientID + "] cantidadThreadsActivos[" + activeThreadsCounter+"] Name["+msClientName+"]");

			long t1 = System.currentTimeMillis();
			try {
				if (cleaned) {
					MSGenServer.this.debug("MSClient.ending() is cleaned: [" + msClientID + "] cantidadThreadsActivos[" + activeThreadsCounter+"] Name["+msClientName+"]");
					if (logger.isDebugEnabled()) {
						logger.debug("Ya ha sido finalizada esta instancia, retornando");
					}
					return;
				}

				synchronized (lock) {
					while (obj != null && Thread.currentThread() != this) {
						MSGenServer.this.debug("Ikernel MSClient.ending() trying to stop. [" + msClientID + "] cantidadThreadsActivos[" + activeThreadsCounter+"] Name["+msClientName+"]");
						if (logger.isDebugEnabled()) {
							logger.debug("Esperando por finalizacion de ejecucion");
						}
						lock.notifyAll();
						try {
							lock.wait(250);
						}
						catch (Exception ex) {
							MSGenServer.this.debug("Ikernel MSClient.ending() trying to stop Exception:"+msClientName);
						}
					}
				}

				synchronized (MSGenServer.this) {
					// Drops the per-worker count, and lowers the active count only if run() got
					// past ready().
					threadsCountRequest.remove(msClientID);
					if (activeThread) {
						decrementActiveThreadsCounter();
					}
					MSGenServer.this.debug("IKernel Removing MSClient [" + msClientID + "] cantidadThreadsActivos[" + activeThreadsCounter+"]  Name["+msClientName+"]");
				}

				if (clt_action != null) {
					if (logger.isDebugEnabled()) {
						logger.debug("llamando a ending de action. Name[" + msClientName+"]");
					}
					clt_action.ending();
				}
				cleaned = true;

			} finally {
				long t2 = System.currentTimeMillis();
				MSGenServer.this.debug("Ikernel MSClient.ending() [" + msClientID + "] cantidadThreadsActivos[" + activeThreadsCounter+"] Name["+msClientName+"]  Total Time:"+(t2-t1));
			}
		}

		private void incrementActiveThreadsCounter() {
			debugThreadsActivos++;
			MSGenServer.this.debug("IKernel incrementActiveThreadsCounter MSClient [" + msClientID + "] cantidadThreadsActivos[" + activeThreadsCounter+ "] debugThreadsActivos["+debugThreadsActivos+"]  Name["+msClientName+"]");
			activeThreadsCounter++;
		}

		private void decrementActiveThreadsCounter() {
			debugThreadsActivos--;
			MSGenServer.this.debug("IKernel Decreasing decrementActiveThreadsCounter MSClient [" + msClientID + "] cantidadThreadsActivos[" + activeThreadsCounter+ "] debugThreadsActivos["+debugThreadsActivos+"]  Name["+msClientName+"]");
			// Keeps the count from going below zero.
			if (activeThreadsCounter > 0) {
				activeThreadsCounter--;
			}
		}

		/**
		 * Wakes the worker from lock.wait() so it rechecks running and __ejecutar.
		 */
		void finaliza() {
			synchronized (lock) {
				lock.notifyAll();
			}
		}

		public String toString() {
			if (obj != null) {
				return super.getName() + "-" + clt_action + "#" + obj;
			}
			else {
				return super.getName() + "-" + clt_action + "#null";
			}
		}

		/**
		 * Runs ending() at collection if it has not run; on the finalizer thread the wait for a
		 * pending request applies.
		 */
		public void finalize() {
			if (!cleaned) {
				ending();
			}
		}

	}

}
