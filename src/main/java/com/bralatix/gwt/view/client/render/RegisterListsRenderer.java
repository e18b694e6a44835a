package com.bralatix.gwt.view.client.render;

import com.google.gwt.user.client.ui.Panel;
import com.google.gwt.user.client.ui.Widget;
import com.bralatix.gwt.view.client.ViewEngine;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.gwt.view.client.rpc.ViewRequest;

/**
 * Tells the list manager which lists of the page to keep up to date: the "lists" property holds
 * the list context encodings. Nothing is rendered.
 */
public final class RegisterListsRenderer extends ViewRenderer<Widget> {

	@Override
	public Widget render(ViewRequest request, ViewData view, Panel container) {
		final String lists = view.getProperty("lists", null);
		if (lists != null) {
			ViewEngine.components.getListManager().setWatchedLists(lists);
		}
		return null;
	}
}
