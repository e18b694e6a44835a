/*
 * Empty flow panel styled "ihover right", serving as the right-edge container of an item hover.
 */
package com.bralatix.gwt.view.client.controls;

import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;

public class ItemHoverRight extends Composite {
  
  public ItemHoverRight() {
    final FlowPanel container = new FlowPanel();
    initWidget(container);
    addStyleName("ihover right");
  }

}
