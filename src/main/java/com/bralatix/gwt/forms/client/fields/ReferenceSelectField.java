/*
 * Single-select list field built from a field definition, with a factory so form definitions can
 * create it. All rendering and submitting are inherited from SingleSelectField, since the class
 * adds no overrides.
 */
package com.bralatix.gwt.forms.client.fields;

import com.bralatix.gwt.forms.client.FieldDefinition;
import com.bralatix.gwt.forms.client.FormContext;
import com.tractionsoftware.gwt.user.client.ui.SingleListBox;

public final class ReferenceSelectField extends SingleSelectField {

  public static final class Factory implements FieldFactory<SingleListBox> {

    @Override
    public final Field<SingleListBox> createField(FormContext formctx, FieldDefinition definition) {
      return new ReferenceSelectField(definition);
    }
    
  }
  
  public ReferenceSelectField(FieldDefinition d) {
    super (d);
  }

}
