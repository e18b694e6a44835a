/*
 * Empty flow panel styled "ihover bottom", giving the bottom edge of an item hover its own styled
 * container.
 */
package com.bralatix.gwt.view.client.controls;

import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;

public class ItemHoverBottom extends Composite {
  
  public ItemHoverBottom() {
    final FlowPanel container = new FlowPanel();
    initWidget(container);
    addStyleName("ihover bottom");
  }

}
