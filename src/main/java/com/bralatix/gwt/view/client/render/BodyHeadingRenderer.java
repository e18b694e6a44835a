/*
 * Fills a page heading widget from view properties: text sections are written as HTML and hidden
 * when blank, the item count, the "rg" attribute and any "data-" properties go onto the element,
 * and the "controls" and "ui" child lists are rendered into their panels, which are hidden when
 * empty. A constructor flag picks the simple or full heading widget.
 */
package com.bralatix.gwt.view.client.render;

import com.google.gwt.user.client.ui.Panel;
import com.google.gwt.user.client.ui.Widget;
import com.bralatix.gwt.traction.client.util.GwtUtil;
import com.bralatix.gwt.view.client.controls.AbstractBodyHeading;
import com.bralatix.gwt.view.client.controls.BodyHeading;
import com.bralatix.gwt.view.client.controls.SimpleBodyHeading;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.gwt.view.client.rpc.ViewRequest;

import java.util.Map;

public final class BodyHeadingRenderer extends ContainerRenderer<AbstractBodyHeading> {

	private final boolean simpleMode;

	/**
	 * @param simpleMode whether a SimpleBodyHeading is created instead of a BodyHeading
	 */
	public BodyHeadingRenderer(boolean simpleMode) {
		this.simpleMode = simpleMode;
	}

	@Override
	public AbstractBodyHeading create(ViewRequest request, ViewData view, Panel container) {
		if (simpleMode)
			return new SimpleBodyHeading();
		else
			return new BodyHeading();
	}

	@Override
	public void render(AbstractBodyHeading body, ViewRequest request, ViewData view, Panel container) {
		if (body instanceof SimpleBodyHeading) {
			// just theme-specific details
		} else if (body instanceof BodyHeading) {
			// just theme-specific details
		}
		// Sections are only rewritten when hasNewProperty reports the key, so an unchanged key
		// keeps its current HTML and visibility.
		fillContent(view, "heading", body.heading);
		fillContent(view, "title", body.title);
		fillContent(view, "author", body.author);
		fillContent(view, "details", body.details);
		fillContent(view, "sticky", body.sticky);
		fillContent(view, "avatar", body.avatar);
		fillContent(view, "usercard", body.usercard);
		fillContent(view, "tags", body.tags);
		applyClassProperty(body, view);
		// Unlike the sections above, the item count is rewritten and shown on every render, with
		// an empty string when the property is absent.
		final String html = view.getProperty("itemcount", "");
		body.itemcount.getElement().setInnerHTML(html);
		body.itemcount.setVisible(true);
		body.getElement().setAttribute("rg", view.getProperty("rg", ""));
		// Support for data-X properties
		for(Map.Entry<String, String> entry : view.getProperties().entrySet())
			if (entry.getKey().startsWith("data-"))
				body.getElement().setAttribute(entry.getKey(), entry.getValue());
		renderChildren("controls", request, view , body.controls, true);
		renderChildren("ui", request, view , body.ui, true);
	}

	private void fillContent(ViewData view, String key, Widget control) {
		if (hasNewProperty(view, key)) {
			final String html = view.getProperty(key, "");
			control.getElement().setInnerHTML(html);
			control.setVisible(GwtUtil.isNotBlank(html));
		}		
	}
}
