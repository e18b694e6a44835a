/*
 * Builds a new LinkMenu on every render call. Its link comes from the view's "onclick", "href" and
 * "html" properties, and applyClassProperty then adds the view's class.
 */
package com.bralatix.gwt.view.client.render;

import com.google.gwt.user.client.ui.Panel;
import com.bralatix.gwt.view.client.controls.LinkMenu;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.gwt.view.client.rpc.ViewRequest;

public final class LinkMenuRenderer extends ViewRenderer<LinkMenu> {
 
    @Override
	public LinkMenu render(ViewRequest request, ViewData view, Panel container) {
		LinkMenu ret = new LinkMenu();
		render(ret, request, view, container);
		return ret;
	}
	private void render(LinkMenu menu, ViewRequest request, ViewData view, Panel container) {
		String onclick = view.getProperty("onclick", null);
		// Missing properties give a null onclick, a "javascript:void(0)" href and empty inner
		// HTML.
		String href    = view.getProperty("href",    "javascript:void(0)");
		String innerHTML = view.getProperty("html", "");
		
		menu.setLink(onclick, href, innerHTML);
		applyClassProperty(menu, view);
	}
	
}
