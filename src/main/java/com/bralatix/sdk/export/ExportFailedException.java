package com.bralatix.sdk.export;

/**
 * Thrown by the producer and processors of an export when the export itself fails; it wraps the
 * cause, which the exporter unwraps again when it reports the failure.
 */
public class ExportFailedException extends Exception {

  private static final long serialVersionUID = 1L;

  public ExportFailedException(Throwable cause) {
    super(cause);
  }

}
