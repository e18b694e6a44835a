/*
 * Renders a bookmarks box by applying the view's collapse state, passing the view data to the box
 * and then refreshing it.
 */
package com.bralatix.gwt.view.client.render;

import com.google.gwt.user.client.ui.Panel;
import com.bralatix.gwt.view.client.controls.BookmarksBox;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.gwt.view.client.rpc.ViewRequest;

public class BookmarksBoxRenderer extends PersistentRenderer<BookmarksBox> {

	@Override
	public BookmarksBox create(ViewRequest request, ViewData view, Panel container) {
		return new BookmarksBox();
	}

	@Override
	public void render(BookmarksBox widget, ViewRequest request, ViewData view, Panel container) {
		applyCollapse(widget, view);
		widget.render(view);
		widget.refresh();
	}
}
