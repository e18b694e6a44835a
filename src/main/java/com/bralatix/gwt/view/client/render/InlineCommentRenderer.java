/*
 * Hands the whole view to InlineCommentWidget.render and returns the widget it builds; the request
 * and container are not used here.
 */
package com.bralatix.gwt.view.client.render;

import com.google.gwt.user.client.ui.Panel;
import com.google.gwt.user.client.ui.Widget;
import com.bralatix.gwt.view.client.edit.InlineCommentWidget;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.gwt.view.client.rpc.ViewRequest;

public class InlineCommentRenderer extends ViewRenderer {

	@Override
	public Widget render(ViewRequest request, ViewData view, Panel container) {
		return InlineCommentWidget.render(view);
	}

}
