/*
 * A section-navigation variant that places the primary tab list between left and right arrow
 * buttons inside "primary-tabs-container". It also wraps the secondary tab list in
 * "secondary-tabs-container". It assigns the same inherited fields as the normal variant, so
 * AbstractSectNav's setup, sync, update and renderer work unchanged. Subclasses implement three
 * click hooks: refresh, left arrow and right arrow.
 */
package com.bralatix.gwt.view.client.controls;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.bralatix.gwt.regions.client.RegionAwarePanel;
import com.bralatix.gwt.traction.client.i18n;
import com.bralatix.gwt.traction.client.ui.ElementPanel;
import com.bralatix.gwt.traction.client.ui.UnorderedList;

abstract public class AbstractSimpleSectNav extends AbstractSectNav  {
	
	protected abstract void refreshClick(ClickEvent event);
	protected abstract void leftArrowClick(ClickEvent event);
	protected abstract void rightArrowClick(ClickEvent event);
	
	/**
	 * These containers and buttons are public, unlike the inherited protected fields, so code
	 * outside subclasses can reach them.
	 */
	public FlowPanel primaryContainer;
	public FlowPanel leftArrowContainer;
	public Button leftArrow;
	public FlowPanel rightArrowContainer;
	public Button rightArrow;
	
	public AbstractSimpleSectNav() {
		panel = new FlowPanel();   // div
		panel.getElement().setId("sect-nav");
		panel.addStyleName("container");
		
		primaryContainer = new FlowPanel();  // div
		primaryContainer.getElement().setId("primary-tabs-container");
		
			leftArrowContainer = new FlowPanel();  // div
			leftArrowContainer.addStyleName("left-arrow");
			
				// Button's String argument is HTML, so the icon element is built inside the button
				// and the arrow has no text label.
				leftArrow = new Button("<i class='fa-solid fa-chevron-left'></i>", new ClickHandler() {
					@Override
					public void onClick(ClickEvent event) {
						leftArrowClick(event);
					}
				});
				leftArrow.addStyleName("btn-left-arrow");
				
			leftArrowContainer.add(leftArrow);
			
			primaryContainer.add(leftArrowContainer);
		
			// sync clears this list and re-adds items and refreshItem. The arrow containers are
			// its siblings in primaryContainer, so sync leaves them untouched.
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
					
				// Refresh is the only entry until setup runs. sync then re-inserts it before the
				// first "notabr" item, or at the end.
				primary.add(refreshItem);
				
			primaryContainer.add(primary);
			
			rightArrowContainer = new FlowPanel();  // div
			rightArrowContainer.addStyleName("right-arrow");
				
				// Built the same way as the left arrow, but forwards to rightArrowClick.
				rightArrow = new Button("<i class='fa-solid fa-chevron-right'></i>", new ClickHandler() {
					@Override
					public void onClick(ClickEvent event) {
						rightArrowClick(event);
					}
				});
				rightArrow.addStyleName("btn-right-arrow");
				
			rightArrowContainer.add(rightArrow);
			
			primaryContainer.add(rightArrowContainer);
			
		panel.add(primaryContainer);
			
			final FlowPanel secondaryBar = new FlowPanel();  // div
			secondaryBar.getElement().setId("secondary-bar");
			
				final RegionAwarePanel secondaryBarTools = new RegionAwarePanel();
				secondaryBarTools.addStyleName("secondary-bar-tools");
					// Starts empty; the renderer replaces its HTML with the view's "tools"
					// property.
					tools = new HTML("");
				secondaryBarTools.add(tools);
				secondaryBar.add(secondaryBarTools);
			
				final FlowPanel main = new FlowPanel();
				main.addStyleName("main");
			
					final FlowPanel secondaryTabsContainer = new FlowPanel();  // div
					secondaryTabsContainer.getElement().setId("secondary-tabs-container");
					
						// sync hides only this list; secondaryTabsContainer around it stays
						// visible.
						secondary = new UnorderedList();  // ul
						secondary.getElement().setId("secondary-tabs");
						secondaryTabsContainer.add(secondary);
					
					main.add(secondaryTabsContainer);
					
				secondaryBar.add(main);
			
			panel.add(secondaryBar);
			
		// initWidget wraps panel, so "sect-nav" is the id of this widget's root element.
		initWidget(panel);
	}

}
