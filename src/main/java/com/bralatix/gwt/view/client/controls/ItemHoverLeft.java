/*
 * Empty flow panel styled "ihover left", serving as the left-edge container of an item hover.
 */
package com.bralatix.gwt.view.client.controls;

import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;

public class ItemHoverLeft extends Composite {
  
  public ItemHoverLeft() {
    FlowPanel container = new FlowPanel();
    initWidget(container);
    addStyleName("ihover left");
  }

}
