/*
 * Lays out a comment form as an actions row holding a reply link above a text area. No handlers
 * are wired here, so subclasses attach behavior through the public reply and textarea fields.
 */
package com.bralatix.gwt.view.client.controls;

import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.TextArea;
import com.bralatix.gwt.traction.client.i18n;

public abstract class AbstractCommentArea extends Composite {

	public Anchor reply;
	public TextArea textarea;
	
	public AbstractCommentArea() {
		FlowPanel container = new FlowPanel();
		FlowPanel actions = new FlowPanel();
		actions.addStyleName("actions");
		reply = new Anchor("<i></i>"+i18n.core.gwtrpc_status_reply_link_text(), true);
		reply.addStyleName("comment-reply");
		actions.add(reply);
		container.add(actions);
		textarea = new TextArea();
		container.add(textarea);
		initWidget(container);
		addStyleName("commentarea");
	}
}
