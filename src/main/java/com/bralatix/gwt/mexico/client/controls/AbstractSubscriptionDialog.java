/*
 * Provides the common frame of subscription dialogs: a main panel that ends with an OK button and
 * a Cancel link, whose clicks go to the abstract okClick and cancelClick. Subclasses insert their
 * own controls at index 0 of main, so the button row stays at the bottom.
 */
package com.bralatix.gwt.mexico.client.controls;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.bralatix.gwt.traction.client.i18n;

/**
 * Common base for subscription dialogues.
 **/

public abstract class AbstractSubscriptionDialog extends Composite {

	public FlowPanel main;

	// Dialog scaffolding.

        public Button  ok;
        public Anchor  cancel;

        public AbstractSubscriptionDialog() {
		FlowPanel container = new FlowPanel();

		// Public so subclasses can insert their controls into it; the local container only wraps
		// it for initWidget.
		main = new FlowPanel();

		// Ok & Cancel Buttons.

		FlowPanel buttons = new FlowPanel();
		// The okcancel style and the cancel style on the link give CSS a hook for the button row.
		buttons.addStyleName("okcancel");

		ok = new Button(
			""+i18n.core.OK(), 
			new ClickHandler() {
				public void onClick(ClickEvent e) {
					okClick(e);
				}
			}
		);
		buttons.add(ok);

		cancel = new Anchor(
			""+i18n.core.Cancel(), 
			true
		);
		cancel.addStyleName("cancel");
        	cancel.addClickHandler(
			new ClickHandler() {
				public void onClick(ClickEvent e) {
					cancelClick(e);
				}
			}
		);
        	buttons.add(cancel);

        	// At this point the buttons are the only child of main, and later inserts at index 0
        	// go above them.
        	main.add(buttons);
        	container.add(main);

		initWidget(container);
	}

	//- ABSTRACT METHODS

	/**
	 * Handle a click on the OK button.
	 **/

	protected abstract void okClick(ClickEvent e);

	/**
	 * Handle a click on the Cancel link.
	 */
	protected abstract void cancelClick(ClickEvent e);
}
