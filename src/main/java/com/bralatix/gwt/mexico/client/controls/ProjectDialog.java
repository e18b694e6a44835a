/*
 * Project version of the single-option dialog: type 3 controls under the project heading. OK
 * applies the same choices twice, to the target's subject and to its attachment folder, and then
 * posts the list.
 */
package com.bralatix.gwt.mexico.client.controls;

import com.google.gwt.event.dom.client.ClickEvent;
import com.bralatix.gwt.traction.client.Subscription;
import com.bralatix.gwt.traction.client.i18n;

import java.util.ArrayList;

/**
 * Small, single notification option pop up for projects.
 **/

public class ProjectDialog extends SingleDialog {

	public ProjectDialog() {
		// 3 is the project type and becomes both the controls' type and the type written in
		// okClick.
		super(3, i18n.core.subscriptions_dialog_settings_heading_project());
	}

	/**
	 * Postback subscription choices.
	 **/

	@Override
	public void okClick(ClickEvent e) {
		// Both updates read the same checkbox state, so project and attachment subscriptions are
		// set alike: for subject p7, type 6 is also written for "attachments/p7/".
		ArrayList<Subscription> modify = new ArrayList<Subscription>(subs);

		// Project subscription.

        	controls.modifySubscriptions(modify, type, target.getSubject());
		
		// Project attachments.

		controls.modifySubscriptions(modify, 6,  "attachments/"+target.getSubject()+"/");

		okSubscriptions(modify);
	}
}
