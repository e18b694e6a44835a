package com.bralatix.gwt.file.client;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Element;
import com.google.gwt.user.client.Timer;
import com.google.gwt.xhr.client.ReadyStateChangeHandler;
import com.google.gwt.xhr.client.XMLHttpRequest;
import com.bralatix.gwt.traction.client.ViewState;
import com.bralatix.gwt.traction.client.i18n;
import com.bralatix.gwt.traction.client.i18nMsg;

/**
A class that uploads <code>File</code>s, usually using <code>XMLHttpRequest2</code>.

Does not provide any user interface for this; that is left to the caller.
*/
public class FileUploader implements ReadyStateChangeHandler {

    
    private final FileList files;

    private final Handler handler;
    private final FileDrop filedrop;
    private final Element scope;
    
    public interface Handler {
        void onFileUploadSuccess(FileUploader uploader, File file, XMLHttpRequest request);
        void onFileUploadServerError(FileUploader uploader, File file, XMLHttpRequest request);
        void onFileUploadBadRequest(FileUploader uploader, File file, XMLHttpRequest request);
        void onFileUploadUnauthorized(FileUploader uploader, File file, XMLHttpRequest request);
    }

    /**
     * Clears the application-wide uploading state when fired; used to delay that step after the
     * last file.
     */
    private static final class UploadToggleOffTimer extends Timer {

        public static final UploadToggleOffTimer createInstance() {
            return new UploadToggleOffTimer();
        }

        @Override
        public final void run() {
            FileDropEnabler.getInstance().setUploading(null);
        }
    }
    
     public FileUploader(FileList files, ViewState params, Handler handler) {
         this(files, params, handler, null, null);
     }
    
   /**
    * filedrop and scope may be null; status display and the uploading toggle are then skipped.
    */
   public FileUploader(FileList files, ViewState params, Handler handler, FileDrop filedrop, Element scope) {
        this.files = files;
        this.params =  params;
        this.handler = handler;
        this.filedrop = filedrop;
        this.scope = scope;
    }
   
   
    public FileDrop getFileDrop() {
        return filedrop;
    }
    
    public Element getScope() {
        return scope;
    }
   
    private File file;
    private int index = 0;
    private ViewState params;

    /**
     * Returns true if this will upload a next file 
     */
    public boolean hasMoreFiles(){
        return index < files.getLength();
    }   
    
    /**
     * Returns the File that will be uploaded next and advances to the one after it
     */
    private File getNextFile() {
        return files.getItem(index++);
    }    
    
    /**
     * Sets the parameters sent along with each uploaded file
     */
    public void setExtraParameters(ViewState params) {
        this.params = params;
    }
    
    /**
     * Converts the next file and the form data to a `FormData` and uploads it
     */
    public void upload() {
        
        // The status is refreshed before the next file is taken, so with 3 files and index 1 it
        // reads "2 of 3" while the second file is sent.
        setStatus();
        
        if (hasMoreFiles()) {
            this.file = getNextFile();
            
            XMLHttpRequest2 xhr = XMLHttpRequest2.create2();  
            
            xhr.open("POST",getUploadUrl());
            
            xhr.setOnReadyStateChange(this);
            
            xhr.uploadFileWithFormData(file,getUploadFormData());
        }
    }
    
    /**
     * Any form data to add to this request
     */   
    private final ViewState getUploadFormData() {
        // A copy is sent so the per-file "filename" entry never leaks into params, which is reused
        // for every file.
        ViewState copy = params.copy();
        copy.setParameter("filename", file.getName());
        return copy;
    }

    
    /**
     * The url to be POSTed to; currently hardcoded
     */
    private final String getUploadUrl() {
        return "/traction"; 
    }
    
    /**
     * Skips any remaining files and updates the status
     */
    private final void cancel() {
        // Moving index to the end makes hasMoreFiles() false, so setStatus() shows completion and
        // schedules the uploading toggle off.
        index = files.getLength();
        setStatus();
    }

    /**
     * used to track the lifecycle of this connection
     */    
    public void onReadyStateChange(XMLHttpRequest xhr) {
        if (xhr.getReadyState() == XMLHttpRequest.DONE) {
            // The handler is detached before the result is handled so a later ready-state event on
            // this request cannot run completion twice.
            xhr.clearOnReadyStateChange();
            onFileUploadComplete(xhr);
        }
    }   
   
    private final void onFileUploadComplete(XMLHttpRequest xhr) {
        
	int statusCode = xhr.getStatus();
	// Status ranges are checked from highest down, so each branch only sees codes below the
	// previous bound: 5xx server error, 4xx bad request, 3xx treated as success.
	if (statusCode >= 500) {
	    onServerError(xhr);
	} else if (statusCode >= 400) {
	    onBadRequest(xhr);
	} else if (statusCode >= 300) {
	    onRedirection(xhr);
	} else if (statusCode >= 200) {
	    onSuccess(xhr);
	} else if (statusCode >= 100) {
	    // no response in this case
	} else {
	    // Status 0 (or any code below 100) is logged and handled as success, which moves on to the
	    // next file.
	    GWT.log("Unexpected file upload request response status code " + statusCode + " -- treating as success.");
	    onSuccess(xhr);
	}
    }
    
    private final void onServerError(XMLHttpRequest xhr) {
        if (handler != null) {
            handler.onFileUploadServerError(this, file, xhr);
        }         
        cancel();
    }

    private final void onBadRequest(XMLHttpRequest xhr) {
        if (handler != null) {
            // A 401 or 403 goes to onFileUploadUnauthorized and returns before cancel(), so the
            // remaining files stay queued and nothing advances until upload() is called again.
            switch (xhr.getStatus()) {
                case 401:
                case 403:
                    handler.onFileUploadUnauthorized(this, file, xhr);
                    return;
                default: 
                    handler.onFileUploadBadRequest(this, file, xhr);
            }
        }        
        cancel();
    }
    
    private final void onRedirection(XMLHttpRequest xhr) {
        onSuccess(xhr);
    }
    
    private final void onSuccess(XMLHttpRequest xhr) {
        if (handler != null) {
            handler.onFileUploadSuccess(this, file, xhr);
        }         
        // Calling upload() after each success chains the files one at a time; each request starts
        // only when the previous one has reached DONE.
        upload();
    }

    public int getPercentComplete() {
        // Integer percentage of files started: index 2 of 3 gives 66. An empty FileList makes this
        // divide by zero.
        return (index * 100) / (files.getLength());
    }
    
    public String getStatusMessage() {
        // index is zero-based, so count is the human-facing position; once count exceeds the total
        // (index equals length), all files are done.
        int count = index + 1;
        int total = (files.getLength());  
        String msg;
        if (count > total) {
            msg = i18n.core.Upload_complete();
        } else { 
            msg = i18nMsg.core.upload_progress_message(String.valueOf(count), String.valueOf(total));
        }
        return msg;
    }
 
    /**
     * Does nothing unless a scope element was given; with files left this uploader is registered
     * app-wide, otherwise the flag is cleared.
     */
    private void toggleUploading() {
        if (scope != null) {
            if (hasMoreFiles()) {
                FileDropEnabler.getInstance().setUploading(this);
            } else {
                // Turn off application-wide uploading toggle with a slight delay to make sure the final "Upload complete" message is seen
                UploadToggleOffTimer.createInstance().schedule(100);
            }   
        }
    }
    
    private void setStatus() {
        if (filedrop != null) { 
            filedrop.setStatus(getStatusMessage());
            filedrop.setPercentComplete(getPercentComplete());
        }
        toggleUploading();
    }

}
