/*
 * Fills a BodyHeading from the view: each named HTML property goes into its matching part, the
 * class property is applied, the item count and rg attribute are set, and the controls and ui
 * child lists are rendered.
 */
package com.bralatix.gwt.view.client.render;

import com.google.gwt.user.client.ui.Panel;
import com.google.gwt.user.client.ui.Widget;
import com.bralatix.gwt.view.client.controls.BodyHeading;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.gwt.view.client.rpc.ViewRequest;

public final class BodyHeadingRenderer extends ContainerRenderer<BodyHeading> {

	@Override
	public BodyHeading create(final ViewRequest request, final ViewData view,
			final Panel container) {
		return new BodyHeading();
	}

	@Override
	public void render(final BodyHeading body, final ViewRequest request,
			final ViewData view, final Panel container) {
		fillContent(view, "heading", body.heading);
		fillContent(view, "title", body.title);
		fillContent(view, "author", body.author);
		fillContent(view, "details", body.details);
		fillContent(view, "sticky", body.sticky);
		fillContent(view, "avatar", body.avatar);
		fillContent(view, "usercard", body.usercard);
		fillContent(view, "tags", body.tags);

		applyClassProperty(body, view);

		// The item count is rewritten on every render, and stays empty but visible when the
		// property is missing.
		String html = view.getProperty("itemcount", "");
		body.itemcount.getElement().setInnerHTML(html);
		body.itemcount.setVisible(true);

		String rg = view.getProperty("rg", "");
		body.getElement().setAttribute("rg", rg);

		renderChildren("controls", request, view, body.controls, true);
		renderChildren("ui", request, view, body.ui, true);
	}

	/**
	 * Skips keys that hasNewProperty reports as unchanged; otherwise the part shows only when its
	 * HTML has non-blank text, so "  " hides it.
	 */
	private void fillContent(final ViewData view, final String key,
			final Widget control) {
		if (hasNewProperty(view, key)) {
			String html = view.getProperty(key, "");
			control.getElement().setInnerHTML(html);
			control.setVisible(html.trim().length() > 0);
		}
	}
}
