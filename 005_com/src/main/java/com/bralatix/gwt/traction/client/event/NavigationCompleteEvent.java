/*
 * Event carrying the ViewState given when a navigation finishes; handlers registered under the
 * shared static TYPE receive it through dispatch, which calls onNavigationComplete.
 */
package com.bralatix.gwt.traction.client.event;

import com.google.gwt.event.shared.GwtEvent;
import com.bralatix.gwt.traction.client.ViewState;

public class NavigationCompleteEvent extends GwtEvent<NavigationCompleteHandler> {

  private ViewState state;

  public NavigationCompleteEvent(ViewState state) {
    this.state = state;
  }

  public ViewState getViewState() {
    return state;
  }

  /**
   * getType() and getAssociatedType() both return this one object, which is how the bus pairs
   * handlers with fired events.
   */
  private static Type<NavigationCompleteHandler> TYPE = new Type<NavigationCompleteHandler>();

  public static final Type<NavigationCompleteHandler> getType() {
    return TYPE;
  }

  @Override
  public final Type<NavigationCompleteHandler> getAssociatedType() {
    return TYPE;
  }

  @Override
  protected void dispatch(NavigationCompleteHandler handler) {
    handler.onNavigationComplete(this);
  }


}
