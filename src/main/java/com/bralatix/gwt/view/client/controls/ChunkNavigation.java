/*
 * Loads the next chunk of a view from moreUrl when the more link is clicked or, if scroll loading
 * is on, when the window scrolls near that link. Both triggers go through exec. The loading flag
 * is set before the request and cleared in the callback, so only one chunk request is in flight at
 * a time. reset turns off scroll loading and clears the URL, after which neither trigger does
 * anything until setMoreUrl is called again.
 */
package com.bralatix.gwt.view.client.controls;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.user.client.Window;
import com.bralatix.gwt.traction.client.ViewState;
import com.bralatix.gwt.traction.client.ui.ElementPanel;
import com.bralatix.gwt.traction.client.ui.WindowScrollWatcher;
import com.bralatix.gwt.view.client.ViewCallback;
import com.bralatix.gwt.view.client.ViewEngine;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.gwt.view.client.rpc.ViewRequest;

public class ChunkNavigation 
extends AbstractChunkNavigation 
implements WindowScrollWatcher.Handler {

	private String moreUrl = null;
	/**
	 * True from the start of a request until beforeRender or onFailure runs; while it is true,
	 * exec ignores new triggers.
	 */
	private boolean loading = false;

	public void setMoreUrl(String moreUrl) {
		this.moreUrl = moreUrl;
	}

	private void setLoading(boolean loading) {
		this.loading = loading;
		// Toggles the "chunk-more-loading" style on the widget so the page can show the pending
		// state.
		ElementPanel.toggleStyleName(getWidget(), "chunk-more-loading", loading);
	}
	
	// Loads the next chunk automatically when the window scrolls near the more link.
	public void setOnScroll(boolean onScroll) {
		if (onScroll) {
			WindowScrollWatcher.setWindowScrollHandler(this, moreLink.getElement());
		}
		else {
			WindowScrollWatcher.removeWindowScrollHandler(this);
		}
	}

	@Override
	public void onScrollNearElement(Window.ScrollEvent event) {
		if (moreUrl != null) {
			exec(moreUrl); 
		}
	}
	
	@Override
	public void moreLinkClick(ClickEvent event) {
		if (moreUrl != null) {
			exec(moreUrl); 
		}
	}
	
	private void exec(String url) {
		// Repeated scroll events near the link arrive while a request is pending, and this guard
		// turns them into a single request.
		if (loading == false) {
			setLoading(true);
			ViewEngine.get(ViewState.fromUrl(url), new ViewCallback() {

				@Override
				public boolean beforeRender(ViewRequest request, ViewData view) {
					setLoading(false);
					return true;
				}
				
				@Override
				public void afterRender(ViewRequest request, ViewData view) {
				}
				
				@Override
				public boolean onFailure(ViewRequest request, Throwable t) {
					setLoading(false);
					return true;
				}
				
			});
		}
	}
	
	public void reset() {
		GWT.log("ChunkNavigation.reset()", null);
		// Removes the scroll handler as well as the URL, so later scrolling stops reaching this
		// instance.
		setOnScroll(false);
		setMoreUrl(null);
	}
}
