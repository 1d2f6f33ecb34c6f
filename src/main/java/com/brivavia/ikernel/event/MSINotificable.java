/*
 * Callback contract that MSEventServer invokes with each dispatched message.
 */
package com.brivavia.ikernel.event;

public interface MSINotificable {
  public void recibeNotificacion(MSMensaje msj);
}
