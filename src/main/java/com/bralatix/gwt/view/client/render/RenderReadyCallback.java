package com.bralatix.gwt.view.client.render;

/**
 * Called by a ViewModule once the renderer for a view is available, which may be later than the
 * request when the renderer has to be downloaded first.
 */
public interface RenderReadyCallback {

	void onRenderReady(ViewRenderer<?> renderer);
}
