package com.bralatix.gwt.traction.client.rpc;

import com.google.gwt.http.client.Request;
import com.google.gwt.http.client.RequestCallback;

/**
 * Just like an AsyncCallback but for an HTTP request: request errors are
 * reported through AsyncSuccessCallback. Implement onResponseReceived() in
 * your code.
 */
public abstract class RequestSuccessCallback implements RequestCallback {
    /**
     * Transport errors go to the shared handler; subclasses supply only onResponseReceived.
     */
    @Override
    public void onError(Request request, Throwable exception) {
        AsyncSuccessCallback.onThrowable(exception);
	}
}
