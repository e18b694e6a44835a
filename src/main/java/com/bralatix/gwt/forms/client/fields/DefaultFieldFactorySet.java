package com.bralatix.gwt.forms.client.fields;

import com.google.gwt.core.client.GWT;
import com.bralatix.gwt.forms.client.FieldDefinition;
import com.bralatix.gwt.forms.client.FormContext;

/**
 * 
 * A field factory set maintains a set of field factories that know how to construct
 * different field types.
 * 
 */
public final class DefaultFieldFactorySet extends AbstractFieldFactorySet {

    public DefaultFieldFactorySet() {
        addFieldFactorySet(new AllNormalFields());
    }

    @Override
    public final Field<?> createField(String type, FormContext formctx, FieldDefinition definition) {
        // A null from the registered factories means the type is unknown.
        Field<?> fromFactory = super.createField(type, formctx, definition);
        if (fromFactory != null) {
            return fromFactory;
        }

        // no editor factory for this type, punt and default to textbox
        GWT.log("defaulting to textbox for field type=" + type);
        // Unknown types never fail; they fall back to a plain text box with the same name.
        return new TextBoxField(definition.getName());
    }

}
