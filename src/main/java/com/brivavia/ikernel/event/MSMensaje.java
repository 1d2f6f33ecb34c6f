/*
 * Pairs a source notifier with its text; neither field is reassigned after construction, and
 * MSEventServer delivers the pair to listeners.
 */
package com.brivavia.ikernel.event;

public class MSMensaje {

  private MSINotificador notificador;
  private String mensaje;

  public MSMensaje(MSINotificador notificador, String mensaje) {
    this.notificador = notificador;
    this.mensaje = mensaje;
  }

  public String getMensaje() {
    return mensaje;
  }

  public MSINotificador getNotificador() {
    return notificador;
  }
}
