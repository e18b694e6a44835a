/*
 * Base for form widgets that write their values into a view state.
 */
package com.bralatix.gwt.view.client.controls;

import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.HasValue;
import com.bralatix.gwt.traction.client.ViewState;
import com.bralatix.gwt.view.client.ViewStateModifier;

public abstract class FormComposite extends Composite implements ViewStateModifier {

	/**
	 * Stores the widget's value as text under the given parameter name, or null when the widget
	 * holds no value.
	 */
	public void apply(ViewState state, String name, HasValue<?> has) {

		Object val = has.getValue();
		state.setParameter(name, val != null ? val.toString() : null);
	}
}
