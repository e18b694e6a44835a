/*
 * Shows a warning message in a message field registered under the fixed name "-warning-".
 */
package com.bralatix.gwt.forms.client.fields;

import com.bralatix.gwt.forms.client.Form;
import com.bralatix.gwt.traction.client.props.GetProperty;

public final class WarningField extends MessageField {

	public WarningField() {
		super("-warning-");
	}

	/**
	 * Leaves all other attributes unapplied.
	 */
	@Override
	protected final void applyOtherAttributes(Form form, GetProperty get, String defaultClass) {
		// no need to do anything here.
	}

	public final void setWarningMessage(String message) {
		setMessage(message);
	}
}
