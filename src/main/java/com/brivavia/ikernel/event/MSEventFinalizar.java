/*
 * Message type that holds a notifier and a text, set entirely by the MSMensaje constructor.
 */
package com.brivavia.ikernel.event;

public class MSEventFinalizar extends MSMensaje {

  public MSEventFinalizar(MSINotificador notificador,String mensaje) {
    super(notificador,mensaje);
  }

}
