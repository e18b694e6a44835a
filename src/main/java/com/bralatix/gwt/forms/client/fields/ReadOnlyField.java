/*
 * Label-backed field that displays the string stored under its name on both render and update, and
 * adds nothing on submit. isSpecified always returns true, so the field never reports a missing
 * value.
 */
package com.bralatix.gwt.forms.client.fields;

import com.google.gwt.user.client.ui.Label;
import com.bralatix.gwt.forms.client.FieldDefinition;
import com.bralatix.gwt.forms.client.FormContext;
import com.bralatix.gwt.forms.client.rpc.FormData;
import com.bralatix.gwt.forms.client.rpc.UpdatedFormData;

import java.util.HashMap;

public class ReadOnlyField extends Field<Label> {

  public static final class Factory implements FieldFactory<Label> {

    @Override
    public Field<Label> createField(FormContext formctx, FieldDefinition definition) {
      return new ReadOnlyField(definition.getName());
    }
  }
  
  
  public ReadOnlyField(String name) {
    super(name, new Label());
  }

  @Override
  public void render(FormData data) {
    set(data.values);
  }

  public void submit(HashMap<String, String> values) {
  }

  @Override
  public boolean isSpecified() {
    return true;
  }
  
  public void update(UpdatedFormData updatedValues) {
    set(updatedValues.values);
  }

  private final void set(HashMap<String, String> values) {
    // When the key is absent, values.get returns null, and that null is passed directly to the
    // label.
    widget.setText(values.get(name));
  }
  
  
}
