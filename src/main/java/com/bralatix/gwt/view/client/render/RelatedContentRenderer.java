package com.bralatix.gwt.view.client.render;

import com.google.gwt.user.client.ui.Panel;
import com.bralatix.gwt.view.client.controls.RelatedContent;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.gwt.view.client.rpc.ViewRequest;

/**
 * Renders the child views into the panels of the related content block and makes one tab for
 * each; the block is hidden when there is nothing to show.
 */
public final class RelatedContentRenderer extends ContainerRenderer<RelatedContent> {

	@Override
	public RelatedContent create(ViewRequest request, ViewData view, Panel container) {
		return new RelatedContent();
	}

	@Override
	public void render(RelatedContent related, ViewRequest request, ViewData view, Panel container) {
		related.clear();
		renderChildren(request, view, related.panels);
		renderTabs("views", related);
		related.hideIfEmpty();
	}
}
