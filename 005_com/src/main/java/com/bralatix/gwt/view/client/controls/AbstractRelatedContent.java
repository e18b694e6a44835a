/*
 * Builds a related-content section: a localized heading and description, followed by an empty tabs
 * list and an empty panels container for a subclass to fill. It has no click handling. After
 * initWidget, the outer element gets the id related.
 */
package com.bralatix.gwt.view.client.controls;

import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.InlineHTML;
import com.bralatix.gwt.traction.client.i18n;
import com.bralatix.gwt.traction.client.ui.ElementPanel;
import com.bralatix.gwt.traction.client.ui.UnorderedList;

public abstract class AbstractRelatedContent
  extends Composite
{
  public UnorderedList tabs;
  public FlowPanel panels;
  
  public AbstractRelatedContent()
  {
    FlowPanel container = new FlowPanel();
    //h2
    ElementPanel h2 = new ElementPanel("H2");
    InlineHTML h2inline = new InlineHTML("" + i18n.core.gwtctrl_related_content_heading());
    h2.add(h2inline);
    container.add(h2);

    //p.desc
    ElementPanel desc = new ElementPanel("P");
    desc.addStyleName("desc");
    InlineHTML descregion = new InlineHTML("" + i18n.core.gwtctrl_related_content_description());
    desc.add(descregion);
    container.add(desc);

    //ul.tabs
    this.tabs = new UnorderedList();
    // The clear class is set on the same list as tabs.
    this.tabs.addStyleName("tabs clear");
    container.add(this.tabs);

    //div
    this.panels = new FlowPanel();
    container.add(this.panels);

    // getElement is used only after this call, once the Composite has taken the container's
    // element.
    initWidget(container);
    //attribute
    getElement().setId("related");
  }
}
