/*
 * Reports that building results failed, wrapping the cause in a ConfigurationException so handlers
 * of that type also catch it.
 */
package com.bralatix.sdk.query;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.ConfigurationException;

@Beta
public class ResultsBuilderFailureException extends ConfigurationException
{
  private static final long serialVersionUID = 5389240405234012290L;

  public ResultsBuilderFailureException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
