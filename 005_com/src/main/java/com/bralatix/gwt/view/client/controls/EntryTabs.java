/*
 * Wraps a public UnorderedList with the classes tabs and clear in a FlowPanel whose element gets
 * the id page-tabs; callers add tabs through the tabs field.
 */
package com.bralatix.gwt.view.client.controls;

import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.bralatix.gwt.traction.client.ui.UnorderedList;

public class EntryTabs extends Composite
{

  public UnorderedList tabs;

  public EntryTabs()
  {
    super();
    FlowPanel container = new FlowPanel();
    tabs = new UnorderedList();
    tabs.addStyleName("tabs clear");
    container.add(tabs);
    initWidget(container);
    this.getElement().setId("page-tabs");
  }

}
