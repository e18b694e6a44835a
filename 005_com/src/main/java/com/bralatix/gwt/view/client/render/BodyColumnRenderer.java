/*
 * Renders the page's main column: registers the BodyColumn as the ViewEngine's body component,
 * clears the body's loading style once, swaps page-level CSS classes from the view's properties,
 * and fills the heading, content and after-content areas from child views. The renderer is
 * retained, and applyClassName uses the lastview field from its base class to remove the previous
 * class before adding the new one.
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
	 * Set after the first render so the loading class is cleared only once per renderer instance.
	 */
	private boolean didRemoveLoading = false;

	@Override
	public boolean isRetained(final ViewData view) {
		return true;
	}

	@Override
	public BodyColumn create(final ViewRequest request, final ViewData view,
			final Panel container) {
		return new BodyColumn();
	}

	@Override
	public void render(final BodyColumn body, final ViewRequest request,
			final ViewData view, final Panel container) {
		// Register the BodyColumn control with the ViewEngine's components.
		if (ViewEngine.components instanceof DefaultViewComponents) {
			((DefaultViewComponents) ViewEngine.components).body = body;
		} else {
			// Without DefaultViewComponents there is no slot to register the body, so nothing else
			// is rendered.
			GwtUtil.logWarning(new GwtTractionRuntimeException(),
					"Can't render BodyColumn in this page.");
			return;
		}

		if (!didRemoveLoading) {
			ElementPanel.toggleStyleName(Document.get().getBody(), "proteus-loading", false);
			didRemoveLoading = true;
		}

		applyClassName(Document.get().getDocumentElement(), "htmlclass", view);
		applyClassName(Document.get().getBody(), "mainclass", view);
		applyClassName(body.content.getElement(), "contentclass", view);

		renderChildren("heading", request, view, body.heading);
		renderChildren(request, view, body.content);
		renderChildren("after", request, view, body.bodyfooter);

		body.footer.getElement().setInnerHTML(
				Options.get().getString("copyright", ""));
	}

	/**
	 * Acts only when hasNewProperty reports a change for key; for example, mainclass going from
	 * "a" to "b" removes "a" and adds "b", and a property that is now null only removes the old
	 * class.
	 */
	public void applyClassName(final Element elm, final String key,
			final ViewData view) {
		if (hasNewProperty(view, key)) {
			String className = view.getProperty(key, null);

			String oldClassName = ((lastview != null) ? lastview.getProperty(key, null) : null);
			if (oldClassName != null) {
				ElementPanel.toggleStyleName(elm, oldClassName, false);
			}
			if (className != null) {
				ElementPanel.toggleStyleName(elm, className, true);
			}
		}
	}
}
