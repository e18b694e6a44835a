/*
 * Signals that a requested version of a file was not found; its four constructors pass message and
 * cause unchanged to the FileNotFoundException superclass.
 */
package com.bralatix.sdk.file;

public final class FileVersionNotFoundException
  extends FileNotFoundException
{

  private static final long serialVersionUID = -2382786525914423302L;

  public FileVersionNotFoundException() {
    super();
  }

  public FileVersionNotFoundException(String message) {
    super(message);
  }

  public FileVersionNotFoundException(Throwable cause) {
    super(cause);
  }

  public FileVersionNotFoundException(String message, Throwable cause) {
    super(message, cause);
  }

}
