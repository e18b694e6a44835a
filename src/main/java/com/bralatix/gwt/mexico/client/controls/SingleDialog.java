/*
 * Shows one SubscriptionControls panel for a single subscription type. show resets the controls,
 * fills them from the fetched subscriptions using the target's display name, restores default
 * values and shows the dialog with the profile that update returned. okClick applies the choices
 * to the target's subject under the same type and posts a copy of the list.
 */
package com.bralatix.gwt.mexico.client.controls;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.user.client.ui.UIObject;
import com.bralatix.gwt.traction.client.Subscription;

import java.util.ArrayList;

/**
 * Singular notification option pop up for a single subscription type.
 **/

public class SingleDialog extends SubscriptionDialog<SubscriptionTarget> {

	protected ArrayList<Subscription> subs;
	protected SubscriptionControls	  controls;
	protected int		 	  type; 

	/**
	 * choice is both the controls' type and the type okClick writes; passing null means no tab
	 * label is marked.
	 */
	public SingleDialog(int choice, String text) {
		controls = new SubscriptionControls(choice, null);
		type = choice;
		dialog.setText(text);
		main.insert(controls, 0);
	}

	@Override
	public void show(
		SubscriptionTarget	 target,
		UIObject 		 near, 
		ArrayList<Subscription>  subs,
		int			 selectTab
	) {
		this.target = target;
		this.subs   = subs;

		// Reset controls.

		controls.reset();

		// Update controls.

		String curprofile = null;

		// The controls get the display name, while okClick keys on getSubject; for projects these
		// differ, name against id.
		curprofile = controls.update(subs, target.getSubjectName());

		// Reselect last selected value.
	
		controls.selectDefaultValues(); 

		// Display.

		controls.refreshAndSelectProfileThenShow(this, curprofile, near);
	}

	@Override
	public void okClick(ClickEvent e) {
		// A new list is built, so the list object stored by show is not changed by
		// modifySubscriptions.
		ArrayList<Subscription> modify = new ArrayList<Subscription>(subs);

        	controls.modifySubscriptions(modify, type, target.getSubject());

		okSubscriptions(modify);
	}
}
