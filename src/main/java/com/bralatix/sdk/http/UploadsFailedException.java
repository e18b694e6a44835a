/*
 * Reports one or more failed temporary uploads as a single message exception. The constructor
 * requires a non-null, non-empty list and keeps it; getErrors hands out a copy, and getErrorHtml
 * renders the localized message followed by an HTML list of each file's name and error text.
 */
package com.bralatix.sdk.http;

import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.file.TempFile;
import com.bralatix.sdk.i18n;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringEscapeUtils;

public final class UploadsFailedException extends MessageException {

  private static final long serialVersionUID = 7636603622341095132L;

  private final List<TempFile> failedUploads;

  public UploadsFailedException(List<TempFile> failedUploads) {
    super(i18n.core("uploads_failed_exception"));
    Objects.requireNonNull(failedUploads);
    if (failedUploads.isEmpty()) {
      throw new IllegalArgumentException("empty list of failed uploads");
    }
    this.failedUploads = failedUploads;
  }

  public final List<TempFile> getErrors() {
    return new ArrayList<>(this.failedUploads);
  }

  /**
   * Each filename and error message is HTML-escaped, one list item per failed upload.
   */
  public final String getErrorHtml() {
    final StringBuilder ret = new StringBuilder(this.getMessage());
    ret.append("<ul>");
    for (TempFile failedUpload : this.failedUploads) {
      ret.append("<li>")
          .append(StringEscapeUtils.escapeHtml4(failedUpload.getFilename()))
          .append(": ")
          .append(StringEscapeUtils.escapeHtml4(failedUpload.getErrorMessage()))
          .append("</li>");
    }
    ret.append("</ul>");
    return ret.toString();
  }
}
