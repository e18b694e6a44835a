package com.bralatix.gwt.forms.client.fields;

import com.bralatix.gwt.forms.client.Form;
import com.bralatix.gwt.traction.client.props.GetProperty;

/**
 * The StatusField is a message field named "-status-" that the Form uses to show
 * status and error messages.
 *
 */
public class StatusField extends MessageField {

    /**
     * Fixed name "-status-", which the Form uses to find this field.
     */
    public StatusField() {
        super("-status-");
    }

    /**
     * Here we ignore the other attributes, so the MessageField attribute handling is disabled.
     */
    @Override
    protected final void applyOtherAttributes(Form form, GetProperty get, String defaultClass) {
    }

    /**
     * Sets the given message as the error message shown by this field.
     */
    public final void setErrorMessage(String message) {
        // Error messages are shown exactly like other messages, with no separate styling here.
        setMessage(message);
    }
}
