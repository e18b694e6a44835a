/*
 * Keeps one BookmarksBox through PersistentRenderer and, on each render, loads it from the view
 * data and then refreshes it.
 */
package com.bralatix.gwt.view.client.render;

import com.google.gwt.user.client.ui.Panel;
import com.bralatix.gwt.view.client.controls.BookmarksBox;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.gwt.view.client.rpc.ViewRequest;

public class BookmarksBoxRenderer extends PersistentRenderer<BookmarksBox> {
	@Override
	public BookmarksBox create(final ViewRequest request, final ViewData view,
			final Panel container) {
		return new BookmarksBox();
	}

	@Override
	public void render(final BookmarksBox widget, final ViewRequest request,
			final ViewData view, final Panel container) {
		widget.render(view);
		widget.refresh();
	}
}
