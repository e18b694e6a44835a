/*
 * Form field that shows a cancel link, with its text set from the configured "text" attribute. The
 * behaviour of the link is supplied from outside through addClickHandler.
 */
package com.bralatix.gwt.forms.client.fields;

import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.Anchor;
import com.bralatix.gwt.forms.client.Form;
import com.bralatix.gwt.traction.client.i18n;
import com.bralatix.gwt.traction.client.props.GetProperty;
import com.bralatix.gwt.traction.client.props.ParseProperty;

public class CancelField extends SpecialField<Anchor> {

  public CancelField() {
    super("-cancel-",new Anchor());
  }

  /** apply configuration
   * 
   */
  @Override
  public void applyAttributes(Form form, GetProperty attrs,String defaultClass) {
    super.applyAttributes(form,attrs,defaultClass);
    // Falls back to the localized "Cancel" label when no "text" attribute is configured.
    String text = ParseProperty.asString(attrs, "text", i18n.core.Cancel());
    widget.setText(text);
  }

  /** clients call this to bind the behavior part
   * 
   * @param handler
   */
  public void addClickHandler(ClickHandler handler) {
    // The HandlerRegistration returned by the anchor is not kept, so this handler cannot be
    // removed through this field.
    widget.addClickHandler(handler);
  }

}
