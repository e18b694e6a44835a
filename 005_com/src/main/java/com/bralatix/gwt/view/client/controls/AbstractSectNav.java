/*
 * Builds the section navigation from two parts. The first is a primary tab list that begins with a
 * refresh tab. The second is a secondary bar holding a tools HTML area and an empty secondary tab
 * list. The refresh button's click goes to the abstract refreshClick, and any other tabs are left
 * for a subclass to add. Unlike the other controls, the root panel is a field created at its
 * declaration, so it already exists when the constructor body sets its id and class.
 */
package com.bralatix.gwt.view.client.controls;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.bralatix.gwt.regions.client.RegionAwarePanel;
import com.bralatix.gwt.traction.client.i18n;
import com.bralatix.gwt.traction.client.ui.ElementPanel;
import com.bralatix.gwt.traction.client.ui.UnorderedList;

public abstract class AbstractSectNav extends Composite
{
  public UnorderedList primary;
  public ElementPanel refreshItem;
  public Anchor refresh;
  public UnorderedList secondary;
  public HTML tools;

  /**
   * Created at declaration, so it is ready before the constructor runs. This panel is the one
   * passed to initWidget.
   */
  public FlowPanel panel = new FlowPanel();

  public AbstractSectNav()
  {
    //#sect-nav.container
    this.panel.getElement().setId("sect-nav");
    this.panel.addStyleName("container");

      this.primary = new UnorderedList();
      this.primary.getElement().setId("primary-tabs");
      this.primary.addStyleName("clear");

      // The refresh tab is the first item in the primary list, so tabs later appended with add
      // come after it.
      this.refreshItem = new ElementPanel("LI");
      this.refreshItem.addStyleName("tab-refresh");
        this.refresh =  new Anchor("<i></i>"+i18n.core.Refresh(), true);
        this.refresh.addStyleName("button");
        this.refresh.addClickHandler(new ClickHandler()
        {
          public void onClick(ClickEvent event)
          { 
            AbstractSectNav.this.refreshClick(event);         
          }
        });
        this.refreshItem.add(this.refresh);
      this.primary.add(this.refreshItem);
    this.panel.add(this.primary);
    //#secondary-bar
    FlowPanel seconday = new FlowPanel();
    seconday.getElement().setId("secondary-bar");
    seconday.addStyleName("clear");

      // The tools area is a RegionAwarePanel holding an empty HTML widget, which a subclass can
      // fill through the tools field.
      RegionAwarePanel secondarytools = new RegionAwarePanel();
      secondarytools.addStyleName("secondary-bar-tools");
      this.tools = new HTML("");
      secondarytools.add(this.tools); 
    seconday.add(secondarytools);
      
      FlowPanel main = new FlowPanel();
      main.addStyleName("main");
        this.secondary = new UnorderedList();
        this.secondary.getElement().setId("secondary-tabs");
        main.add(this.secondary);
      seconday.add(main);
    this.panel.add(seconday);
    // The same panel field built above is wrapped here, so the sect-nav id and container class end
    // up on the Composite's element.
    initWidget(this.panel);
  }

  /**
   * Called only from the refresh anchor in the first primary tab.
   */
  protected abstract void refreshClick(ClickEvent event);
}
