/*
 * Keeps one ChunkNavigation across renders, shows it only when the view has a "more" property, and
 * passes on that URL and the "onscroll" flag (default false). Destroying it resets the widget.
 */
package com.bralatix.gwt.view.client.render;

import com.google.gwt.user.client.ui.Panel;
import com.bralatix.gwt.view.client.controls.ChunkNavigation;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.gwt.view.client.rpc.ViewRequest;

public final class ChunkNavigationRenderer extends
		PersistentRenderer<ChunkNavigation> {

	@Override
	public ChunkNavigation create(final ViewRequest request,
			final ViewData view, final Panel container) {
		return new ChunkNavigation();
	}

	@Override
	public void render(final ChunkNavigation chunknav,
			final ViewRequest request, final ViewData view,
			final Panel container) {
		String more = view.getProperty("more");
		if (more == null) {
			chunknav.setVisible(false);
		} else {
			chunknav.setVisible(true);
		}
		// This runs even when "more" is absent, so the control gets a null URL while hidden.
		chunknav.setMoreUrl(more);
		boolean onscroll = view.getPropertyBoolean("onscroll", false);
		chunknav.setOnScroll(onscroll);
	}

	@Override
	public void destroy(final ChunkNavigation chunknav) {
		chunknav.reset();
	}
}
