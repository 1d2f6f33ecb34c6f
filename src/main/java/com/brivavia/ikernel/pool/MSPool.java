/*
 * Fixed-size pool of MSObjPool instances handed out and returned by slot index, with every state
 * change made under the pool's monitor. The constructor fills all slots through an IMSPoolCreaObj
 * factory. bloqueaObj marks the lowest free slot occupied and returns it, waiting while all slots
 * are locked; liberaObj frees a slot and wakes waiters. A slot whose lock or release hook throws
 * goes inactive until activaObj restores it, and once every slot is inactive acquisition returns
 * null instead of waiting. finaliza runs each object's finaliza hook and drops the references.
 */
package com.brivavia.ikernel.pool;

import org.apache.log4j.Logger;

public class MSPool implements MSIPool {

  static Logger logger = Logger.getLogger(com.brivavia.ikernel.pool.MSPool.class);
  
  /**
   * False while the constructor fills slots, true once cleanup has run.
   */
  private boolean cleaned = true;
  /**
   * Number of slots marked OCUPADO; reaching size sets estaLlena.
   */
  private int objetosBloqueados;

  private int size;
  private int[] estado; //0:pool[i] libre
  //1:pool[i] ocupado
  //-1:pool[i] inactivo

  private MSObjPool[] pool; // Array de objetos de pool
  /**
   * Set only when a lock brings objetosBloqueados up to size; any successful release or activaObj
   * clears it. Example: size 3 with one slot inactive and two occupied leaves the count at 2, so
   * estaLlena stays false and bloqueaObj scans, finds nothing and returns null without waiting.
   */
  private boolean estaLlena = false;
  private int objetosInactivos = 0;
  private static final int LIBRE = 0;
  private static final int OCUPADO = 1;
  private static final int INACTIVO = -1;

  /**
   * Sizes below 1 are rejected before any allocation; a factory exception is logged and rethrown,
   * so no instance reaches the caller.
   */
  public MSPool(int tamano, MSPool.IMSPoolCreaObj crea) throws ArrayIndexOutOfBoundsException, Exception {
    
    if (logger.isDebugEnabled()) logger.debug("creada instancia con size " + tamano);

    this.size = tamano;

    if (tamano < 1) {
      throw new ArrayIndexOutOfBoundsException("Tamaño invalido");
    }

    try {
      pool = new MSObjPool[tamano];
      estado = new int[tamano];

      cleaned = false;
      for (int i = 0; i < tamano; i++) {
        pool[i] = crea.creaObj();

        // Each object carries its own slot index, so a caller can pass getIndice() back to
        // liberaObj.
        pool[i].setIndice(i);
        if (logger.isDebugEnabled()) logger.debug("creado objeto con indice=" + Integer.toString(i));
      }
    } catch (Exception e) {
      logger.error("creando pool de objetos", e);
      throw e;
    }
  } // endfunction MSPool

  public int getSize() {
    return size;
  }// endfunction getSize

  /* ------------------------------------------------------------------------------------------------- */
  public synchronized void liberaObj(int indice) {

    if (indice < 0 || indice >= size) {
      logger.warn("indice recibido invalido, indice=" + Integer.toString(indice));
      throw new ArrayIndexOutOfBoundsException("Indice invalido");
    }
    try {
      // The libera hook runs first. If it throws, the slot still leaves the occupied count but
      // becomes INACTIVO instead of LIBRE, and waiters are woken only if that made every slot
      // inactive. Example: size 2, both occupied, liberaObj(1) succeeds: count 1, slot 1 free,
      // estaLlena false.
      pool[indice].libera();
      objetosBloqueados--;
      estado[indice] = LIBRE;
      if (logger.isDebugEnabled()) logger.debug("liberando objeto del pool con indice=" + Integer.toString(indice));
      estaLlena = false;
      notifyAll();
    } catch (Exception e) {
      logger.error("liberando objeto con indice " + indice, e);
      objetosBloqueados--;
      inactivaObj(indice);
    }

  } // endfunction liberaObj

