/*
 * Passes each of the three statistics getters through to delegate(), which is called again on
 * every getter call.
 */
package com.bralatix.sdk.file;

public abstract class ForwardingFileCollectionStats
implements FileCollectionStats
{

  protected abstract FileCollectionStats delegate();

  @Override
  public int getDirectoryCount() { return delegate().getDirectoryCount(); }

  @Override
  public int getFileCount() { return delegate().getFileCount(); }

  @Override
  public double getByteSize() { return delegate().getByteSize(); }

}
