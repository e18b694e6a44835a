/*
 * Builds the shared panel of subscription controls: a fieldset with a localized target legend and
 * one row per checkbox (posts, comments, edits, tags, attach, recurse), a second fieldset holding
 * a profile list, and a remove link. The widgets are public fields, so subclasses and dialogs read
 * and set them directly. The attach and recurse rows start hidden until a subclass shows them.
 * Clicks on the remove link are passed to deleteClick, which each subclass implements.
 */
package com.bralatix.gwt.mexico.client.controls;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.ListBox;
import com.bralatix.gwt.traction.client.i18n;
import com.bralatix.gwt.traction.client.ui.ElementPanel;

/**
 * Subscriptions controls for different types of targets.
 **/

public abstract class AbstractSubscriptionControls extends Composite {

	/**
	 * Every child widget goes into this panel, and it becomes the Composite's widget at the end of
	 * the constructor.
	 */
	public FlowPanel   container = new FlowPanel();
	public ElementPanel   notify;
	        
	public CheckBox posts;
	public CheckBox comments;
	public CheckBox edits;
	public CheckBox tags;
	public CheckBox attach;
	public CheckBox recurse;

	public ListBox  profile;
	public Anchor   delete;

	/**
	 * Initialise Control Panel.
	 **/

	public AbstractSubscriptionControls() {

		// Notification options.

		ElementPanel f1 = new ElementPanel("FIELDSET");
		// Stored in a public field, unlike the delivery legend, so other code can reach the target
		// legend after construction.
		notify = new ElementPanel("LEGEND");
		notify.getElement().setInnerHTML(""+i18n.core.subscriptions_control_target_label());
		f1.add(notify);

		FlowPanel row = new FlowPanel();
		posts = new CheckBox("");
		row.add(posts);
		f1.add(row);

		row = new FlowPanel();
		comments = new CheckBox("");
		row.add(comments);
		f1.add(row);
                
		row = new FlowPanel();
		edits = new CheckBox("");
		row.add(edits);
		f1.add(row);

		row = new FlowPanel();
		tags = new CheckBox("");
		row.add(tags);
		f1.add(row);

		row = new FlowPanel();
		attach = new CheckBox("");
		// Hidden from the start, but the checkbox still exists and takes part in the layout, so a
		// subclass can show it for targets where it applies.
		attach.setVisible(false);
		row.add(attach);
		f1.add(row);

		row = new FlowPanel();
		recurse = new CheckBox("");
		// FileControls.load makes this visible only when the selected path ends with a slash.
		recurse.setVisible(false);
		row.add(recurse);
		f1.add(row);

		container.add(f1);

		// Delivery options.

		ElementPanel f2 = new ElementPanel("FIELDSET");
		ElementPanel legend2 = new ElementPanel("LEGEND");
		legend2.getElement().setInnerHTML(""+i18n.core.subscriptions_control_delivery_method_label());
		f2.add(legend2);

		row = new FlowPanel();
		// false makes a drop-down in which one profile is selected at a time.
		profile = new ListBox(false);
		row.add(profile);
		f2.add(row);

		container.add(f2);

		// Scaffolding.

		delete = new Anchor(""+i18n.core.subscriptions_control_remove_link_text(), true);
		delete.addStyleName("delete");
        	delete.addClickHandler(
			new ClickHandler() {
				public void onClick(ClickEvent e) {
					deleteClick(e);
				}
			}
		);
        	container.add(delete);

		// Called last, once container holds every child; Composite requires initWidget to be
		// called before the widget is used.
		initWidget(container);
	}

	//- ABSTRACT METHODS

	/**
	 * Handle a click on the remove link.
	 **/

	protected abstract void deleteClick(ClickEvent e);
}
