package com.brivavia.ikernel.event;

/**
 * Source of messages; its name lets receivers tell which source sent one.
 */
public interface MSINotificador {
  /**
   * Retorna el nombre del notificador.  Se requiere que cada notificador identifique su nombre por si
   * algun objeto notificable desea determinar la fuente del mensaje de notificacion.
   */
  public String nombreNotificador();
}
