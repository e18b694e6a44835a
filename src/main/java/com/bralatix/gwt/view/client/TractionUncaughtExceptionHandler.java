package com.bralatix.gwt.view.client;

import com.google.gwt.core.client.GWT;

/**
 * Turns uncaught GWT Javascript exceptions into something we can
 * process with our error handling system.
 * 
 */
public final class TractionUncaughtExceptionHandler implements
    GWT.UncaughtExceptionHandler {

  public final void onUncaughtException(Throwable t) {
    // Level is guessed by getDefaultLevel, so most uncaught errors are logged as ISSUE.
    ErrorHandler.handleError(t, "Uncaught error which may represent an issue");
  }
}
