/*
 * Abstract base for unchecked database errors; its four constructors pass message and cause
 * straight to the superclass, so it is thrown only through subclasses.
 */
package com.bralatix.sdk.db;

import com.bralatix.sdk.TractionRuntimeException;

public abstract class TractionDatabaseRuntimeException
  extends TractionRuntimeException
{
  
  private static final long serialVersionUID = -7517444027492764818L;

  public TractionDatabaseRuntimeException() {
    super();
  }

  public TractionDatabaseRuntimeException(String message) {
    super(message);
  }

  public TractionDatabaseRuntimeException(Throwable cause) {
    super(cause);
  }

  public TractionDatabaseRuntimeException(String message, Throwable cause) {
    super(message, cause);
  }

}
