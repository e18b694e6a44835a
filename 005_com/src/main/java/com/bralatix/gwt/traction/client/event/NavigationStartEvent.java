/*
 * Event carrying the ViewState given when a navigation starts; it follows the same shared-TYPE
 * pattern as NavigationCompleteEvent, and dispatch calls onNavigationStart.
 */
package com.bralatix.gwt.traction.client.event;

import com.google.gwt.event.shared.GwtEvent;
import com.bralatix.gwt.traction.client.ViewState;

public class NavigationStartEvent extends GwtEvent<NavigationStartHandler> {

  private ViewState state;

  public NavigationStartEvent(ViewState state) {
    this.state = state;
  }

  public ViewState getViewState() {
    return state;
  }

  private static Type<NavigationStartHandler> TYPE = new Type<NavigationStartHandler>();

  public static final Type<NavigationStartHandler> getType() {
    return TYPE;
  }

  /**
   * Final, so subclasses keep the single shared Type.
   */
  @Override
  public final Type<NavigationStartHandler> getAssociatedType() {
    return TYPE;
  }

  @Override
  protected void dispatch(NavigationStartHandler handler) {
    handler.onNavigationStart(this);
  }


}