  /* ------------------------------------------------------------------------------------------------- */
  public synchronized Object bloqueaObj() {

    int numObj = 0;

    if (logger.isDebugEnabled()) logger.debug("antes while estaLlena=" + estaLlena + " objetosInactivos=" + objetosInactivos + " bloqueados=" + objetosBloqueados + " tamañoTotal=" + size);


    // Waits only while all slots are locked and at least one is still active; an interrupt returns
    // null.
    while (estaLlena && objetosInactivos < size) {
      if (logger.isDebugEnabled()) logger.debug("en while inicial");
      try {
        wait();
      } catch (InterruptedException e) {
        logger.warn("Exception recibida mientras esperaba por un objeto");
        return null;
      }
    }

    // With every slot inactive nothing can ever be freed, so the call returns null instead of
    // waiting.
    if (objetosInactivos == size) {
      if (logger.isInfoEnabled()) logger.info("objetosInactivos == tamañoTotal");
      return null;
    }
    while (numObj < size) {
      if (estado[numObj] == LIBRE) {
        if (logger.isDebugEnabled()) logger.debug("objeto libre: " + (numObj));
        // The slot is marked and counted before the hook runs, so a failing bloquea can roll the
        // count back and inactivate the slot; the caller then gets null even if other slots are
        // free.
        estado[numObj] = OCUPADO;
        objetosBloqueados++;

        if (logger.isDebugEnabled()) logger.debug("bloqueando objeto indice=" + Integer.toString(numObj) + " para un total de: " + Integer.toString(objetosBloqueados) + " objetos bloqueados");

        try {
          pool[numObj].bloquea();
        } catch (Exception e) {
          logger.error("bloqueando objeto indice=" + Integer.toString(numObj), e);
          objetosBloqueados--;
          inactivaObj(numObj);
          return null;
        }

        if (objetosBloqueados == size) {
          estaLlena = true;
        }

        notifyAll();
        if (logger.isDebugEnabled()) logger.debug("retornando objeto indice=" + numObj);
        return pool[numObj];
      } // endif
      else {
        if (logger.isDebugEnabled()) logger.debug("objeto bloqueado: " + numObj);
      }
      numObj++;
    } // endwhile
    if (logger.isDebugEnabled()) logger.debug("retornando null");
    return null;
  } // endfunction bloqueaObj

  /* ------------------------------------------------------------------------------------------------- */
  public synchronized Object bloqueaObj(long timeout) {

    int numObj = 0;
    // espera is the remaining budget in milliseconds, reduced after each wait by the time actually
    // spent. A timeout of 0 makes the first wait unbounded, as Object.wait(0) does.
    long espera = timeout;

    if (logger.isDebugEnabled()) logger.debug("antes while estaLlena=" + estaLlena + " objetosInactivos=" + objetosInactivos + " bloqueados=" + objetosBloqueados + " tamañoTotal=" + size);


    while (estaLlena && objetosInactivos < size) {
      if (logger.isDebugEnabled()) logger.debug("en while inicial");
      try {
        long t1 = System.currentTimeMillis();
        wait(espera);
        espera -= System.currentTimeMillis() - t1;
        // Example: timeout 500, a wait that returns after 200 ms with the pool still full leaves
        // espera 300 and waits again; once espera reaches 0 or below while full, the method
        // returns null.
        if (!estaLlena || espera > 0) {
          continue;
        }
        if (logger.isDebugEnabled()) logger.debug("finalizacion por timeout y estaLlena == true");
        return null;
      } catch (InterruptedException e) {
        logger.error("Exception recibida mientras esperaba por un objeto", e);
        return null;
      }
    }

    if (objetosInactivos == size) {
      if (logger.isInfoEnabled()) logger.info("objetosInactivos == tamañoTotal");
      return null;
    }
    // Same lowest-index selection and failure handling as the untimed bloqueaObj.
    while (numObj < size) {
      if (estado[numObj] == LIBRE) {
        if (logger.isDebugEnabled()) logger.debug("objeto libre indice=" + numObj);
        estado[numObj] = OCUPADO;
        objetosBloqueados++;
        if (logger.isDebugEnabled()) logger.debug("bloqueando objeto indice=" + Integer.toString(numObj) + " para un total de: " + Integer.toString(objetosBloqueados) + " objetos bloqueados");
        try {
          pool[numObj].bloquea();
        } catch (Exception e) {
          logger.error("bloqueando objeto indice=" + numObj, e);
          objetosBloqueados--;
          inactivaObj(numObj);
          return null;
        }

        if (objetosBloqueados == size) {
          estaLlena = true;
        }

        notifyAll();
        if (logger.isDebugEnabled()) logger.debug("retornando objeto indice=" + numObj);
        return pool[numObj];
      } // endif
      else {
        if (logger.isDebugEnabled()) logger.debug("objeto bloqueado indice=" + numObj);
      }
      numObj++;
    } // endwhile
    if (logger.isDebugEnabled()) logger.debug("retornando null");
    return null;
  } // endfunction bloqueaObj

