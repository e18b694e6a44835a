package com.bralatix.sdk.admin;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.sdl.SDL;

/**
 * Every method below is published under the "login" tag; some accessors also answer to the older
 * dotted alias names listed on them, so renaming a method does not drop those aliases.
 */
@SDL(tag="login")
public interface LoginRules
{ 
  /**
   * <code>true</code> if the special support for users to reset passwords and re-authorize through
   * email verification is allowed.  This still depends on the user directory type being one
   * that supports password recovery.
   *
   * @return
   *   <code>true</code> if password recovery is permitted.
   */
  public boolean allowPasswordRecovery();

  /**
   * @return
   *   <code>true</code> if "remember me/persistent cookies" support is not disabled.
   */
  @SDL(aliases="login.allowpersistent:login.allowrememberme")
  public boolean allowPersistent();

  /**
   * Return <code>true</code> if IP-based logins should be allowed.
   *
   * @return
   *   <code>true</code> if directories are allowed to permit IP-based authentication.
   */
  public boolean allowIpBased();

  /**
   * Return <code>true</code> if system defaults to IP-based logins.
   *
   * @return
   *   <code>true</code> if IP-based logins are the default.
   */
  public boolean ipBased();

  /**
   * Return session cookie duration in milliseconds.
   *
   * @return
   *   Default session duration
   */
  public long defaultCookieDuration();

  /**
   * Return the number of milliseconds for the persistent ("remember me") cookie duration.
   *
   * @return
   *   Default "remember me" cookie duration.
   */
  @SDL(aliases="login.defaultpersistentcookieduration:login.rememberme")
  public long defaultPersistentCookieDuration();

  /**
   * Return the generic message to report on login.
   *
   * @return
   *   Generic message to report or <code>null</code>.
   */
  public String getMessage();

  /**
   * Return the logon rejection message
   *
   * @return
   *   the logon rejection message
   */
  @SDL(aliases="login.rejectionmessage:login.rejection.message")
  public String getRejectionMessage();
  /**
   * Return information about whether or not this user can self register
   * @param ctx
   * 			the context the request is being made with
   * @return
   *    information about this user's ability to self register
   */
  @SDL(tag = "selfregistration")
  public SelfRegistrationRules getSelfRegistrationRules(Context ctx);

  
}
