/*
 * A FileException tied to a WebdavFileRef and an HTTP response status code, built either from a
 * cause or from a message.
 */
package com.bralatix.sdk.file;

import com.bralatix.sdk.TractionException;
import com.bralatix.sdk.TractionRuntimeException;

public class WebdavFileException
  extends FileException
{

  private static final long serialVersionUID = -7345929579821131187L;

  /**
   * Both factories wrap the given exception as the cause and copy its HTTP response status code
   * into the new exception, so callers keep the original status when rethrowing.
   */
  public static WebdavFileException createInstanceWithSameResponseCode(TractionException e, WebdavFileRef file) {
    return new WebdavFileException(e, file, e.getHttpResponseStatusCode());
  }

  public static WebdavFileException createInstanceWithSameResponseCode(TractionRuntimeException e, WebdavFileRef file) {
    return new WebdavFileException(e, file, e.getHttpResponseStatusCode());
  }

  public WebdavFileException(Throwable cause, WebdavFileRef file, int httpResponseStatusCode) {
    super(cause, file, httpResponseStatusCode);
  }

  public WebdavFileException(WebdavFileRef file, String msg, int httpResponseStatusCode) {
    super(file, msg, httpResponseStatusCode);
  }

}
