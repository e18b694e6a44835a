/*
 * Single-select field whose options come from the form data or from the field definition. Its
 * selected option is matched to the submitted value with the label-name parsing comparator instead
 * of exact string equality. Only render is overridden; all other behaviour comes from
 * SingleSelectField.
 */
package com.bralatix.gwt.forms.client.fields;

import com.bralatix.gwt.forms.client.FieldDefinition;
import com.bralatix.gwt.forms.client.FormContext;
import com.bralatix.gwt.forms.client.rpc.FormData;
import com.bralatix.gwt.traction.client.LabelName;
import com.bralatix.gwt.traction.client.util.GwtUtil;
import com.tractionsoftware.gwt.user.client.ui.SingleListBox;

public class LabelSelectField extends SingleSelectField {

    public final static class Factory implements FieldFactory<SingleListBox> {

        @Override
        public final Field<SingleListBox> createField( FormContext formctx, FieldDefinition def ) {
            return new LabelSelectField( def );
        }
    }

    public LabelSelectField( FieldDefinition def ) {
        super( def );
    }

    @Override
    public void render( FormData data ) {

        // set the options
        addOptionsFromDataOrDefinition( data );

        // and then set the value based on the
        // submit values
        GwtUtil.setSelectedValue( widget, data.values.get( name ), LabelName.PARSING_COMPARATOR );
    }
}
