/*
 * Builds a task-list toolbar in one FlowPanel styled clear: a hidden holder panel, a
 * show-completed checkbox, a reset-list link and a change-tags link. Only the reset link is wired
 * to a hook, resetListClick. The checkbox and the change-tags markup get no handlers here, so any
 * behaviour for them is attached by code holding the public fields.
 */
package com.bralatix.gwt.view.client.controls;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.InlineHTML;
import com.bralatix.gwt.traction.client.i18n;

@SuppressWarnings({ "serial", "unused", "unchecked" })
public abstract class AbstractTaskListControls extends Composite {

	/** hidden panel holding the html */
	public FlowPanel html;

	public CheckBox completed;

	public Anchor resetList;
	
	public InlineHTML changeTags;

	public AbstractTaskListControls() {

		// --- BUILD MAIN
		
		FlowPanel panel = 
			new FlowPanel();

		// hidden html holder
		panel.add(html = 
				new FlowPanel());
			// Hidden from the start, so whatever is placed in it stays out of view.
			html.setVisible(false);

		// --- SHOW COMPLETED toggle

		panel.add(completed = 
				new CheckBox(""));
			completed.addStyleName("c");
			// The checkbox is built with empty text, and its label is applied here as plain text.
			completed.setText(
					""+ i18n.core.gwtctrl_task_list_show_completed_checkbox_label());

		// --- RESET LIST

		panel.add(resetList = 
				new Anchor(
						"<i></i>" + i18n.core.reset_list(),true));
			resetList.addStyleName("list-reset");
			resetList.addClickHandler(new ClickHandler() {public void onClick(ClickEvent event) { resetListClick(event); }});

		// --- CHANGE TAGS
			
		panel.add(changeTags = new InlineHTML(
				"<a class=\"change-tags button\" href=\"javascript:\">" + 
					i18n.core.action_ReclassifyMultiple_view() + "</a>"));			

		// --- FINISH
		
		initWidget(panel);
		addStyleName("clear");

	}

	protected abstract void resetListClick(ClickEvent event);

}
