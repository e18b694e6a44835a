/*
 * Side box whose action button sends "add" or "remove" depending on the last rendered "current"
 * flag. Each action goes through sdl, which evaluates a server template named after the action,
 * passing the engine state and skin name, and renders the result. The click handler is registered
 * in the constructor and again on load, and removed on unload.
 */
package com.bralatix.gwt.view.client.controls;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.bralatix.gwt.traction.client.i18n;
import com.bralatix.gwt.traction.client.rpc.AsyncSuccessCallback;
import com.bralatix.gwt.traction.client.ui.ElementPanel;
import com.bralatix.gwt.view.client.ViewEngine;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.gwt.view.client.rpc.ViewServiceAsync;
import com.bralatix.gwt.view.client.rpc.ViewServiceFactory;

import java.util.HashMap;

public class BookmarksBox extends SideBox {
	
	private HandlerRegistration reg;
	/**
	 * Set only by render, from the "current" property.
	 */
	private boolean isCurrent = false;
	
	public BookmarksBox() {
		setBoxTitle(i18n.core.Bookmarks());
		getElement().setId("sect-bookmarks");
		setContentClearStyle();
		action.setVisible(true);
		addActionClickHandler();
	}
	
	/**
	 * Registers the action button's click handler unless it is already registered.
	 */
	private void addActionClickHandler() {
		// The constructor and onLoad both call this, so without the check a second handler would
		// run sdl twice per click.
		if (reg == null) {
			reg = action.addClickHandler(new ClickHandler() {
				
				public void onClick(ClickEvent event) {
					onActionClick();
				}
			});
		}
	}
	
	protected void onActionClick() {
		sdl((isCurrent) ? "remove" : "add");
	}
	
	@Override
	protected void onLoad() {
		super.onLoad();
		addActionClickHandler();
	}
	
	@Override
	protected void onUnload() {
		if (reg != null) {
			reg.removeHandler();
			// Clearing reg lets the next onLoad register again.
			reg = null;
		}
		super.onUnload();
	}
	
	public void refresh() {
		sdl("refresh");
	}
	
	public void sdl(String function) {
		// The loading state is cleared in both onSuccess and onFailure.
		setLoading(true);
		
		ViewServiceAsync service = ViewServiceFactory.getViewService();
		
		HashMap<String, String> variables = new HashMap<String, String>();
		// The function is appended to the template name, so "refresh" selects the template ending
		// in "bookmarks_#refresh".
		service.evalSdlTemplate("com.bralatix.sdl.gwtrpc.bookmarks_#" + function, variables, ViewEngine.state, ViewEngine.skinName,
				new AsyncSuccessCallback<ViewData>() {
					
					@Override
					public void onSuccess(ViewData result) {
						BookmarksBox.this.render(result);
						BookmarksBox.this.setLoading(false);
					}
					
					@Override
					public void onFailure(Throwable t) {
						BookmarksBox.this.setLoading(false);
						super.onFailure(t);
					}
				});
	}
	
	public void render(ViewData view) {
		ViewData data = view.getChildByName("data");
		// Without a "data" child, the content, title and current flag stay as they were.
		if (data != null) {
			String output = data.getOutput();
			if (output != null) {
				setContent(output);
			}
			String title = data.getProperty("title");
			if (title != null) {
				setBoxTitle(title);
			}
			// An absent property counts as false and removes the "current" style.
			isCurrent = data.getPropertyBoolean("current", false);
			ElementPanel.toggleStyleName(this, "current", isCurrent);
		}
	}

}
