/*
 * Renders a following box by applying the view's collapse state and then handing the view data to
 * the box's own render method; no child views are rendered here.
 */
package com.bralatix.gwt.view.client.render;

import com.google.gwt.user.client.ui.Panel;
import com.bralatix.gwt.view.client.controls.FollowingBox;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.gwt.view.client.rpc.ViewRequest;

/**
 * View renderer for View Engine (renders a FollowingBox)
 */
public class FollowingBoxRenderer extends ContainerRenderer<FollowingBox> {

	@Override
	public FollowingBox create(ViewRequest request, ViewData view, Panel container) {
		return new FollowingBox();
	}

	@Override
	public void render(FollowingBox following, ViewRequest request, ViewData view, Panel container) {
		applyCollapse(following, view);
		following.render(view);
	}
}
