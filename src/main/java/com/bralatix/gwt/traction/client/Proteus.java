package com.bralatix.gwt.traction.client;

import com.google.gwt.core.client.JavaScriptObject;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.json.client.JSONObject;
import com.bralatix.gwt.traction.client.event.ProteusEvent;
import com.bralatix.gwt.traction.client.event.ProteusEventHandler;

/**
 * Provides EventBus functionality between components, and between GWT and
 * non-GWT Javascript in Traction.
 *
 */
public class Proteus {
  
  public interface EventType {
    public String getEventName();
  }
  
  public static enum StandardEventType implements EventType {
    /** A new item has been loaded and rendered on the page. */
    READY("ready"),
    LOADING("loading"),
    LOADING_SLOW("loading-slow"),
    LOAD("load"),
    /** Loading of an item is automatic, such as Entry Select dialog pagination, or grid pagination. */
    AUTO_REFRESH_LOADING("auto-refresh-loading"),
    AUTO_REFRESH_LOAD("auto-refresh-load"),

    /** Triggered when refreshing a single entry that is displayed. */
    LIVE_UPDATE_LOADING("live-update-loading"),
    LIVE_UPDATE_LOAD("live-update-load"),
    
    FORM_LOAD("form-load"),
    FORM_FIELD_VALUE_CHANGE("form-field-value-change"), //Change to any field type has occurred
    FORM_RESET("form-reset"),
    FORM_BEFORE_SAVE("form-before-save"),
    FORM_SAVE("form-save"),
    FORM_CLOSE("form-close"),
    COMMENT_BEFORE_SAVE("comment-before-save"),
    COMMENT_SAVE("comment-save"),
    COMMENT_INSERT("comment-insert"),

    /** triggered both by auto-refresh and live-update, but not entry select events that
     * render an entire item
     */
    COMMENT_UPDATE("comment-update"),
    ENTRY_UPDATE("entry-update"),
    ENTRY_MODERATION("entry-moderation"),
    DRAFT_UPDATE("draft-update"),
    DRAFT_DELETE("draft-delete"),
    FACET_DIALOG_SHOW("facet-dialog-show"),
    FACET_DIALOG_HIDE("facet-dialog-hide"),
    /** Fired once a facet has been rendered in the DOM, such as when wrapped results are added. */
    FACET_RENDER("facet-render"),
    SUBSCRIPTION_DELETE("subscription-delete"),
    /** Fired when a server message is displayed. */
    SERVER_MESSAGE("server-message"),
    /** Fired when the DOM is changed in the main content (not header/footers). */
    DOM_CHANGE("dom-change"),
    /** Fired when an on-off toggle has been changed, such as Flagged item, Following series. */
    FILTER_TOGGLE_CHANGE("filter-toggle-change"),
    /** Fired when an image loads in an image dialog slideshow. */
    IMAGE_DIALOG_LOAD("image-dialog-load"),
    /** Fired when an event dialog opens. */
    EVENT_DIALOG_LOAD("event-dialog-load"),
    /** Fired when an event dialog closes. */
    EVENT_DIALOG_CLOSE("event-dialog-close"),
    /** Fired when a feed item is expanded from truncated to the full preview. */
    FEED_ITEM_EXPAND("feed-item-expand"),
    /** Fired when an expanded feed item is collapsed. */
    FEED_ITEM_COLLAPSE("feed-item-collapse"),
    WEBSOCKET_STATUS_CHANGE("websocket-status-change"),
    /** Wrapper of standard JS DOM events, such as scroll. Unlike an actual DOM event,
     * has a Region. */
    REGION_EVENT("region-event");

    public final String eventName;

    private StandardEventType(String eventName) {
      this.eventName = eventName;
    }

    public final String getEventName() {
      return eventName;
    }
  }
  
  /**
   * Receives the outcome of an event fired with fireEventAsync: the event's default
   * action either proceeds (confirmed) or is canceled (vetoed) at a later point.
   */
  public static abstract class AsyncEventResultHandler {
    /** Callback that the event can proceed. */
    public abstract void onConfirmed();

    /** Callback that the event should be canceled. */
    public abstract void onVetoed();


