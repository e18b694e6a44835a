/*
 * Carries the ViewState of a navigation that is starting to the NavigationStartHandlers registered
 * under the static TYPE. When the event is fired, dispatch passes it to onNavigationStart.
 */
package com.bralatix.gwt.traction.client.event;

import com.google.gwt.event.shared.GwtEvent;
import com.bralatix.gwt.traction.client.ViewState;

public class NavigationStartEvent extends GwtEvent<NavigationStartHandler> {
    private static final Type<NavigationStartHandler> TYPE = new Type<NavigationStartHandler>();
    public static final Type<NavigationStartHandler> getType() { return TYPE; }


    /*
     * Instance vars
     */
    private final ViewState state;


    /*
     * Constructor
     */
    public NavigationStartEvent(ViewState state){
        this.state = state;
    }

    public ViewState getViewState() { return this.state; }

    /*
     * @override
     */
    @Override public final Type<NavigationStartHandler> getAssociatedType() { return TYPE; }

    /**
     * Called by the event bus once for each handler registered under TYPE, so handlers can read
     * getViewState() here.
     */
    @Override protected void dispatch(NavigationStartHandler handler) {
        handler.onNavigationStart(this);
    }
}
