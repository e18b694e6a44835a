/*
 * Builds a breadcrumb-style path bar containing a full-path panel and a hidden "up" link, and
 * gives the outer element the id "path-ctrl". Subclasses receive the path panel and the up link
 * through public fields.
 */
package com.bralatix.gwt.view.client.controls;

import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Hyperlink;
import com.google.gwt.user.client.ui.InlineHTML;
import com.bralatix.gwt.traction.client.i18n;

public abstract class AbstractPathControls  extends Composite
{
	public FlowPanel path;
	public Hyperlink up;

	public AbstractPathControls() 
	{
		FlowPanel container = new FlowPanel();
		//path-full
		this.path = new FlowPanel();
		this.path.getElement().setId("path-full");
			// This local variable shadows the field this.path. It is only placeholder text added
			// inside the field's panel.
			InlineHTML path = new InlineHTML("Path");
			this.path.add(path);
		container.add(this.path);
		//path-up
		FlowPanel pathUp = new FlowPanel();
		pathUp.getElement().setId("path-up");
		pathUp.addStyleName("ctrl-sngl");
		// The up control starts hidden, so it stays invisible until something calls
		// setVisible(true) on it.
		pathUp.setVisible(false);
		// The label is rendered as HTML (true), and the history token is empty.
		this.up = new Hyperlink("" + i18n.core.cfi_parent_file_link_text(), true, "");
		this.up.addStyleName("path-up");
		pathUp.add(this.up);
			InlineHTML up = new InlineHTML("Up");
			pathUp.add(up);
		container.add(pathUp);
		initWidget(container);
		//attribute
		getElement().setId("path-ctrl");
	}
}
