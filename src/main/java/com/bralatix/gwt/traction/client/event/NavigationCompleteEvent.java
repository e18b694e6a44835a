/*
 * Carries a ViewState to the NavigationCompleteHandlers registered under the static TYPE. When the
 * event is fired, the event bus calls dispatch, which passes this event to onNavigationComplete.
 */
package com.bralatix.gwt.traction.client.event;

import com.google.gwt.event.shared.GwtEvent;
import com.bralatix.gwt.traction.client.ViewState;

public class NavigationCompleteEvent extends GwtEvent<NavigationCompleteHandler> {
    /**
     * One Type instance is shared by the whole class, so the key used to register handlers through
     * getType() matches the key returned by getAssociatedType() when firing.
     */
    private static final Type<NavigationCompleteHandler> TYPE = new Type<NavigationCompleteHandler>();
    public static final Type<NavigationCompleteHandler> getType() { return TYPE; }


    /*
     * Instance vars
     */
    private final ViewState state;


    /*
     * Constructor
     */
    public NavigationCompleteEvent(ViewState state){
        this.state = state;
    }

    public ViewState getViewState() { return this.state; }

    /*
     * @override
     */
    @Override public final Type<NavigationCompleteHandler> getAssociatedType() { return TYPE; }

    @Override protected void dispatch(NavigationCompleteHandler handler) {
        handler.onNavigationComplete(this);
    }
}
