/*
 * Contract for a loading indicator: show returns a registration, enabling can be set or toggled,
 * reset restores it, and getState reports a JavaScript object. createNoOp gives an implementation
 * that ignores every call.
 */
package com.bralatix.gwt.view.client.controls;

import com.google.gwt.core.client.JavaScriptObject;
import com.bralatix.gwt.view.client.LoadingRegistration;

public interface LoadingIndicatorManager {

	public interface Display {
		public void show();
		public void hide();
	}
	
	/**
	 * show returns LoadingRegistration.NO_OP, and getState builds a new empty JavaScript object on
	 * each call.
	 */
	public static LoadingIndicatorManager createNoOp() {
		return new LoadingIndicatorManager() {
			@Override
			public final LoadingRegistration show() { return LoadingRegistration.NO_OP; }

			@Override
			public final void setEnabled(boolean enabled) { }

			@Override
			public final void toggleEnabled() { }

			@Override
			public final void reset() { }

			@Override
			public final JavaScriptObject getState() {
				return JavaScriptObject.createObject();
			}
		};
	}

	public abstract LoadingRegistration show();
	public abstract void setEnabled(boolean state);
	public abstract void toggleEnabled();
	public abstract void reset();
	public abstract JavaScriptObject getState();
	
}
