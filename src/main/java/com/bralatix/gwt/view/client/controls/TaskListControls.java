/*
 * Fills a task-list side box with a show-completed toggle, optional HTML, a change-tags link and a
 * reset-list link. ParameterToggle sets up the toggle from properties in which the view's first
 * "ShowCompleted" child overrides fixed defaults. The reset link follows the list named by
 * "list-context". listOrdered tracks whether that list has a custom order, and it is set from the
 * view, from matching ListEvents and after a confirmed reset. Each change restyles the link, which
 * is marked disabled while the list is unordered.
 */
package com.bralatix.gwt.view.client.controls;

import com.google.gwt.event.dom.client.ClickEvent;
import com.bralatix.gwt.dialogs.client.ui.TractionMessageBox;
import com.bralatix.gwt.traction.client.ViewContent;
import com.bralatix.gwt.traction.client.i18n;
import com.bralatix.gwt.traction.client.props.GetProperty;
import com.bralatix.gwt.traction.client.props.NativeTypeConversion;
import com.bralatix.gwt.traction.client.ui.ElementPanel;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.gwt.view.client.rpc.ViewRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;

public class TaskListControls extends AbstractTaskListControls {
	private static final String PARAMETER_NAME = "ts";
	/**
	 * Checked maps to "0" and unchecked to "1" for the "ts" request parameter.
	 */
	private static final String VALUE_CHECKED = "0";
	private static final String VALUE_UNCHECKED = "1";
	
	private static class ShowCompletedControlGetProperty implements GetProperty{
		private final ViewData filterData;

		public ShowCompletedControlGetProperty(ViewData filterData) {
			this.filterData = filterData;
		}
		
		@Override
		public final String getProperty(String name){
			// A value from filterData wins, so a ShowCompleted child that sets "param" replaces
			// "ts"; the defaults below fill only the names it lacks.
			String returnFromFilterData = filterData.getProperty(name);
			if (returnFromFilterData != null){
				return returnFromFilterData;
			}
			// Needed because switching on a null String throws.
			if (name == null) return null;
			switch (name) {
			case "param":
				return PARAMETER_NAME;
			case "value_checked":
				return VALUE_CHECKED;
			case "value_unchecked":
				return VALUE_UNCHECKED;
			case "default_checked":
				return NativeTypeConversion.boolean2string(false);
			case "remove_parameter":
				return ParameterToggle.RemoveParameterMode.UNCHECKED.name().toLowerCase();
			}
			
			return null;
		}
		
		@Override
		public final String[] getPropertyNames(){
			// Keeps the filter's names first and drops repeats, so a name such as "param" that
			// appears in both lists is reported once.
			LinkedHashSet<String> ret = new LinkedHashSet<>();
			Collections.addAll(ret, filterData.getPropertyNames());
			ret.add("param");
			ret.add("value_checked");
			ret.add("value_unchecked");
			ret.add("default_checked");
			ret.add("remove_parameter");
			return ret.toArray(new String[ret.size()]);
		}
	}
	
	/**
	 * Holds only "param"; the other keys come from getProperty's fallbacks.
	 */
	protected static final ViewData getDefaultShowCompletedControlFilterData(){
		ViewData ret = new ViewData();
		ret.putProperty("param", PARAMETER_NAME);
		return ret;
	}
	
	protected static final ViewData getShowCompletedControlFilterData(ViewData view){
		ArrayList<ViewContent> showCompleted = view.getContent("ShowCompleted");
		if(showCompleted == null || showCompleted.isEmpty()){
			return getDefaultShowCompletedControlFilterData();
		}
		// Only the first ShowCompleted child is used.
		return (ViewData)showCompleted.get(0);
	}
	
	private String listContext = null;
	private boolean listOrdered = false;

	public void render(SideBox sideBox, ViewRequest request, ViewData view) {
		
		ParameterToggle.applyToControl(getShowCompletedControlProperties(getShowCompletedControlFilterData(view)), sideBox, request.getState(), completed);
		String htmlString = view.getProperty("html", "");
		// Empty HTML hides the element.
		boolean hasHtml = htmlString.length() > 0;
		html.setVisible(hasHtml);
		html.getElement().setInnerHTML(htmlString);
		
		String changeTagsRegionAttribute = view.getProperty("changeTagsRg", null);
		if (changeTagsRegionAttribute != null){
			changeTags.getElement().setAttribute("rg", changeTagsRegionAttribute);
		} else {
			changeTags.setVisible(false);
		}
		
		// When the view has no list context, listOrdered keeps its prior value and the reset link
		// is hidden.
		listContext = view.getProperty("list-context");
		if (listContext != null) {
			listOrdered = view.getPropertyBoolean("list-ordered", false);
			styleResetList();
		}
		resetList.setVisible(listContext != null);
	}

	@Override
	protected void resetListClick(ClickEvent event) {
		// Clicks on an unordered list do nothing.
		if (listOrdered) {
			TractionMessageBox.create(false)
			.title(i18n.core.reset_list())
			.body(i18n.core.reset_list_confirm())
			.styleName("list-reset-confirm")
			.buttonAndCancel(i18n.core.reset_list(), -1)
			.handler(resetListConfirmationBoxHandler())
			.showModal();
		}
	}
	
	private final TractionMessageBox.Handler resetListConfirmationBoxHandler() {
		return new TractionMessageBox.Handler() {
			@Override
			public boolean onClick(TractionMessageBox msgbox, int buttonIndex) {
				// Only the reset button, index 0, triggers the reset.
				if (buttonIndex == 0) {
					resetListOrder();
				}
				return true;
			}
		};
	}
	
	private final void resetListOrder() {
		ActionManager.invokeResetListAction(listContext);
		// The flag is cleared right after the action call, without waiting for a reply.
		listOrdered = false;
		styleResetList();
	}
	
	public void handleListEvent(ListEvent listEvent) {
		// Events for other lists are ignored.
		if (listEvent.listContext.equals(listContext)) {
			listOrdered = listEvent.ordered;
			styleResetList();
		}
	}
	
	protected GetProperty getShowCompletedControlProperties(final ViewData filterData){
		return new ShowCompletedControlGetProperty(filterData);
	}

	private void styleResetList() {
		ElementPanel.toggleStyleName(resetList, "list-reset-disabled", !listOrdered);
	}
}
