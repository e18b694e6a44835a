/*
 * A button field with the fixed name "-save-" that SpecialField keeps out of rendering, submission
 * and validation. Its label comes from the "button" property, and click handlers attach directly
 * to the button.
 */
package com.bralatix.gwt.forms.client.fields;

import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.Button;
import com.bralatix.gwt.forms.client.Form;
import com.bralatix.gwt.traction.client.props.GetProperty;

public class SaveField extends SpecialField<Button> {
    public SaveField() {
        super("-save-", new Button());
    }

    @Override
    public void applyAttributes(Form form, GetProperty get, String defaultClass) {
        // The superclass attribute handling is skipped, and a missing "button" property leaves the
        // label as it is.
        String button = get.getProperty("button");
        if ( button != null ) {
            widget.setText(button);
        }
    }

    public void addClickHandler(ClickHandler handler) {
        widget.addClickHandler(handler);
    }
}
