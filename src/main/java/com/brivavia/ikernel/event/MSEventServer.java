/*
 * Daemon thread that queues messages and hands each one, oldest first, to every registered
 * MSINotificable. sendMensaje appends under the object's monitor and wakes the thread. run removes
 * the head of the queue under the same monitor, then calls recibeNotificacion on each listener
 * outside the lock. finaliza clears running so the loop exits at its next check. Registered
 * notifiers are only stored.
 */
package com.brivavia.ikernel.event;

import java.util.Enumeration;
import java.util.Vector;

public class MSEventServer extends Thread {

  private Vector               notificadores     = new Vector();
  private Vector               notificables      = new Vector();
  private Vector               mensajes          = new Vector();
  private volatile boolean     running           = true;

  public MSEventServer() {
    super("Servidor Eventos");
    this.setDaemon(true);
    // The thread starts during construction, so messages can be sent at once.
    this.start();
  }

  public void addNotificador(MSINotificador notificador) {
    notificadores.addElement(notificador);
  }

  public void addNotificable(MSINotificable notificable) {
    notificables.addElement(notificable);
  }

  public void removeNotificador(MSINotificador notificador) {
    notificadores.removeElement(notificador);
  }

  public void removeNotificable(MSINotificable notificable) {
    notificables.removeElement(notificable);
  }

  public void sendMensaje(MSMensaje msg) {
    synchronized (this) {
      mensajes.addElement(msg);
      notify();
    }
  }

  public void run() {
    while(true) {
      try {

        MSMensaje msg;

      synchronized(this) {
        // The loop re-checks after every wakeup; an interrupt ends the thread.
        while(mensajes.isEmpty() && running) {
          try{wait();
            } catch (InterruptedException i) {return;}
        }
        // Do this upon realizing that running==false.
        if(!running) return;

        msg = (MSMensaje) mensajes.remove(0);
      }

      // Listeners run after the monitor is released, so a slow listener does not block
      // sendMensaje.
      Enumeration e = notificables.elements();
      while ( e.hasMoreElements() ) {
        MSINotificable n = (MSINotificable)e.nextElement();
        n.recibeNotificacion(msg);
      }

      } catch (Exception e) {
      }
    }
  }

  private void notifica ( MSMensaje msg ) {
  }

  public synchronized void finaliza() {
    running = false;
    notifyAll();
  }

}
