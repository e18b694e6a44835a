/*
 * Implements FormContext by pairing a form's editor, read once in the constructor, with a new,
 * empty FieldBindings that each context owns for its whole life.
 */
package com.bralatix.gwt.forms.client;

import com.bralatix.gwt.forms.client.fields.FieldBindings;
import com.bralatix.gwt.traction.client.Editor;

public final class SimpleFormContext implements FormContext {

    private final FieldBindings bindings=new FieldBindings();

    private final Editor editor;

    public SimpleFormContext(final Form form) {
        editor=form.getCommon().getEditor();
    }

    @Override public final Editor getEditor() {
        return editor;
    }

    @Override public final FieldBindings getBindings() {
        return bindings;
    }
}
