package com.bralatix.gwt.view.client;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.shared.UmbrellaException;
import com.bralatix.gwt.traction.client.i18n;
import com.bralatix.gwt.traction.client.util.GwtUtil;

import tsi.sdk.gwt.traction.client.controls.SubmitFeedbackDialog;

/**
 * Final static class for handling errors.
 * 
 * When handling an exception, you can call one of the handleError
 * methods directly with a level (if you know the exception type or
 * have an intuition about it), or if you don't, you can call the path
 * that doesn't take an Level and we'll try to guess which Level is
 * appropriate. If you're unsure, use that one.
 * 
 */
public final class ErrorHandler {

  /**
   * Severity of an error, chosen by the caller or guessed by getDefaultLevel. Each level is
   * handled differently in handleError.
   */
  public static enum Level {
    IGNORE, // don't need to report or log this error, we can ignore it completely
    NETWORK_IO_FAILURE, // this represents a network failure, warn the user
    MESSAGE, // log as a warning
    ISSUE  // this represents an actual problem
  }

  /**
   * Convenience method.
   */
  public static final void handleError(Throwable t, String message) {
    // The level is guessed from the exception type, so this is for callers who don't know the
    // level.
    handleError(t, getDefaultLevel(t), message);
  }

  /**
   * Convenience method.
   */
  public static final void handleError(Throwable t, Level asLevel) {
    handleError(t, asLevel, null);
  }

  /**
   * Convenience method with message, short-circuits getting the default Level.
   * Use this when you know the right Level to use.
   */
  public static final void handleError(Throwable t, Level asLevel, String message) {
    // A null level throws a NullPointerException here; it does not reach the default branch.
    switch (asLevel) {
    case IGNORE:
      // in production, prefer not to log
      if (!GWT.isProdMode()) {
        GWT.log("Ignoring error: ", t);
      }
      break;
      
    case NETWORK_IO_FAILURE:
      // Shows a fixed alert and ignores both t and message, so nothing is logged.
      GwtUtil.showAlertMessage(i18n.core.xmlrequest_failed_alert_message());
      break;
    
    case MESSAGE:
      GwtUtil.logWarning(t, message != null ? message : "Message level error");
      break;

    case ISSUE:
    // Anything not matched above is treated as a real issue.
    default:
      GwtUtil.logError(t, message != null ? message : "Error");
      if (ViewEngine.shouldOfferFeedbackDialogForUncaughtError()) {
        SubmitFeedbackDialog.handle(t);
      } else {
        // otherwise show the message on the status bar
        ViewEngine.messageStatusBar.showMessage(t.getMessage(), true);
      }
      break;
    }
  }

  /**
   * Returns the default guess level for this exception. Better:  use
   * the right level manually.  TODO: add some heuristics for common
   * scenarios
   */
  public static final Level getDefaultLevel(Throwable t) {
    // add some heuristics
    if (t instanceof UmbrellaException) {        
      // Only UmbrellaExceptions whose text contains one of the two network markers become
      // NETWORK_IO_FAILURE, for example "(NetworkError)". Every other exception is an ISSUE.
      String message = t.getMessage();
      if (message != null 
          && (message.contains("(NetworkError)") || message.contains("Network Error"))) {
        // could be anything, but at least it's not an Error Error, yet or could this
        // be our NETWORK_IO_FAILURE error wrapped inside of an UmbrellaException?
        // still we want to warn the user
        GwtUtil.consoleWarn(message);
        return Level.NETWORK_IO_FAILURE;
      }
    }
    return Level.ISSUE;
  }
}
