/*
 * Copies a string field's value into a hidden input each time the field fires a value change
 * event.
 */
package com.bralatix.gwt.traction.client.ui;

import com.google.gwt.dom.client.InputElement;
import com.google.gwt.event.logical.shared.HasValueChangeHandlers;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;

/**
 * A simple class that synchronizes a hidden field with a text box.
 * 
 */
public class SyncHidden implements ValueChangeHandler<String> {

  private InputElement hidden;
  
  /**
   * The new instance is not returned; the field's handler registration is what keeps it reachable.
   */
  public static final void bind(HasValueChangeHandlers<String> field, InputElement hidden) {
    establishBinding(field, hidden);
  }
  
  private static final SyncHidden establishBinding(HasValueChangeHandlers<String> field, InputElement hidden) {
    return new SyncHidden(field, hidden);
  }
  
  private SyncHidden(HasValueChangeHandlers<String> field, InputElement hidden) {
    this.hidden = hidden;
    field.addValueChangeHandler(this);
  }
  
  /**
   * Only change events write to the hidden input, so it keeps its old value until the field first
   * fires.
   */
  public void onValueChange(ValueChangeEvent<String> event) {
    this.hidden.setValue(event.getValue());
  }
}
