package com.tractionsoftware.gwt.user.client;

import com.google.gwt.event.dom.client.DomEvent;
import com.google.gwt.event.dom.client.FocusEvent;
import com.google.gwt.event.dom.client.FocusHandler;
import com.google.gwt.event.dom.client.HasFocusHandlers;
import com.google.gwt.event.shared.GwtEvent;
import com.google.gwt.event.shared.HandlerManager;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.NativeEvent;

/**
 * The browser window as a source of focus events. {@link #get()} makes the single
 * instance and hooks the window's focus and blur events on first use; {@link #hasFocus()} tells
 * whether the window has the focus now.
 */
public final class Viewport implements HasFocusHandlers {

    private static Viewport instance;

    public static final Viewport get() {
        if (instance == null) {
            instance = new Viewport();
            instance.hookWindowEvents();
        }
        return instance;
    }

    /** Whether the browser window has the focus (true until a blur has been seen). */
    public static final boolean hasFocus() {
        return get().focused;
    }

    private final HandlerManager handlers = new HandlerManager(this);
    private boolean focused = true;

    private Viewport() {
    }

    private native void hookWindowEvents() /*-{
        var self = this;
        $wnd.addEventListener('focus', $entry(function(e) {
            self.@com.tractionsoftware.gwt.user.client.Viewport::onWindowFocus(Lcom/google/gwt/dom/client/NativeEvent;)(e);
        }), false);
        $wnd.addEventListener('blur', $entry(function(e) {
            self.@com.tractionsoftware.gwt.user.client.Viewport::onWindowBlur(Lcom/google/gwt/dom/client/NativeEvent;)(e);
        }), false);
    }-*/;

    private void onWindowFocus(NativeEvent e) {
        this.focused = true;
        DomEvent.fireNativeEvent(Document.get().createFocusEvent(), this);
    }

    private void onWindowBlur(NativeEvent e) {
        this.focused = false;
    }

    @Override
    public HandlerRegistration addFocusHandler(FocusHandler handler) {
        return this.handlers.addHandler(FocusEvent.getType(), handler);
    }

    @Override
    public void fireEvent(GwtEvent<?> event) {
        this.handlers.fireEvent(event);
    }
}
