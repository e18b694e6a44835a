package com.bralatix.gwt.view.client.render;

import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Panel;
import com.bralatix.gwt.traction.client.ui.ExtendedHTMLPanel;
import com.bralatix.gwt.traction.client.util.GwtUtil;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.gwt.view.client.rpc.ViewRequest;

/**
 * Renders the root view (the view named ""): the HTML output of a view that is not GWT aware,
 * followed by the child views. The root panel is kept across navigations, so child views that
 * are persistent stay in place.
 */
public final class RootRenderer extends ContainerRenderer<FlowPanel> {

	/** Holds the HTML output of the last root view, if it had any. */
	private ExtendedHTMLPanel output;

	@Override
	public FlowPanel create(ViewRequest request, ViewData view, Panel container) {
		return new FlowPanel();
	}

	@Override
	public void render(FlowPanel root, ViewRequest request, ViewData view, Panel container) {
		if (output != null) {
			output.removeFromParent();
			output = null;
		}

		final String html = view.getOutput();
		if (html != null && html.length() > 0) {
			output = new ExtendedHTMLPanel(html);
			root.insert(output, 0);
			GwtUtil.evalScripts(output.getElement());
		}

		renderChildren(request, view, root);
	}

	@Override
	public void destroy(FlowPanel root) {
		output = null;
		super.destroy(root);
	}
}
