/*
 * Base class for pooled objects: stores the slot index MSPool assigns, -1 until set, and offers
 * empty lock, release and finalize hooks for subclasses.
 */
package com.brivavia.ikernel.pool;

public class MSObjPool implements MSIObjPool {
  private int indicePool = -1;

  public final int getIndice() {
    return indicePool;
  }

  public final void setIndice(int index) {
    this.indicePool = index;
  }

  protected void finaliza() {
  }

  public void libera() throws Exception {
  }

  public void bloquea() throws Exception {
  }
  
  @Override
  public String toString() {
    return "Objeto en pool con indice " + indicePool;
  }
}
