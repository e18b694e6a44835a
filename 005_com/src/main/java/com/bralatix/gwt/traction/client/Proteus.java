package com.bralatix.gwt.traction.client;

import com.google.gwt.core.client.JavaScriptObject;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.json.client.JSONObject;
import com.bralatix.gwt.traction.client.event.ProteusEvent;
import com.bralatix.gwt.traction.client.event.ProteusEventHandler;

public class Proteus {

	public static enum StandardEventType
		implements EventType
	{
			/**
			 * Event names are hyphenated; JavaScript handlers are found as "on" plus the
			 * camel-cased name, e.g. "form-load" becomes "onFormLoad".
			 */
			READY("ready")
		, LOADING("loading")
		, LOADING_SLOW("loading-slow")
		, LOAD("load")
		, AUTO_REFRESH_LOADING("auto-refresh-loading")
		, AUTO_REFRESH_LOAD("auto-refresh-load")
		, FORM_LOAD("form-load")
		, FORM_FIELD_VALUE_CHANGE("form-field-value-change")
		, FORM_RESET("form-reset")
		, FORM_BEFORE_SAVE("form-before-save")
		, FORM_SAVE("form-save")
		, FORM_CLOSE("form-close")
		, COMMENT_BEFORE_SAVE("comment-before-save")
		, COMMENT_SAVE("comment-save")
		, COMMENT_INSERT("comment-insert")
		, COMMENT_UPDATE("comment-update")
		, ENTRY_UPDATE("entry-update")
		, ENTRY_MODERATION("entry-moderation")
		, DRAFT_UPDATE("draft-update")
		, DRAFT_DELETE("draft-delete")
		, FACET_DIALOG_SHOW("facet-dialog-show")
		, FACET_DIALOG_HIDE("facet-dialog-hide")
		, FACET_RENDER("facet-render")
		, SUBSCRIPTION_DELETE("subscription-delete")
		, SERVER_MESSAGE("server-message")
		, DOM_CHANGE("dom-change")
		, FILTER_TOGGLE_CHANGE("filter-toggle-change")
		, IMAGE_DIALOG_LOAD("image-dialog-load")
		, EVENT_DIALOG_LOAD("event-dialog-load")
		, FEED_ITEM_EXPAND("feed-item-expand")
		, FEED_ITEM_COLLAPSE("feed-item-collapse")
		, WEBSOCKET_STATUS_CHANGE("websocket-status-change")
		;

		public final String eventName;

		private StandardEventType(String eventName) {
			this.eventName = eventName;
		}

		@Override
		public final String getEventName() {
			return eventName;
		}
	}

	public interface EventType {
		String getEventName();
	}

	public static abstract class AsyncEventResultHandler {
		public abstract void onConfirmed();
		public abstract void onVetoed();
		/**
		 * Binds this so the JavaScript callback calls onConfirmed on this handler instance.
		 */
		public final native JavaScriptObject getConfirmCallback() /*-{
			return {success: this.@com.bralatix.gwt.traction.client.Proteus.AsyncEventResultHandler::onConfirmed().bind(this)};
		}-*/;
		public final native JavaScriptObject getVetoCallback() /*-{
			return {veto: this.@com.bralatix.gwt.traction.client.Proteus.AsyncEventResultHandler::onVetoed().bind(this)};
		}-*/;

	}

	private static final void confirm(AsyncEventResultHandler handler) {
		handler.onConfirmed();
	}

	private static final void veto(AsyncEventResultHandler handler) {
		handler.onVetoed();
	}

	public static final boolean fireEvent(EventType type) {
		return fireEvent(type.getEventName(), (JavaScriptObject) null);
	}

	public static final boolean fireEvent(EventType type, Options options) {
		return fireEvent(type.getEventName(), options == null ? null : options.getJavaScriptObject());
	}

	public static final boolean fireEvent(EventType type, JSONObject state) {
		return fireEvent(type.getEventName(), state == null ? null : state.getJavaScriptObject());
	}

	/**
	 * @param type
	 * @param state
	 * @return true if the event was vetoed and false otherwise.
	 */
	public static final boolean fireEvent(StandardEventType type, JavaScriptObject state) {
		// Returns true when vetoed, the opposite sense of a "should proceed" flag.
		return fireEvent(type.eventName, state);
	}

	/**
	 * Fires an event of the specified type, passing the supplied state for
	 * handlers to see if they need.
	 *
	 * @param eventName
	 * @param state Any {@link JavaScriptObject} to be included in plugin
	 *        handler's handleEvent method as state.
	 * @return true if the event was vetoed and false otherwise.
	 */
	public static native boolean fireEvent(String eventName, JavaScriptObject state)
	/*-{
		var e = $wnd.Proteus.fireEvent(eventName, state);
		return e.isDefaultVetoed();
	}-*/;

