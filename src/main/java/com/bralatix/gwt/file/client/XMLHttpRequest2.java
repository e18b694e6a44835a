package com.bralatix.gwt.file.client;

import com.google.gwt.core.client.JavaScriptObject;
import com.google.gwt.xhr.client.XMLHttpRequest;
import com.bralatix.gwt.traction.client.FormData;
import com.bralatix.gwt.traction.client.ViewState;

public class XMLHttpRequest2 extends XMLHttpRequest {

    protected XMLHttpRequest2() {}

    /**
     * Creates the browser's native XMLHttpRequest and views it as this subclass so the extra
     * methods can be called on it.
     */
    public static native XMLHttpRequest2 create2() /*-{ 
      return new XMLHttpRequest(); 
    }-*/;

    /**
     * Sends the given object as the request body
     */
    public final native void sendObject(JavaScriptObject opt_data) /*-{
        this.send(opt_data);
    }-*/;
       
    
    /**
     * Convenience method for use on an <code>XMLHttpRequest</code>
     * that creates a `FormData` using a ViewState of additional parameters
     * plus the File itself, then sends it to the server
     */
    public final void uploadFileWithFormData(File file, ViewState otherFormData) {
        // The ViewState parameters are added first and the file appended last, then the whole
        // FormData is sent as the request body.
        FormData requestData = otherFormData.asFormData();    
        requestData.append(file);        
        sendObject(requestData);
    }
}
