/*
 * Builds a field that wraps a widget of type T, from a form context and a field definition.
 */
package com.bralatix.gwt.forms.client.fields;

import com.google.gwt.user.client.ui.Widget;
import com.bralatix.gwt.forms.client.FieldDefinition;
import com.bralatix.gwt.forms.client.FormContext;

public interface FieldFactory<T extends Widget> {

  Field<T> createField(FormContext formctx, FieldDefinition definition);

}
