package com.bralatix.gwt.forms.client.fields;

import com.google.gwt.user.client.ui.Widget;
import com.bralatix.gwt.forms.client.FieldDefinition;
import com.bralatix.gwt.forms.client.FormContext;

/**
 * Chooses the field or widget to create by field name.
 */
public interface FieldFactorySet {

  /**
   * Creates and returns a Field implementation for the given name and
   * definition.
   */
  Field<?> createField(String name, FormContext formctx, FieldDefinition definition);

  /**
   * Create a standalone widget. The name provided is a field name, as if it were from
   * XmlForm.
   */
  Widget createWidget(String name, FormContext formctx, FieldDefinition definition);

}
