package com.brivavia.ikernel.pool;

/**
 * Interfaz implementada por todos los objetos que desean ser incluidos en un
 * pool.  Clases que implementen este interfaz os volverán "miembros" de pool
 * de objetos y dicho pool controlara su concurrencia.
 */
public interface MSIObjPool {

  /**
   * Establece el indice para el pool.
   */
  public void setIndice(int index);

  /**
   * Obten el indice del pool.
   */
  public int getIndice();

  /**
   * Libera este objeto al pool.
   */
  public void libera() throws Exception;

  /**
   * Bloquea este objeto del pool de tal forma que no pueda ser utilizado por
   * otros hilos.
   */
  public void bloquea() throws Exception;

}
