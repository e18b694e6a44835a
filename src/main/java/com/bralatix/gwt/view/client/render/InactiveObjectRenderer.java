/*
 * Builds an inactive-object side box. A new InactiveObject control gets the view's "objecttitle"
 * and "note" properties as its title and note. The box is then shown with its collapse control
 * hidden. The superclass receives an empty title and the "sect-inactive-object" style name.
 */
package com.bralatix.gwt.view.client.render;

import com.google.gwt.user.client.ui.Panel;
import com.bralatix.gwt.view.client.controls.InactiveObject;
import com.bralatix.gwt.view.client.controls.SideBoxWidget;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.gwt.view.client.rpc.ViewRequest;

public class InactiveObjectRenderer extends SideBoxWidgetRenderer<InactiveObject> {

    public static final int MAX_LENGTH=30;

	public InactiveObjectRenderer() {
		super("","sect-inactive-object");
	}

	@Override
	public InactiveObject createControl(ViewRequest request, ViewData view,
			Panel container) {
		return new InactiveObject();
	}

	@Override
	public void renderControl(SideBoxWidget<InactiveObject> box,
			InactiveObject inactive, ViewRequest request, ViewData view,
			Panel container) {
		// Both properties go in as inner HTML, not text, so any markup in them is rendered.
		inactive.objecttitle.getElement().setInnerHTML(view.getProperty("objecttitle"));
		inactive.note.getElement().setInnerHTML(view.getProperty("note"));
		box.setCollapseVisible(false);
		box.setVisible(true);
	}
	


}
