/*
 * Implements IFileData by forwarding each call, with its arguments and return value unchanged, to
 * the object returned by delegate(). A subclass supplies delegate() and can override single
 * methods to change their behavior while the rest pass through. delegate() is called afresh on
 * every method call, so the target may change between calls.
 */
package com.bralatix.sdk.file;

public abstract class ForwardingIFileData
implements IFileData
{

  /**
   * Must return a non-null IFileData on each call; every method here dereferences the result with
   * no null check.
   */
  protected abstract IFileData delegate();

  @Override
  public String getFilename() { return delegate().getFilename(); }

  @Override
  public void setFilename(String fileName) { delegate().setFilename(fileName); }

  @Override
  public String getFileResourcePath() { return delegate().getFileResourcePath(); }

  @Override
  public void setFileResourcePath(String localFileName) { delegate().setFileResourcePath(localFileName); }

  @Override
  public String getDescription() { return delegate().getDescription(); }

  @Override
  public void setDescription(String description) { delegate().setDescription(description); }
  
  @Override
  public String getContentType() { return delegate().getContentType(); }
  
  @Override
  public void setContentType(String contentType) { delegate().setContentType(contentType); }

  @Override
  public int getNumber() { return delegate().getNumber(); }

  @Override
  public void setNumber(int number) { delegate().setNumber(number); }

  @Override
  public boolean isReferenceToPersistedFile() { return delegate().isReferenceToPersistedFile(); }

  @Override
  public void setReferenceToPersistedFile(boolean isReference) { delegate().setReferenceToPersistedFile(isReference); }

  @Override
  public String getContentId() { return delegate().getContentId(); }

  @Override
  public void setContentId(String contentId) { delegate().setContentId(contentId); }

  @Override
  public String getContentLocation() { return delegate().getContentLocation(); }

  @Override
  public void setContentLocation(String contentLocation) { delegate().setContentLocation(contentLocation); }

  @Override
  public String getContentBase() { return delegate().getContentBase(); }

  @Override
  public void setContentBase(String contentBase) { delegate().setContentBase(contentBase); }

  /**
   * Passes the metadata object through unchanged; how missing values are chosen and filled is left
   * entirely to the delegate.
   */
  @Override
  public void setMissingMutableMetadata(IFileData metadata) { delegate().setMissingMutableMetadata(metadata); }

}
