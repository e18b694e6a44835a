package com.bralatix.gwt.traction.client.util;

/**
 * Provides an interface that represents the tasks performed on a single
 * cookie that is to be read and written to.
 */
public interface SharedCookie
{
  /**
   * Returns the decoded value of this cookie, either the value assigned
   * earlier in-memory or the one currently stored.
   *
   * @return
   */
  public String getValue();

  /**
   * Assigns the value of this cookie in-memory so that it can be saved
   * later.
   *
   * @param newvalue
   */
  public void setValue(String newvalue);

  /**
   * Removes the cookie identified by this instance from the cookie store
   * so that subsequent requests for that cookie will fail.
   */
  public void remove();

  /**
   * Saves the cookie to the browser's session cookie-store. This cookie
   * should have an empty expiration date/time and upon user leaving the
   * session, the cookie should go away (cookie can still be persisted
   * upon session restore).
   *
   * Note that for this method to work, {@link #setValue(String)} must have
   * been called with a non-null value.
   */
  public void saveSession();

  /**
   * This ensures that the cookie is saved to persistent storage. Like
   * {@link #saveSession()}, this must be called after {@link #setValue(String)}.
   * Note that the cookie is <i>not</i> saved automatically, and needs to be
   * explicitly saved via this method, or {@link #saveSession()}.
   *
   */
  public void savePermanent();


}
