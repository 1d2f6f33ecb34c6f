package com.brivavia.ikernel.event;

/**
 * Clase base para cualquier objeto que desee recibir
 * notificaciones de eventos.
 */
public abstract class MSNotificable {
  /**
   * Does nothing by default; subclasses override it to react.
   */
  public void recibeNotificacion(MSMensaje msj) {
  }
}
