package com.bralatix.gwt.view.client.render;

import com.google.gwt.dom.client.Element;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.ui.Panel;
import com.google.gwt.user.client.ui.Widget;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.gwt.view.client.rpc.ViewRequest;

/**
 * Replaces the inner HTML of an element already in the page (property "id") with the output of
 * the view. Nothing new is added to the container.
 */
public final class ModifyHtmlRenderer extends ViewRenderer<Widget> {

	@Override
	public Widget render(ViewRequest request, ViewData view, Panel container) {
		final String id = view.getProperty("id", null);
		if (id != null) {
			final Element element = DOM.getElementById(id);
			if (element != null) {
				final String output = view.getOutput();
				element.setInnerHTML(output != null ? output : "");
			}
		}
		return null;
	}
}
