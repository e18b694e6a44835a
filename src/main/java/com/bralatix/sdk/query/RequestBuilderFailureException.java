/*
 * Reports that building a request failed, passing the message and the underlying cause up as a
 * ConfigurationException.
 */
package com.bralatix.sdk.query;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.ConfigurationException;

@Beta
public class RequestBuilderFailureException extends ConfigurationException
{
  private static final long serialVersionUID = 5768033014988354681L;

  public RequestBuilderFailureException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
