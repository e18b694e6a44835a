/*
 * Builds the standard DOM for AbstractSectNav. A "sect-nav" div holds the primary tab list, which
 * at first contains only the refresh item. A secondary bar follows, with an HTML tools area and
 * the secondary tab list. Subclasses supply refreshClick, and AbstractSectNav offers
 * defaultRefreshClick for the disable-and-refresh behaviour.
 */
package com.bralatix.gwt.view.client.controls;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.bralatix.gwt.regions.client.RegionAwarePanel;
import com.bralatix.gwt.traction.client.i18n;
import com.bralatix.gwt.traction.client.ui.ElementPanel;
import com.bralatix.gwt.traction.client.ui.UnorderedList;

abstract public class AbstractNormalSectNav extends AbstractSectNav  {
	
	protected abstract void refreshClick(ClickEvent event);
	
	public AbstractNormalSectNav() {
		// AbstractSectNav's sync and renderer use primary, refreshItem, refresh, secondary and
		// tools. All of them must be assigned here, before setup or render runs.
		panel = new FlowPanel();   // div
		panel.getElement().setId("sect-nav");
		panel.addStyleName("container");
		
			primary = new UnorderedList();  // ul
			primary.getElement().setId("primary-tabs");
			
				// special item for the refresh -- never "current"
				refreshItem = new ElementPanel("LI");
				refreshItem.addStyleName("tab-refresh");
					refresh = new Anchor("<i></i>" + i18n.core.Refresh(), true);
					refresh.addStyleName("button");
					refresh.addClickHandler(new ClickHandler() {
						@Override
						public void onClick(ClickEvent event) {
							refreshClick(event);
						}
					});
					refreshItem.add(refresh);
				// Added now so refresh shows before any tabs arrive. sync later clears the list
				// and re-inserts refreshItem before the first item styled "notabr", or at the end
				// if there is none.
				primary.add(refreshItem);
				
			panel.add(primary);
			
			final FlowPanel secondaryBar = new FlowPanel();  // div
			secondaryBar.getElement().setId("secondary-bar");
			
				final RegionAwarePanel secondaryBarTools = new RegionAwarePanel();
				secondaryBarTools.addStyleName("secondary-bar-tools");
					// Starts empty; the renderer replaces its HTML with the view's "tools"
					// property, or "" when that property is absent.
					tools = new HTML("");
				secondaryBarTools.add(tools);
				secondaryBar.add(secondaryBarTools);
			
				final FlowPanel main = new FlowPanel();
				main.addStyleName("main");
				secondary = new UnorderedList();  // ul
				secondary.getElement().setId("secondary-tabs");
				main.add(secondary);
				secondaryBar.add(main);
			
			panel.add(secondaryBar);
			
		initWidget(panel);
	}

}
