package com.bralatix.gwt.view.client.render;

import com.google.gwt.user.client.ui.Panel;
import com.google.gwt.user.client.ui.Widget;
import com.bralatix.gwt.view.client.ViewEngine;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.gwt.view.client.rpc.ViewRequest;

/**
 * Handles the "redirect" view that the server sends instead of redirecting a GWT request itself
 * (see GwtConnector.GwtResponseFilter): the browser goes to the "location" property. Nothing is
 * rendered.
 */
public final class RedirectRenderer extends ViewRenderer<Widget> {

	public static final String LOCATION = "location";

	@Override
	public Widget render(ViewRequest request, ViewData view, Panel container) {
		final String location = view.getProperty(LOCATION, null);
		if (location != null) {
			ViewEngine.redirect(location);
		}
		return null;
	}
}
