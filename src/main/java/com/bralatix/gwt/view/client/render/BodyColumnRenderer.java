/*
 * Renders the page's main body column: it registers the column as the shared body in the default
 * view components, sets page-level CSS classes on the html, body and content elements from view
 * properties, and fills heading, content and after sections from child views. The renderer keeps
 * state across renders: it drops the loading class once and reads the previous class names from
 * the last rendered view.
 */
package com.bralatix.gwt.view.client.render;

import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.user.client.ui.Panel;
import com.bralatix.gwt.traction.client.GwtTractionRuntimeException;
import com.bralatix.gwt.traction.client.Options;
import com.bralatix.gwt.traction.client.ui.ElementPanel;
import com.bralatix.gwt.traction.client.util.GwtUtil;
import com.bralatix.gwt.view.client.DefaultViewComponents;
import com.bralatix.gwt.view.client.ViewEngine;
import com.bralatix.gwt.view.client.controls.BodyColumn;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.gwt.view.client.rpc.ViewRequest;

public final class BodyColumnRenderer extends ContainerRenderer<BodyColumn> {

	/**
	 * Set after the first render so the "proteus-loading" body class is removed only once per
	 * renderer instance.
	 */
	private boolean didRemoveLoading = false;

    @Override
    public boolean isRetained(ViewData view) {
    	return true;
    }

    @Override
	public BodyColumn create(ViewRequest request, ViewData view, Panel container) {
		return new BodyColumn();
	}

	@Override
	public void render(BodyColumn body, ViewRequest request, ViewData view, Panel container) {
		// Other component sets have no body slot, so rendering stops with a warning and no
		// children are rendered.
		if (!( ViewEngine.components instanceof DefaultViewComponents)) {
			GwtUtil.logWarning(new GwtTractionRuntimeException(), "Can't render BodyColumn in this page.");
			return;
		}
		final DefaultViewComponents components = (DefaultViewComponents)ViewEngine.components;
		components.body = body;
		if (!didRemoveLoading) {
			ElementPanel.toggleStyleName(Document.get().getBody(), "proteus-loading", false);
			didRemoveLoading = true;
		}
		applyClassName(Document.get().getDocumentElement(), "htmlclass", view);
		applyClassName(Document.get().getBody(), "mainclass", view);
		applyClassName(body.content.getElement(), "contentclass", view);
		renderChildren("heading", request, view , body.heading);
        renderChildren(request, view, body.content);
		renderChildren("after", request, view, body.bodyfooter);
		body.footer.getElement().setInnerHTML(Options.get().getString("copyright", ""));
		body.registerItemHoverHandler();
	}

	/**
	 * When the property is new, the class from the last view is removed before the new one is
	 * added, so going from "wide" to "narrow" leaves only "narrow".
	 */
	public void applyClassName(Element elm, String key, ViewData view) {
		if (hasNewProperty(view, key)) {
			final String className = view.getProperty(key, null);
			final String oldClassName = lastview != null? lastview.getProperty(key, null) : null;
			if (oldClassName != null)
				ElementPanel.toggleStyleName(elm, oldClassName, false);
			if (className != null)
				ElementPanel.toggleStyleName(elm, className, true);
		}
	}
}
