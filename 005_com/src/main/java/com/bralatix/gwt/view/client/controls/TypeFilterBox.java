/*
 * Shows a side box with one checkbox per entry type. The "primary" types are always visible, and
 * the "secondary" types sit behind a "more" toggle. Each checkbox is recorded in typeCheckBoxes
 * when created. On Apply, the values of all checked boxes, visible or not, are joined into the
 * "tf" parameter and the view navigates to a copy of the current state.
 */
package com.bralatix.gwt.view.client.controls;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.bralatix.gwt.traction.client.ViewContent;
import com.bralatix.gwt.traction.client.ViewState;
import com.bralatix.gwt.traction.client.i18n;
import com.bralatix.gwt.view.client.ViewEngine;
import com.bralatix.gwt.view.client.rpc.ViewData;

import java.util.ArrayList;

public class TypeFilterBox extends SideBox{

	/**
	 * Being a field, the open or closed state of the "more" section survives re-renders.
	 */
	private boolean showMore;
	private final ArrayList<CheckBox> typeCheckBoxes = new ArrayList<CheckBox>();

	public TypeFilterBox() {
		DOM.setElementProperty(this.getElement(), "id", "sect-typefilter");
		this.content.setStyleName("content clear");
	}
	
	public void render(ViewData view) {
		// Clearing this first stops checkboxes from an earlier render from adding to the filter.
		typeCheckBoxes.clear();
		this.title.getElement().setInnerHTML(view.getProperty("title",i18n.core.sidebox_typefilter_title()));
		this.content.clear();
		FlowPanel filterPanel = new FlowPanel();
		
		final ArrayList<ViewContent> primaryTypes = view.getContent("primary");
		// Without "primary" content, only a message is shown, with no checkboxes and no Apply
		// button.
		if(primaryTypes == null){
			GWT.log("Required view content 'primary' missing for TypeFilterBox!");
			filterPanel.add(new HTML(i18n.core.gwtctrl_typefilter_no_filters_message()));
			content.add(filterPanel);
			return;
		}
		for (ViewContent viewContent : primaryTypes) {
			filterPanel.add(filterCheckBox((ViewData)viewContent));
		}
		
		final ArrayList<ViewContent> secondaryTypes = view.getContent("secondary");
		if(secondaryTypes != null && !secondaryTypes.isEmpty()){
			Anchor moreButton = new Anchor(i18n.core.more(), true);
			
			final FlowPanel moreSubPanel = new FlowPanel();
			
			moreButton.addClickHandler(new ClickHandler() {
				public void onClick(ClickEvent event) {
					showMore = !showMore;
					moreSubPanel.setVisible(showMore);
				}
			});
			moreButton.addStyleName("more");
			filterPanel.add(moreButton);
			
			moreSubPanel.setVisible(showMore);
			moreSubPanel.addStyleName("m");
			for (ViewContent viewContent : secondaryTypes) {
				moreSubPanel.add(filterCheckBox((ViewData)viewContent));
			}
			filterPanel.add(moreSubPanel);
		}
		
		Anchor applyButton = new Anchor(i18n.core.Apply(), true);
		applyButton.addStyleName("button");
		applyButton.addClickHandler(new ClickHandler() {
			public void onClick(ClickEvent event) {
				navigateWithNewFilter();
			}
		});
		FlowPanel applyButtonPanel = new FlowPanel();
		applyButtonPanel.addStyleName("fa");
		applyButtonPanel.add(applyButton);
		filterPanel.add(applyButtonPanel);
		
		content.add(filterPanel);
	}

	private final CheckBox filterCheckBox(ViewData type) {
		CheckBox ck = new CheckBox(type.getProperty("display"));
		ck.setFormValue(type.getProperty("value"));
		ck.setStyleName("c");
		// The box starts checked only if the type's "active" property is true. The "value"
		// property is what goes into the filter.
		ck.setValue(type.getPropertyBoolean("active", false));
		typeCheckBoxes.add(ck);
		return ck;
	}

	private final void navigateWithNewFilter() {
		// The current state is copied, so ViewEngine.state is not changed before navigate runs.
		ViewState newState = ViewEngine.state.copy();
		newState.setParameter("tf", getTypeFilterParameterValue());
		ViewEngine.navigate(newState);
	}
	
	private final String getTypeFilterParameterValue(){
		StringBuilder newFilterParam = new StringBuilder();
		boolean none = true;
		// Builds a comma-separated list of checked values. For example, boxes "a" and "c" checked
		// give "a,c", and none checked gives an empty string.
		for (CheckBox ck : typeCheckBoxes) {
			if(ck.getValue()){
				if(none) none = false;
				else newFilterParam.append(',');
				newFilterParam.append(ck.getFormValue());
			}
		}
		if(none){
			// no checkboxes were checked, use an empty parameter
			return "";
		}
		return newFilterParam.toString();
	}
	
}
