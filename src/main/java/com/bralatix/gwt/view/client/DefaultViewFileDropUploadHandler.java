/*
 * Base handler for dropped-file uploads that turns upload failures into feedback for the user.
 * Bad-request and unauthorized responses both go through defaultOnError, which logs the response
 * status text against the file name and shows it in an alert. Server errors take a different path
 * and go to ErrorHandler instead.
 */
package com.bralatix.gwt.view.client;

import com.google.gwt.xhr.client.XMLHttpRequest;
import com.bralatix.gwt.file.client.File;
import com.bralatix.gwt.file.client.FileDropHandler;
import com.bralatix.gwt.file.client.FileUploader;
import com.bralatix.gwt.traction.client.GwtTractionException;
import com.bralatix.gwt.traction.client.util.GwtUtil;

public abstract class DefaultViewFileDropUploadHandler 
  implements FileDropHandler, FileUploader.Handler {

  protected void defaultOnError(File file, String message) {
    GwtUtil.logError(new GwtTractionException(message,
        3), "Error uploading "
        + file.getName());
    GwtUtil.showAlertMessage(message);
    return;
  }
  
  /**
   * Server errors skip the alert and go to ErrorHandler at ISSUE level, which logs the status text
   * and then either offers the feedback dialog or shows that text on the status bar.
   */
  public void onFileUploadServerError(FileUploader f, File file,
      XMLHttpRequest xhr) {
    // TODO: handle a more specific message
    String message = xhr.getStatusText();
    ErrorHandler.handleError(new GwtTractionException(message),
        ErrorHandler.Level.ISSUE, "Failed to upload the file " + file.getName() + ".");
  }
  
  public void onFileUploadBadRequest(FileUploader f,
      File file, XMLHttpRequest xhr) {
    defaultOnError(file, xhr.getStatusText());
  }
  
  public void onFileUploadUnauthorized(FileUploader f,
      File file, XMLHttpRequest xhr) {
    defaultOnError(file, xhr.getStatusText());
  }
}
