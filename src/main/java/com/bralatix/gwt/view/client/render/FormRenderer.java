package com.bralatix.gwt.view.client.render;

import com.google.gwt.user.client.ui.Panel;
import com.bralatix.gwt.view.client.controls.DefaultFormEditor;
import com.bralatix.gwt.view.client.controls.FormEditor;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.gwt.view.client.rpc.ViewRequest;

/**
 * View renderer for View Engine (renders view properties into a form editor)
 */
public class FormRenderer extends ViewRenderer<FormEditor> {

	@Override
	public FormEditor render(ViewRequest request, ViewData view, Panel container) {
		// A new editor is built on every render and filled from all view properties.
		final FormEditor fm = new DefaultFormEditor();
		fm.render(view.getProperties(), null);
		return fm;
	}
}
