/*
 * Renders a followers box by applying the view's collapse state and then handing the view data to
 * the box's own render method; no child views are rendered here.
 */
package com.bralatix.gwt.view.client.render;

import com.google.gwt.user.client.ui.Panel;
import com.bralatix.gwt.view.client.controls.FollowersBox;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.gwt.view.client.rpc.ViewRequest;

/**
 * View renderer for View Engine (renders a FollowersBox)
 */
public class FollowersBoxRenderer extends ContainerRenderer<FollowersBox> {

	@Override
	public FollowersBox create(ViewRequest request, ViewData view, Panel container) {
		return new FollowersBox();
	}

	@Override
	public void render(FollowersBox followers, ViewRequest request, ViewData view, Panel container) {
		applyCollapse(followers, view);
		followers.render(view);
	}
}
