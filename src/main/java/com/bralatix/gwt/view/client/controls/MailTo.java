/*
 * Composite with an empty HTML anchor styled "send" inside an "address" div, followed by a P
 * styled "note"; both are public fields that callers fill in after construction.
 */
package com.bralatix.gwt.view.client.controls;

import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.bralatix.gwt.traction.client.ui.ElementPanel;

public class MailTo extends Composite
{
	public MailTo() {

		FlowPanel container = new FlowPanel();

		FlowPanel addressP = new FlowPanel();
		addressP.addStyleName("address");
		a = new Anchor("", true);
		a.addStyleName("send");
		addressP.add(a);
		container.add(addressP);

		note = new ElementPanel("P");
		note.addStyleName("note");
		container.add(note);

		initWidget(container);
	}

	public Anchor a;
	public ElementPanel note;

}
