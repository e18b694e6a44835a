/*
 * Turns a view's properties into an action encoding when it is rendered, parses that encoding into
 * an action region, and passes the region to the shared action manager on each click. renderCustom
 * must run before onClick, because the region field is set only there.
 */
package com.bralatix.gwt.view.client.controls;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.user.client.ui.Panel;
import com.bralatix.gwt.regions.client.ActionRegion;
import com.bralatix.gwt.regions.client.RegionData;
import com.bralatix.gwt.traction.client.ViewState;
import com.bralatix.gwt.view.client.ViewEngine;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.gwt.view.client.rpc.ViewRequest;

import java.util.Map;

/**
 * Menu item that turns the view's properties into an {@link ActionRegion} and invokes that action
 * through the action manager when clicked.
 */
public final class ActionMenu extends AbstractActionMenu {
	
	/**
	 * The actionKey value comes first, right after "a#" (empty if the property is absent), then
	 * each other property is appended as &key=value with both sides encoded, in the map's
	 * iteration order.
	 */
	private static final String getEncoding(ViewData data) {
		StringBuilder encoding = new StringBuilder("a#");
		encoding.append(data.getProperty("actionKey", ""));
		for (Map.Entry<String, String> e : data.getProperties().entrySet()) {
			String key = e.getKey();
			if ("actionKey".equals(key)) {
				// taken already
				continue;
			}
			encoding.append('&')
			  .append(ViewState.encode(key))
			  .append('=')
			  .append(ViewState.encode(e.getValue()));
		}
		return encoding.toString();
	}
	
	private ActionRegion region;
	
	@Override
	protected void renderCustom(ViewRequest request, ViewData view, Panel container) {
		// Each render builds a new region that replaces the previous one, so a click invokes the
		// action for the most recently rendered view data.
		region = new ActionRegion(RegionData.parse(getEncoding(view)));
	}
	
	public void onClick(ClickEvent event) {
		ViewEngine.components.getActionManager().invokeAction(region);
	}
}
