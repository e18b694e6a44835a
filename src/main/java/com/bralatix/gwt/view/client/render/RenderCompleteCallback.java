package com.bralatix.gwt.view.client.render;

import com.google.gwt.user.client.ui.Widget;
import com.bralatix.gwt.view.client.rpc.ViewData;

/**
 * Called when a view has been rendered, with the view and the widget the renderer produced
 * (both may be null when nothing was rendered).
 */
public interface RenderCompleteCallback {

	void onRenderComplete(ViewData data, Widget widget);
}
