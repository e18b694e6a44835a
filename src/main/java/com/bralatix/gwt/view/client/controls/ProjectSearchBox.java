package com.bralatix.gwt.view.client.controls;

import com.google.gwt.event.logical.shared.SelectionEvent;
import com.bralatix.gwt.traction.client.Project;
import com.bralatix.gwt.view.client.ViewEngine;

/**
 * The ProjectSearchBox class is a concrete implementation that extends {@link AbstractProjectSearchBox}
 * and implements <code>selection</code> to navigate to the selected project.
 */
public final class ProjectSearchBox extends AbstractProjectSearchBox {
	
	/**
	 * Navigates to the selected project in the current view state.
	 */
	public void onSelection(SelectionEvent<Project> selection) {
		ViewEngine.navigate(ViewEngine.state.toProject(selection.getSelectedItem()));
	}
	
}
