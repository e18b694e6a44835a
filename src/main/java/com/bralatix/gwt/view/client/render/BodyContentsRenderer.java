/*
 * Creates a fresh Contents widget for each view and fills it from the view data; the container is
 * not used.
 */
package com.bralatix.gwt.view.client.render;

import com.google.gwt.user.client.ui.Panel;
import com.bralatix.gwt.view.client.controls.Contents;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.gwt.view.client.rpc.ViewRequest;

public class BodyContentsRenderer extends ViewRenderer<Contents> {
	@Override
	public Contents render(final ViewRequest request, final ViewData view,
			final Panel container) {
		Contents contents = new Contents();
		contents.render(view);
		return contents;
	}
}
