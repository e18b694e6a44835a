package com.bralatix.sdk.util.report;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.sdl.SDL;

@SDL(tag = "report")
public interface Report {

  public String getTitle();
  
  /**
   * Returns an error message if the report is invalid, otherwise null.
   * 
   * @return an error message if invalid else null
   */
  public String getErrorMessage();

  /**
   * Representation of this report as a form of properties.
   * 
   * @return properties representing the report.
   */
  @SDL(ignore = true)
  public GetProperty asGetProperty();

  /**
   * Returns the request this report was built over.
   * 
   * @return the request
   */
  @SDL(ignore = true)
  public CJournalRequest getJournalRequest();
  
  @SDL(ignore = true)
  default public boolean isValid() {
    // A report is valid only when getErrorMessage returns null; an empty message still counts as
    // invalid.
    return getErrorMessage() == null;
  }
  
} // endinterface
