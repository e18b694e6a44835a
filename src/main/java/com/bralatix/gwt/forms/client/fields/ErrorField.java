/*
 * Message field for form errors, fixed to the name -error-, that ignores extra attributes and
 * shows its text through the inherited setMessage.
 */
package com.bralatix.gwt.forms.client.fields;

import com.bralatix.gwt.forms.client.Form;
import com.bralatix.gwt.traction.client.props.GetProperty;

public final class ErrorField extends MessageField {
	
	public ErrorField() {
		super("-error-");
	}

	@Override
	protected final void applyOtherAttributes(final Form form, final GetProperty get, final String defaultClass) {}
	
	public final void setErrorMessage(final String message) {
		setMessage(message);
	}
}
