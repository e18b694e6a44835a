/*
 * Checkbox field that treats two values as equal when the label-name parsing comparator ranks them
 * equal, rather than by exact string match; the factory builds it from the definition's name
 * alone.
 */
package com.bralatix.gwt.forms.client.fields;

import com.google.gwt.user.client.ui.CheckBox;
import com.bralatix.gwt.forms.client.FieldDefinition;
import com.bralatix.gwt.forms.client.FormContext;
import com.bralatix.gwt.traction.client.LabelName;

public class LabelCheckboxField extends CheckboxField {

    public final static class Factory implements FieldFactory<CheckBox> {

        @Override
        public Field<CheckBox> createField( FormContext formctx, FieldDefinition def ) {
            return new LabelCheckboxField( def.getName() );
        }
    }

    public LabelCheckboxField( String name ) {
        super( name );
    }

    @Override
    public boolean areEqual( String val1, String val2 ) {
        return LabelName.PARSING_COMPARATOR.compare( val1, val2 ) == 0;
    }
}
