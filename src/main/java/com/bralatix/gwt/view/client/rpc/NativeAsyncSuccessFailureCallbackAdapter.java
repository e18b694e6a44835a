/*
 * Adapts a GWT RPC callback to a JavaScript function that learns only whether the call succeeded;
 * the result and any Throwable are dropped.
 */
package com.bralatix.gwt.view.client.rpc;

import com.google.gwt.core.client.JavaScriptObject;
import com.google.gwt.user.client.rpc.AsyncCallback;

public final class NativeAsyncSuccessFailureCallbackAdapter<T> implements AsyncCallback<T> {

	/**
	 * A null function yields a null adapter rather than one that would later call null; any other
	 * function gets a new adapter.
	 */
	public static final <T> NativeAsyncSuccessFailureCallbackAdapter<T> forFunction(JavaScriptObject callback) {
		if (callback == null) {
			return null;
		}
		return new NativeAsyncSuccessFailureCallbackAdapter<>(callback);
	}

	private final JavaScriptObject callback;

	public NativeAsyncSuccessFailureCallbackAdapter(JavaScriptObject callback) {
		this.callback = callback;
	}

	@Override
	public final void onSuccess(T result) {
		notify(callback, true);
	}

	@Override
	public final void onFailure(Throwable t) {
		notify(callback, false);
	}

	/**
	 * JSNI body; the function is invoked with the boolean as its only argument.
	 */
	private final native void notify(JavaScriptObject jsCallback, boolean success) /*-{
		jsCallback(success);
	}-*/;
}