    /**
     * The returned function keeps a reference to this handler and calls onConfirmed when
     * JavaScript invokes it.
     */
    public final native JavaScriptObject getConfirmCallback() /*-{
      var asyncEventResultHandler = this;
      return function() {
        @com.bralatix.gwt.traction.client.Proteus::confirm(Lcom/bralatix/gwt/traction/client/Proteus$AsyncEventResultHandler;)(asyncEventResultHandler);
      }
    }-*/;

    public final native JavaScriptObject getVetoCallback() /*-{
      var asyncEventResultHandler = this;
      return function() {
        @com.bralatix.gwt.traction.client.Proteus::veto(Lcom/bralatix/gwt/traction/client/Proteus$AsyncEventResultHandler;)(asyncEventResultHandler);
      }
    }-*/;
  }

  /**
   * Confirms the event is not vetoed. Called by the JavaScriptObject confirmation callback.
   */
  private static final void confirm(AsyncEventResultHandler handler) {
    handler.onConfirmed();
  }

  /**
   * Vetoes the event. Called by the JavaScriptObject veto callback.
   */
  private static final void veto(AsyncEventResultHandler handler) {
    handler.onVetoed();
  }

  public static final boolean fireEvent(EventType type) {
    return fireEvent(type.getEventName(), (JavaScriptObject) null);
  }

  public static final boolean fireEvent(EventType type, Options state) {
    return fireEvent(type.getEventName(), state==null ? null : state.getJavaScriptObject());
  }

  public static final boolean fireEvent(EventType type, JSONObject state) {
    return fireEvent(type.getEventName(), state==null ? null : state.getJavaScriptObject());
  }

  public static final boolean fireEvent(StandardEventType type, JavaScriptObject state) {
    return fireEvent(type.eventName, state);
  }

  public native static boolean fireEvent(String eventName, JavaScriptObject state) /*-{
      $wnd.Traction.dispatchEvent(eventName, state);
      return true;
  }-*/;

  /**
   * The outcome arrives later through the handler: the page calls either the confirm or the veto
   * callback.
   */
  public static final void fireEventAsync(StandardEventType type, JavaScriptObject state,
          AsyncEventResultHandler handler) {
    fireEventAsync(type.eventName, state, handler.getConfirmCallback(), handler.getVetoCallback());
  }

  public native static void fireEventAsync(String eventName, JavaScriptObject state,
          JavaScriptObject confirmCallback, JavaScriptObject vetoCallback) /*-{
      $wnd.Traction.dispatchAsyncEvent(eventName, state, confirmCallback, vetoCallback);
  }-*/;

  /**
   * Exposes fireEvent and fireEventAsync to non-GWT script. A failure is reported through
   * Traction.error rather than thrown, and the stack trace is included only when one can be built.
   */
  public native static void setupJavascript() /*-{
       try {
          var p = {
              fireEvent        : @com.bralatix.gwt.traction.client.Proteus::fireEvent(Ljava/lang/String;Lcom/google/gwt/core/client/JavaScriptObject;),
              fireEventAsync   : @com.bralatix.gwt.traction.client.Proteus::fireEventAsync(Ljava/lang/String;Lcom/google/gwt/core/client/JavaScriptObject;Lcom/google/gwt/core/client/JavaScriptObject;Lcom/google/gwt/core/client/JavaScriptObject;)
          }

          $wnd.TractionGWT.ProteusCalls(p);
      } catch (ex) {
          var stackTrace = "";
          try {
              stackTrace = new StackTrace(ex).getStackTrace();
          } catch (ex2) {
          }
          $wnd.Traction.error("Proteus JS failure\n\n"+ex+"\n\n"+stackTrace);
      }
  }-*/;

  public final static HandlerRegistration addHandler(String name, ProteusEventHandler handler) {
    // Each event name gets its own ProteusEvent type on the shared Global.events bus.
    return Global.events.addHandler(ProteusEvent.getType(name), handler);
  }

  /**
   * Wraps the raw JavaScript state in Options before firing on the GWT bus. It always returns
   * true.
   */
  private static boolean handleEvent(String name, JavaScriptObject state) {
    Global.events.fireEvent(new ProteusEvent(name, new Options(state)));
    return true;
  }
}
