/*
 * Form field that shows and submits a PublishOnSubmitControl value. render and update both take
 * the first entry stored under the field's name and load it into the control as a
 * PublishOnSubmitValue. They then resync the toggle-class controller if one exists. submit writes
 * the publish flag and the user-modified flag. applyAttributes sets visibility and the label text,
 * and creates the toggle controller when a "toggleclass" property is given.
 */
package com.bralatix.gwt.forms.client.fields;

import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.shared.GwtEvent;
import com.google.gwt.event.shared.HandlerRegistration;
import com.bralatix.gwt.forms.client.FieldDefinition;
import com.bralatix.gwt.forms.client.Form;
import com.bralatix.gwt.forms.client.FormContext;
import com.bralatix.gwt.forms.client.rpc.FormData;
import com.bralatix.gwt.forms.client.rpc.UpdatedFormData;
import com.bralatix.gwt.traction.client.PublishOnSubmitValue;
import com.bralatix.gwt.traction.client.ViewContent;
import com.bralatix.gwt.traction.client.props.GetProperty;
import com.bralatix.gwt.traction.client.props.ParseProperty;
import com.bralatix.gwt.traction.client.ui.PublishOnSubmitControl;

import java.util.ArrayList;
import java.util.HashMap;

public class PublishOnSubmitField extends Field<PublishOnSubmitControl> {

  public static final class Factory implements FieldFactory<PublishOnSubmitControl> {
    public final Field<PublishOnSubmitControl> createField(FormContext formctx, FieldDefinition definition) {
      PublishOnSubmitField field=new PublishOnSubmitField(definition.getName());
      return field;
    }
  }

  /**
   * Adapter that lets ToggleClassController listen to the checkbox clicks and read the current
   * publish flag; events sent to fireEvent are dropped.
   */
  private final ToggleClassController.ToggleClassView toggleClassView = new ToggleClassController.ToggleClassView() {
    @Override
    public HandlerRegistration addClickHandler(ClickHandler handler) {
      return widget.addPublishOnSubmitCheckboxClickHandler(handler);
    }

    @Override
    public final boolean isToggleOn() {
      return widget.getValue().publishOnSubmit;
    }

    public final void fireEvent(GwtEvent<?> event) {
      // no-op      
    }
  };

  private ToggleClassController toggleController;  
  
  public PublishOnSubmitField(String name) {
    super(name, new PublishOnSubmitControl());
  }

  @Override
  public void applyAttributes(Form form, GetProperty p, String defaultClass) {
    super.applyAttributes(form,p,defaultClass);
    
    // The field is visible unless the "visible" property parses as false; a missing property means
    // visible.
    getWidget().setVisible(ParseProperty.asBoolean(p, "visible", true));

    String linkByNamesLabelText = p.getProperty("publishOnSubmitTextLabel");
    if (Field.isNotEmpty(linkByNamesLabelText)) {
      widget.setPublishOnSubmitLabelText(linkByNamesLabelText);
    }

    // setup a toggle class controller if the toggleclass attribute is present
    String toggleClass = p.getProperty("toggleclass");
    // The null check creates and sets up the controller only once, so a later applyAttributes call
    // with a different toggleclass has no effect.
    if (Field.isNotEmpty(toggleClass)&&toggleController==null) {    
      toggleController=new ToggleClassController();
      toggleController.setup(toggleClassView,form,toggleClass);
    }
    
  }

  @Override
  public void render(FormData data) {
    // just do what we do for updates and assume things stuck the right values
    // into the data HashMap
    set(data.data.get(getName()));
  }
  
  @Override
  public void submit(HashMap<String, String> values) {
    values.put(getName(), String.valueOf(widget.getValue().publishOnSubmit));
    // The user-modified flag goes under the namespaced key that ns builds from "modified", next to
    // the flag stored under the field name.
    values.put(ns("modified"), String.valueOf(widget.getValue().isUserModified));
  }
  
  @Override
  public void update(UpdatedFormData updatedValues) {
    set(updatedValues.data.get(getName()));
  }
  
  @Override
  public void setTabIndex(int tabIndex) {
    widget.setTabIndex(tabIndex);
  }
  
  @Override
  public boolean isSpecified() {
    // Always false, so this field never counts as filled in.
    return false;
  }

  private final void set(ArrayList<ViewContent> data) {
    // Missing or empty data leaves the control's current value and the toggle state unchanged.
    if (data==null||data.isEmpty()) {
      // not much we can do here
    } else {
      // The first entry must be a PublishOnSubmitValue, or the cast throws.
      widget.setValue((PublishOnSubmitValue)data.get(0));
      if (toggleController!=null) {
        toggleController.syncToggle();
      }      
    }      
  }
  
}
