package com.bralatix.gwt.view.client.controls;

import com.google.gwt.user.client.ui.FlowPanel;

/**
 * Content panel of the body column.
 */
public class BodyContent extends FlowPanel {
	
	/**
	 * Adds nothing to FlowPanel; the type marks the body column's content panel.
	 */
	public BodyContent() {
		
	}
	
}
