package com.bralatix.sdk.http;

import com.bralatix.sdk.TractionOutputStream;
import com.bralatix.sdk.TractionWriter;
import com.bralatix.sdk.props.PropStore;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

/**
 * Same restrictions as TractionRequest
 */
public interface TractionResponse extends HttpServletResponse {
  
  /** 
   * Sends a redirect to the specified location.
   */
  public void sendRedirect(String location, boolean internal) throws IOException;

  /**
   * Shorthand for sendRedirect with the internal flag set to true.
   */
  default void sendInternalRedirect(String location) throws IOException {
    this.sendRedirect(location, true);
  }
  
  public TractionOutputStream getTractionOutputStream() throws IOException;
  
  
  /**
   * Each call wraps this response in a new SimpleHeadersPropStore.
   */
  default PropStore getHeadersAsPropStore() {
    return new SimpleHeadersPropStore(this);
  }

  public TractionWriter getTractionWriter() throws IOException;
  
  public boolean isWriting();
  
  public String getReason();

  public void setDefaultDownloadHeaders(String fileName, String contentType);
  
  /**
   * @return fully qualified mode this response should have for URL resolution
   */
  public int getFqUrlMode();
}
