/*
 * Empty flow panel styled "ihover top", serving as the top-edge container of an item hover.
 */
package com.bralatix.gwt.view.client.controls;

import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;

public class ItemHoverTop extends Composite {
  
  public ItemHoverTop() {
    FlowPanel container = new FlowPanel();
    initWidget(container);
    addStyleName("ihover top");
 }

}
