package com.bralatix.gwt.traction.client.rpc;

import com.google.gwt.core.client.JavaScriptObject;
import com.bralatix.gwt.traction.client.Options;

public class WebSocket {
	public abstract static class Handler {
		/**
		 * Open and close default to no-ops; only onMessage must be overridden.
		 */
		void onOpen() {}

		abstract void onMessage(String data);

		void onClose() {}
	}

	public static final boolean isSupported() {
		// Both browser support and the "websockets" option must hold; the option defaults to true
		// when it is not set.
		return isBrowserSupported() && isServerSupported();
	}

	private static final boolean isServerSupported() {
		return Options.get().getBoolean("websockets", true);
	}

	/**
	 * Returns false on Android and on Firefox/11 user agents even where a WebSocket object exists.
	 */
	private static native boolean isBrowserSupported() /*-{
		if (!window.hasOwnProperty("WebSocket")) return false;
		if (navigator.userAgent.indexOf("Android") != -1
				|| navigator.userAgent.indexOf("Firefox/11") != -1) {
			return false;
		}
		return true;
	}-*/;

	private JavaScriptObject socket;

	public WebSocket(String url) {
		socket = createWebSocket(url);
	}

	/**
	 * Replaces any earlier handlers. Call it before the socket opens, or the open event can be
	 * missed.
	 */
	public native void setHandler(Handler handler) /*-{
		var ws = this.@com.bralatix.gwt.traction.client.rpc.WebSocket::socket;
		ws.onopen = function() {
			handler.@com.bralatix.gwt.traction.client.rpc.WebSocket.Handler::onOpen()();
		};
		ws.onmessage = function(event) {
			handler.@com.bralatix.gwt.traction.client.rpc.WebSocket.Handler::onMessage(Ljava/lang/String;)(event.data);
		};
		ws.onclose = function() {
			handler.@com.bralatix.gwt.traction.client.rpc.WebSocket.Handler::onClose()();
		};
	}-*/;

	/**
	 * readyState 1 is OPEN in the WebSocket API.
	 */
	public native boolean isReady() /*-{
		var ws = this.@com.bralatix.gwt.traction.client.rpc.WebSocket::socket;
		return ws && ws.readyState == 1;
	}-*/;

	/**
	 * Sends only while the socket is open; otherwise it returns false and the message is dropped.
	 */
	public native boolean send(String message) /*-{
		var ws = this.@com.bralatix.gwt.traction.client.rpc.WebSocket::socket;
		if (ws && ws.readyState == 1) {
			ws.send(message);
			return true;
		}
		return false;
	}-*/;

	public native void close() /*-{
		var ws = this.@com.bralatix.gwt.traction.client.rpc.WebSocket::socket;
		if (ws) ws.close();
	}-*/;

	/**
	 * The handlers are detached before closing, so onClose is not called for a disposed socket;
	 * the socket field is removed after that.
	 */
	public native void dispose() /*-{
		var ws = this.@com.bralatix.gwt.traction.client.rpc.WebSocket::socket;
		if (ws) {
			ws.onopen = null;
			ws.onclose = null;
			ws.onmessage = null;
			ws.close();
			delete this.@com.bralatix.gwt.traction.client.rpc.WebSocket::socket;
		}
	}-*/;

	/**
	 * MozWebSocket is checked before WebSocket. If neither exists, the result is undefined.
	 */
	private native JavaScriptObject createWebSocket(String url) /*-{
		var ws;
		if (window.hasOwnProperty("MozWebSocket")) {
			ws = new MozWebSocket(url);
		} else if (window.hasOwnProperty("WebSocket")) {
			ws = new WebSocket(url);
		}
		return ws;
	}-*/;
}
