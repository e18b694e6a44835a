package com.bralatix.gwt.forms.client.fields;

import com.google.gwt.user.client.ui.Widget;
import com.bralatix.gwt.forms.client.Form;
import com.bralatix.gwt.forms.client.rpc.FormData;
import com.bralatix.gwt.forms.client.rpc.UpdatedFormData;

import java.util.HashMap;

/**
 * This class is used as the superclass of certain "special" fields, which do not
 * participate in the normal dance of the field data.
 *
 */
public abstract class SpecialField<T extends Widget> extends Field<T> {

    /**
     * Subclasses hold no form data: render, submit and update do nothing, and the field always
     * counts as specified and valid.
     */
    public SpecialField(String name, T widget) {
        super(name, widget);
    }

    @Override
    public void render(FormData data) {
    }

    @Override
    public void submit(HashMap<String, String> values) {
    }

    @Override
    public boolean isSpecified() {
        return true;
    }

    @Override
    public String getValidationError(Form.Mode mode) {
        return null;
    }

    @Override
    public void update(UpdatedFormData updatedValues) {
    }
}
