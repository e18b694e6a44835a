/*
 * Builds a search form on a 2x2 grid, with a translated description in the top-left cell, the text
 * box beneath it and the search button to its right. Pressing Enter in the box and clicking the
 * button go to two separate abstract hooks, so subclasses decide whether both run the same search.
 */
package com.bralatix.gwt.view.client.controls;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.KeyDownEvent;
import com.google.gwt.event.dom.client.KeyDownHandler;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.TextBox;
import com.bralatix.gwt.traction.client.i18n;

public abstract class AbstractBasicSearchBox extends FormComposite {

	public TextBox search;
	public Button searchButton;
	
	public AbstractBasicSearchBox() {
		FlowPanel container = new FlowPanel();
		Grid grid = new Grid(2,2);
		FlowPanel description = new FlowPanel();
		description.getElement().setInnerHTML(""+i18n.core.gwtctrl_basicsearch_decription());
		grid.setWidget(0,0,description);
		// Styles the whole first row, not only the description cell.
		grid.getRowFormatter().addStyleName(0,"msg");
		
		FlowPanel searchPanel = new FlowPanel();
		search = new TextBox();
		search.addKeyDownHandler(new KeyDownHandler() {
			@Override
			public void onKeyDown(KeyDownEvent event) {
				// Enter key
				if(event.getNativeKeyCode() == 13) {
					// Stops the browser's default Enter handling, such as submitting an enclosing
					// form, before the subclass hook runs.
					event.preventDefault();
					searchEnter(event);
				}
			}
		});
		searchPanel.add(search);
		grid.setWidget(1,0,searchPanel);
		
		searchButton = new Button(""+i18n.core.Search(),new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				searchButtonClick(event);
			}
		});
		searchButton.addStyleName("button");
		grid.setWidget(1,1,searchButton);
		
		container.add(grid);
		initWidget(container);
		addStyleName("basicsearch");
	}
	
	protected abstract void searchButtonClick(ClickEvent event);
	
	protected abstract void searchEnter(KeyDownEvent event);
	
}
