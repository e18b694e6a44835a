package com.bralatix.gwt.forms.client.fields;

/** field showing the autosave status
 *
 */
public class AutoSaveField extends SpecialField<AutoSaveStatus> {
  
  public AutoSaveField() {
    // Fixed special name, not a form data field.
    super("-autosave-",new AutoSaveStatus());
  }

}
