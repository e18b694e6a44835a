package com.bralatix.gwt.mexico.client.controls;

import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.rpc.StatusCodeException;

/**
 * Shared failure handling for subscription RPCs; each subclass still has to supply onSuccess.
 */
public abstract class SubscriptionCallback<T> implements AsyncCallback<T> {
	@Override
	public void onFailure(Throwable caught) {
		GWT.log("SubscriptionCallback failure.", caught);
        // StatusCodeExceptions are only logged; any other failure is shown in an alert.
        if (!(caught instanceof StatusCodeException)) {
			// The failure is shown in an alert only after it has been logged.
			Window.alert(String.valueOf(caught));
        }
	}

	// note: onSuccess is left to the subclasses
}
