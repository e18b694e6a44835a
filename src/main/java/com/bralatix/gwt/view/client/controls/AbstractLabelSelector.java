/*
 * Combines a view mode and an edit mode for labels. At first the labels panel and the Edit anchor
 * are visible, while the pill-box editor, the Save and Cancel anchors and the status line are
 * hidden. No click handlers are attached here, so subclasses must register them on the public
 * anchors and switch visibility between the two modes.
 */
package com.bralatix.gwt.view.client.controls;

import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.InlineLabel;
import com.bralatix.gwt.pillbox.client.LabelNamePillBox;
import com.bralatix.gwt.traction.client.i18n;
import com.bralatix.gwt.traction.client.ui.Throbber;

public abstract class AbstractLabelSelector extends Composite {

	public Anchor cancel, done, edit;
	public FlowPanel editor, labels;
	public LabelNamePillBox pillbox;
	public InlineLabel status;
	public Throbber throbber;
	
	public AbstractLabelSelector() {
		FlowPanel container = new FlowPanel();
		labels = new FlowPanel();
		labels.getElement().setId("article-tags");
		container.add(labels);
		editor = new FlowPanel();
		editor.setVisible(false);
		pillbox = LabelNamePillBox.createDefaultInstance();
		editor.add(pillbox);
		container.add(editor);
		status = new InlineLabel("");
		status.setVisible(false);
		container.add(status);
		edit = new Anchor("", true);
		edit.addStyleName("e button");
		// setText replaces the empty HTML text given to the constructor, so the translated label
		// is shown as plain text.
		edit.setText(""+i18n.core.Edit_Labels());
		container.add(edit);
		done = new Anchor("",true);
		done.addStyleName("d button");
		done.setText(""+i18n.core.Save());
		done.setVisible(false);
		container.add(done);
		cancel = new Anchor("",true);
		cancel.addStyleName("c");
		cancel.setText(""+i18n.core.Cancel());
		cancel.setVisible(false);
		container.add(cancel);
		throbber = new Throbber();
		container.add(throbber);
		
		initWidget(container);
		addStyleName("clear");
	}
	
	
}
