/*
 * Gives FileUploader.Handler's three failure callbacks a shared default. Each builds a message
 * naming the file and the response's status text, logs it through GWT and shows it in a browser
 * alert. The success callback and the FileDropHandler methods are left to subclasses.
 */
package com.bralatix.gwt.file.client;

import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.Window;
import com.google.gwt.xhr.client.XMLHttpRequest;

public abstract class SimpleAbstractFileDropUploaderHandler implements FileDropHandler,FileUploader.Handler {

    /**
     * Server errors, bad requests and unauthorized responses all report through here, so
     * overriding it changes how all three are shown.
     */
    protected void defaultOnError(File file, String details) {     
        GWT.log("Error uploading " + file.getName() + " - " + details);
        
        Window.alert(details);
    }

    @Override
    public void onFileUploadServerError(FileUploader uploader, File file, XMLHttpRequest request) {
        defaultOnError(file, "There was an error uploading the file " + file.getName() + ": " + request.getStatusText());
       
    }
    
    @Override
    public void onFileUploadBadRequest(FileUploader uploader, File file, XMLHttpRequest request) {
        defaultOnError(file, "The request to upload the file " + file.getName() + " was not valid: " + request.getStatusText());
    }
    
    @Override    
    public void onFileUploadUnauthorized(FileUploader uploader, File file, XMLHttpRequest request) {
        defaultOnError(file, "You are not authorized to upload the file " + file.getName() + ": " + request.getStatusText());
    }    
}
