/*
 * Wraps one empty panel styled content, exposed as treediv so subclasses can fill it after
 * construction.
 */
package com.bralatix.gwt.view.client.controls;

import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;

public abstract class AbstractContents extends Composite {

	public FlowPanel treediv;
	
	public AbstractContents() {
		FlowPanel container = new FlowPanel();
		treediv = new FlowPanel();
		treediv.addStyleName("content");
		container.add(treediv);
		initWidget(container);
	}
}
