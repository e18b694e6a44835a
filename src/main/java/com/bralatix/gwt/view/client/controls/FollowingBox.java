/*
 * Side box listing followed items that reloads through the view engine on any follow event, using
 * the refresh address from its view data.
 */
package com.bralatix.gwt.view.client.controls;

import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.DOM;
import com.bralatix.gwt.traction.client.Global;
import com.bralatix.gwt.traction.client.i18n;
import com.bralatix.gwt.view.client.ViewEngine;
import com.bralatix.gwt.view.client.event.FollowEvent;
import com.bralatix.gwt.view.client.event.FollowHandler;
import com.bralatix.gwt.view.client.rpc.ViewData;

public class FollowingBox extends SideBoxWithMore implements FollowHandler {

	private HandlerRegistration reg;
	private String refresh;
	
	public FollowingBox() {
		
		DOM.setElementProperty(getElement(), "id", "sect-following");
	}
	
	public void render(ViewData view) {
		
		super.render(view, i18n.core.following_box_default_title());
		// Stays null when the view gives no refresh property, in which case follow events change
		// nothing.
		refresh = view.getProperty("refresh", null);
	}

	@Override
	public void onFollow(FollowEvent event) {

		refresh();
	}
	
	public void refresh() {

		if (refresh != null) {
			
			ViewEngine.get(refresh, null);
		}
	}

	@Override
	public void onLoad() {
		
		super.onLoad();
		// The follow handler lives only while the box is attached. It is removed and cleared on
		// unload, so the next load registers a single fresh one.
		reg = Global.events.addHandler(FollowEvent.getType(), this);
	}

	@Override
	public void onUnload() {

		if (reg != null) {
			
			reg.removeHandler();
			reg = null;
		}
		super.onUnload();
	}
}
