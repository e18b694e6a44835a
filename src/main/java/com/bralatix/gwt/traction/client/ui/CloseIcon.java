/*
 * Builds a clickable close icon as an empty anchor with class "x", wrapped in an "x-icon" panel
 * inside an outer container that carries "close-icon". Click handlers are registered on the anchor
 * alone.
 */
package com.bralatix.gwt.traction.client.ui;

import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.HasClickHandlers;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;

public class CloseIcon extends Composite implements HasClickHandlers {

  private Anchor close;

  public CloseIcon() {

    // Get the outer container
    FlowPanel container = new FlowPanel();

    FlowPanel flow = new FlowPanel();
    flow.addStyleName("x-icon");

    close = new Anchor("", true);
    close.addStyleName("x");
    flow.add(close);

    container.add(flow);

    initWidget(container);
    addStyleName("close-icon");
  }

  /**
   * Delegates to the inner anchor, so only clicks on that anchor reach the handler, not clicks on
   * the padding of the outer panels.
   */
  public HandlerRegistration addClickHandler(ClickHandler handler) {
    return close.addClickHandler(handler);
  }
}
