/*
 * Declares the four methods only; implementers decide what they do and in what order they may be
 * called.
 */
package app.ui;

/**
 * Lifecycle contract with separate dispose and release steps plus ready and disposed queries.
 */
public abstract interface Releasable
{
  public abstract void dispose();

  public abstract void release();

  public abstract boolean isReady();

  public abstract boolean isDisposed();
}
