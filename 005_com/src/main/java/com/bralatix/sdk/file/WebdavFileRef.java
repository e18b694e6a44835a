/*
 * WebDAV operations on a file reference: locking, version-control check-in and check-out, property
 * patching and search.
 */
package com.bralatix.sdk.file;

import com.bralatix.sdk.AuthenticationException;

public interface WebdavFileRef
  extends FileRef
{

  public void lock(int timeoutSeconds) throws FileException, AuthenticationException;

  public void unlock(boolean force) throws FileException, AuthenticationException;

  /**
   * Forces any existing lock off with unlock(true) before locking again. If the unlock throws, no
   * new lock is attempted.
   */
  public default void stealLock(int timeoutSeconds) throws FileException, AuthenticationException {
    unlock(true);
    lock(timeoutSeconds);
  }

  /**
   * Passes a null comment to the one-argument form.
   */
  public default void checkin() throws FileException, AuthenticationException {
    checkin(null);
  }

  public void checkin(String comment) throws FileException, AuthenticationException;

  public void checkout() throws FileException, AuthenticationException;

  public void uncheckout() throws FileException, AuthenticationException;

  public void proppatch(String name, String value) throws FileException, AuthenticationException;

  public void updateDescription(String description) throws FileException, AuthenticationException;

  public void versionControl() throws FileException, AuthenticationException;

  public void search(String query) throws FileException, AuthenticationException;

}
