/*
 * Stacks a file-drop panel above a content panel, both empty, in a container styled
 * folder-list-container.
 */
package com.bralatix.gwt.view.client.controls;

import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;

public abstract class AbstractFileGrid2 extends Composite {

	public FlowPanel div, fileDropContainer;
	
	public AbstractFileGrid2() {
		FlowPanel container = new FlowPanel();
		fileDropContainer = new FlowPanel();
		container.add(fileDropContainer);
		div = new FlowPanel();
		container.add(div);
		initWidget(container);
		addStyleName("folder-list-container");
	}
}
