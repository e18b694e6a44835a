/*
 * Bridges a GWT RPC callback to a plain JavaScript function, calling it with a success flag and
 * either the result or the Throwable.
 */
package com.bralatix.gwt.view.client.rpc;

import com.google.gwt.core.client.JavaScriptObject;
import com.google.gwt.user.client.rpc.AsyncCallback;

public final class NativeAsyncResultCallbackAdapter<T> implements AsyncCallback<T> {
	private final JavaScriptObject callback;

	public NativeAsyncResultCallbackAdapter(JavaScriptObject callback) {
		this.callback = callback;
	}

	@Override
	public final void onSuccess(T result) {
		notify(callback, true, result);
	}

	@Override
	public final void onFailure(Throwable t) {
		notify(callback, false, t);

	}

	/**
	 * JSNI body; the value reaches script as is, so a Throwable arrives as a Java object, not a
	 * script error.
	 */
	private final native void notify(JavaScriptObject jsCallback, boolean success, Object value) /*-{
		jsCallback(success,value);
	}-*/;
}
