/*
 * Keeps one CommentArea across renders, makes it visible, and sets its target from the view. The
 * static instance points to the area rendered most recently, and destroy clears it before
 * delegating to the superclass.
 */
package com.bralatix.gwt.view.client.render;

import com.google.gwt.user.client.ui.Panel;
import com.bralatix.gwt.view.client.controls.CommentArea;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.gwt.view.client.rpc.ViewRequest;

public final class CommentAreaRenderer extends PersistentRenderer<CommentArea> {

	@Override
	public CommentArea create(final ViewRequest request, final ViewData view,
			final Panel container) {
		return new CommentArea();
	}

	@Override
	public void render(final CommentArea area, final ViewRequest request,
			final ViewData view, final Panel container) {
		String target = view.getProperty("target", null);
		area.setVisible(true);
		area.setTarget(target);

		CommentArea.instance = area;
	}

	@Override
	public void destroy(final CommentArea area) {
		area.destroy();
		CommentArea.instance = null;

		super.destroy(area);
	}
}
