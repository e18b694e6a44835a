/*
 * Splits container rendering into two steps: create makes an empty BodyControls, then render
 * places the view's child views into that widget's views panel.
 */
package com.bralatix.gwt.view.client.render;

import com.google.gwt.user.client.ui.Panel;
import com.bralatix.gwt.view.client.controls.BodyControls;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.gwt.view.client.rpc.ViewRequest;

public final class BodyControlsRenderer extends
		ContainerRenderer<BodyControls> {

	@Override
	public BodyControls create(final ViewRequest request, final ViewData view,
			final Panel container) {
		return new BodyControls();
	}

	@Override
	public void render(final BodyControls body, final ViewRequest request,
			final ViewData view, final Panel container) {
		renderChildren(request, view, body.views);
	}
}
