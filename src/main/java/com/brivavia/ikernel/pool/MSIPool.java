package com.brivavia.ikernel.pool;

/**
 * Fixed set of reusable objects: bloqueaObj hands one out, liberaObj takes it back by index.
 */
public interface MSIPool {

  /**
   * libera objeto del pool.
   */
  public void liberaObj(int index);

  /**
   * bloquea objeto del pool.
   */
  public Object bloqueaObj();

  /**
   * Activa los objetos que estuvieron inactivos en el pool.
   */
  public void activaObj();

  /**
   * Inactiva un objeto del pool.
   */
  public void inactivaObj(int obj);

  /**
   * finaliza.
   */
  public void finaliza();
}