  /* ------------------------------------------------------------------------------------------------- */
  public synchronized void inactivaObj(int indice) {

    if (indice < 0 || indice >= size) {
      throw new ArrayIndexOutOfBoundsException("Indice invalido");
    }

    // The count rises without checking the slot's prior state. Callers inactivating an occupied
    // slot decrement objetosBloqueados themselves, as liberaObj and bloqueaObj do.
    estado[indice] = INACTIVO;
    if (logger.isDebugEnabled()) logger.debug("inactiva objeto indice=" + Integer.toString(indice));

    objetosInactivos++;

    // Waking waiters only when the last active slot goes inactive lets blocked bloqueaObj calls
    // return null rather than wait forever.
    if (objetosInactivos == size) {
      notifyAll();
    }


  } // endfunction inactivaObj

  /* ------------------------------------------------------------------------------------------------- */
  public void finaliza() {
    if (logger.isDebugEnabled()) logger.debug("en finaliza");
    // No lock is taken here; cleanup itself is synchronized.
    this.cleanup();
  } // endfunction finaliza

  /* ------------------------------------------------------------------------------------------------- */
  protected synchronized void cleanup() {

    if (logger.isDebugEnabled()) logger.debug("en cleanup");
    if (pool == null) {
      cleaned = true;
      return;
    }

    for (int i = 0; i < pool.length; i++) {
      if (pool[i] != null) {
        try {
          if (logger.isDebugEnabled()) logger.debug("finalizando objeto del pool indice=" + i);
          // A failing hook is logged and the slot is still nulled in finally, so one failure does
          // not stop the remaining slots.
          pool[i].finaliza();
        } catch (Exception e) {
          logger.error("finalizando objeto indice=" + Integer.toString(i), e);
        } finally {
          pool[i] = null;
        }
      } // endif
    } // endfor

    cleaned = true;
  } // endfunction cleanup

  /* ------------------------------------------------------------------------------------------------- */
  public synchronized void activaObj() {
    
    if (logger.isDebugEnabled()) logger.debug("Activando Objetos");

    if (logger.isDebugEnabled()) logger.debug("MaxNumObjetos:" + size);
    // Every INACTIVO slot becomes LIBRE, and estaLlena is cleared only if one was found. Example:
    // size 4 with two inactive slots decrements the count to 0.
    for (int r = 0; r < size; r++) {
      if (logger.isDebugEnabled()) logger.debug("Revisando Objetos indice=" + r);
      if (estado[r] == INACTIVO) {
        if (logger.isDebugEnabled()) logger.debug("Activando Objeto indice=" + r);
        estado[r] = LIBRE;
        objetosInactivos--;

        estaLlena = false;
      }
    }
    // The count is then forced to 0 whatever the loop did.
    objetosInactivos = 0;
    // Waiters in bloqueaObj re-check their conditions now that slots may be free.
    notifyAll();
  } // endfunction activaObj

  /**
   * Factory the constructor calls once per slot, in index order; an exception aborts construction.
   */
  public static interface IMSPoolCreaObj {
    MSObjPool creaObj() throws Exception;
  };
} // endclass MSPool
