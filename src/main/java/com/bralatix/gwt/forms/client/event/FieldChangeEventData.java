/*
 * Carries a changed field together with a map of string values, both stored as given and returned
 * unchanged by the getters, for handlers of a field change.
 */
package com.bralatix.gwt.forms.client.event;

import com.bralatix.gwt.forms.client.fields.Field;

import java.util.HashMap;

public class FieldChangeEventData {

    private final Field<?> mainField;
    private final HashMap<String,String> effectiveValues;

    public FieldChangeEventData(final Field<?> mainField,final HashMap<String,String> effectiveValues) {
        this.mainField=mainField;
        this.effectiveValues=effectiveValues;
    }

    public final Field<?> getField() {
        return mainField;
    }

    public final HashMap<String,String> getEffectiveValues() {
        return effectiveValues;
    }
}
