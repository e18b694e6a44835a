package com.bralatix.sdk.file;

import java.io.IOException;

/**
 * Thrown when writing to an output stream would exceed its specified
 * size limit.
 */
public final class OutputStreamLimitExceededException
  extends IOException
{

  /**
   * Kept fixed so that serialized instances stay compatible.
   */
  private static final long serialVersionUID = 7646647666502240952L;

  private final long bytesAttempted;
  
  private final long byteLimit;

  public OutputStreamLimitExceededException(long bytesAttempted, long byteLimit) {
    // Message has the form "attempted > limit", for example "2048 > 1024".
    super(bytesAttempted + " > " + byteLimit);
    this.bytesAttempted = bytesAttempted;
    this.byteLimit = byteLimit;
  }
  
  /**
   * Returns the number of bytes that were attempted when the output stream
   * threw this exception.
   */
  public final long getAttemptedSize() {
    return bytesAttempted;
  }
  
  /**
   * Returns the number of bytes that were allowed by the output stream that is
   * throwing this exception.
   */
  public final long getMaximumSize() {
    return byteLimit;
  }

}
