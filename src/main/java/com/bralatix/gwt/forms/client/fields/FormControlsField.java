/*
 * Wraps a new FormControls widget, named "-controls-", and gives it the handler passed in.
 */
package com.bralatix.gwt.forms.client.fields;

public class FormControlsField extends SpecialField<FormControls> {

  public FormControlsField(FormControls.Handler handler) {
    super("-controls-", new FormControls());
    this.widget.setHandler(handler);
  }
}
