/*
 * Ties a global loading indicator to one RPC call: the constructor shows it, while onFailure and
 * the no-argument onSuccess hide it.
 */
package com.bralatix.gwt.view.client.rpc;

import com.bralatix.gwt.traction.client.rpc.AsyncSuccessCallback;
import com.bralatix.gwt.view.client.ViewEngine;

public abstract class AsyncLoadingCallback<T> extends AsyncSuccessCallback<T> {

	public static <T> AsyncLoadingCallback<T> simpleDefault() {
		return new AsyncLoadingCallback<T>() {

			@Override
			public final void onSuccess(T result) {
				onSuccess();
			}
		};
	}

	public AsyncLoadingCallback() {
		super();
		ViewEngine.showLoading();
	}

	/**
	 * Subclasses that override the typed onSuccess must call this, or the indicator stays visible.
	 */
	public void onSuccess() {
			ViewEngine.hideLoading();
	}

	@Override
	public void onFailure(Throwable t) {
		ViewEngine.hideLoading();
		super.onFailure(t);
	}
}
