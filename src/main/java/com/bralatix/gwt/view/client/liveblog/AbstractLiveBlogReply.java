/*
 * Sets an empty FlowPanel as the composite root, which initWidget requires before the widget is
 * used.
 */
package com.bralatix.gwt.view.client.liveblog;

import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;

public abstract class AbstractLiveBlogReply extends Composite {

	public AbstractLiveBlogReply() {
		FlowPanel container = new FlowPanel();

		initWidget(container);
	}


}
