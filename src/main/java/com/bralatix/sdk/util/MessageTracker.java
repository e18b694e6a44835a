package com.bralatix.sdk.util;

import java.util.Collection;

/**
 * <p>
 * Record all the different types of messages that people might draw conclusions from, like an
 * error, warning, confirmation, and info.
 * </p>
 * 
 * <p>
 * An error, for example, indicates something definitely was wrong, a warning means something
 * possibly wrong, confirmation shows some things were done correctly, and other general
 * information possibly of interest.
 * </p>
 * 
 * 
 */
public interface MessageTracker {

  /**
   * Add a message indicating something was an error.
   * 
   * @param message Message to add.
   */
  public void addErrorMessage(String message);

  /**
   * Add a message indicating something was a warning.
   * 
   * @param message Message to add.
   */
  public void addWarningMessage(String message);

  /**
   * Add a message indicating something was a confirmation.
   * 
   * @param message Message to add.
   */
  public void addConfirmationMessage(String message);

  /**
   * Add a message indicating something was informational.
   * 
   * @param message Message to add.
   */
  public void addInfoMessage(String message);

  /**
   * Add error messages to current tracked messages.
   * 
   * @param messages Error messages to add.
   */
  public void addErrorMessages(Collection<String> messages);

  /**
   * Add warning messages to current tracked messages.
   * 
   * @param messages Warning messages to add.
   */
  public void addWarningMessages(Collection<String> messages);

  /**
   * Add confirmation messages to current tracked messages.
   * 
   * @param messages Confirmed messages to add.
   */
  public void addConfirmationMessages(Collection<String> messages);

  /**
   * Add informational messages to current tracked messages.
   * 
   * @param messages Informational messages to add.
   */
  public void addInfoMessages(Collection<String> messages);

  /**
   * @return True if added messages contained an error(s).
   */
  public boolean hadErrors();

  /**
   * @return True if added messages contained a warning(s).
   */
  public boolean hadWarnings();

  /**
   * @return True if added messages contained a confirmation(s).
   */
  public boolean hadConfirmations();

  /**
   * @return True if added messages contained informational message(s).
   */
  public boolean hadInfo();

};