	public static final void fireEventAsync(
		StandardEventType type
		,JavaScriptObject state
		,AsyncEventResultHandler handler)
	{
		fireEventAsync(type.eventName, state, handler.getConfirmCallback(), handler.getVetoCallback());
	}

	/**
	 * Fires an event, invoking the confirm callback unless the event was
	 * vetoed, in which case the veto callback is invoked.
	 *
	 * @param eventName
	 * @param state
	 * @param confirmCallback
	 * @param vetoCallback
	 */
	public static native void fireEventAsync(
		String eventName
		,JavaScriptObject state
		,JavaScriptObject confirmCallback
		,JavaScriptObject vetoCallback
		)
	/*-{
		$wnd.Proteus.fireEventAsync(eventName, state, confirmCallback, vetoCallback);
	}-*/;

	public static final HandlerRegistration addHandler(String name, ProteusEventHandler handler) {
		return Global.events.addHandler(ProteusEvent.getType(name), handler);
	}

	// Called from the JavaScript side to dispatch an event on the GWT event bus.
	private static boolean handleEvent(String name, JavaScriptObject state)
	{
		// Every fired event reaches the GWT bus before any JavaScript handler can veto it, so bus
		// handlers cannot see or cause a veto.
		Global.events.fireEvent(new ProteusEvent(
			name
			,new Options(state)
			)
		);
		return true;
	}

	/**
	 * Reuses an existing window.Proteus object and only adds functions to it.
	 */
	public static native void setupJavascript()
	/*-{

		var Proteus = $wnd.Proteus;
		if (!Proteus) {
			Proteus = {};
			$wnd.Proteus = Proteus;
		}
		var getOnEventName = function(eventName) {
			return "on"+(("filter-toggle-change" === eventName) ? "filtertogglechange" : eventName.replace(/-(\w)/g, function(all, letter) { return letter.toUpperCase(); }));
		};
		Proteus.fireEvent = function(eventName, state) {
			var onEventName = getOnEventName(eventName);
			var obj = {
				eventName: eventName,
				state: state,
				defaultVetoed: false,
				isDefaultVetoed: function() { return this.defaultVetoed; },
				preventDefault: function() { this.defaultVetoed = true; },
				isNative: function() { return true; }
			};
			@com.bralatix.gwt.traction.client.Proteus::handleEvent(*)(eventName, obj.state);
			if (typeof state == "object") {
				var states = [ state, obj ];
				for (var i = 0; i < states.length; ++i) {
					var e = states[i];
					if (e && typeof e[onEventName] == "function") {
						try {
							if (false === e[onEventName](e)) {
								obj.defaultVetoed = true;
								break;
							}
						}
						catch (e) {
							console.error("Handler for event:", eventName, " threw exception: ", e);
						}
					}
				}
			}
			return obj;
		};
		Proteus.fireEventAsync = function(eventName, state, confirmCallback, vetoCallback) {
			var e = Proteus.fireEvent(eventName, state);
			if (!e.isDefaultVetoed() && typeof confirmCallback === "object" && typeof confirmCallback.success === "function") {
				confirmCallback.success(e);
			}
			else if (e.isDefaultVetoed() && typeof vetoCallback === "object" && typeof vetoCallback.veto === "function") {
				vetoCallback.veto(e);
			}
			return e;
		};
		Proteus.addHandler = function(name, cb, obj) {
			 var h = @com.bralatix.gwt.traction.client.Global::addHandler(*)(name, function(event) {
				var eventName = event.getType().getEventName();
				var state = new Object();
				state.eventName = eventName;
				state.state = event.getOptions().getJavaScriptObject();
				var onEventName = getOnEventName(eventName);
				var obj = {
					eventName: eventName,
					state: state,
					defaultVetoed: false,
					isDefaultVetoed: function() { return this.defaultVetoed; },
					preventDefault: function() { this.defaultVetoed = true; },
					isNative: function() { return false; }
				};
				cb(Proteus.toProteusEvent(eventName, state), obj);
			});
			return function() { h.@com.google.gwt.event.shared.HandlerRegistration::removeHandler()(); };
		};

		Proteus.toProteusEvent = function(eventName, state) {
			var d = new Object();
			d.eventName = eventName;
			d.state = state;
			return d;
		};
		Proteus.removeHandler = function(handler) {
			return handler();
		};
	}-*/;

}
