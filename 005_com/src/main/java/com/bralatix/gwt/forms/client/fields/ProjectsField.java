/*
 * Form field for picking projects through a pillbox backed by a project suggestion search. The
 * Factory builds the search from the definition's "suggestions" properties. applyAttributes reads
 * the empty message, the empty value and key behaviour. Enter can save the form directly, and
 * "onenter"/"onesc" can route Enter and Escape through the editor's form controls handler. Each
 * key handler is registered at most once and released in onUnload.
 */
package com.bralatix.gwt.forms.client.fields;

import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.event.shared.HandlerRegistration;
import com.bralatix.gwt.forms.client.FieldDefinition;
import com.bralatix.gwt.forms.client.Form;
import com.bralatix.gwt.forms.client.FormContext;
import com.bralatix.gwt.pillbox.client.ProjectPillBox;
import com.bralatix.gwt.traction.client.Editor;
import com.bralatix.gwt.traction.client.Project;
import com.bralatix.gwt.traction.client.controls.ProjectSearch;
import com.bralatix.gwt.traction.client.controls.SimpleSuggestBoxFactory;
import com.bralatix.gwt.traction.client.event.KeyActionEvent;
import com.bralatix.gwt.traction.client.event.KeyActionHandler;
import com.bralatix.gwt.traction.client.props.GetProperty;
import com.bralatix.gwt.traction.client.props.ParseProperty;

public class ProjectsField extends AbstractProjectsComboBoxField {
    
  public static class Factory implements FieldFactory<ProjectsControl> {

    public Field<ProjectsControl> createField(FormContext formctx, FieldDefinition definition) {  

      ProjectSearch search=SimpleSuggestBoxFactory.createForProject(definition.getProperties().getNamespace("suggestions"));
      // Pill values come from Project.getNameAsValue().
      ProjectPillBox projectPillBox = ProjectPillBox.createInstance(search, Project.getNameAsValue());
      
      return new ProjectsField(definition.getName(),new ProjectsControl(projectPillBox));
    }

  }

  /**
   * Static handler that calls form.save(null) on Enter, whatever the "onenter" attribute says.
   */
  private static final class FormSubmitPillBoxKeyActionHandler implements KeyActionHandler {

    private final Form form;
    
    private FormSubmitPillBoxKeyActionHandler(Form form) {
      this.form=form;
    }
    
    public void onKeyAction(KeyActionEvent event) {
      if ( event.getNativeKeyCode() == KeyCodes.KEY_ENTER ) { 
        form.save(null);
      }
    }
  }
  
  /**
   * An inner class, so it reads the field's current enterToSave and escToCancel flags at key time,
   * not at registration.
   */
  private final class FormSubmitOrCancelPillBoxKeyActionHandler implements KeyActionHandler {

    private final Form form;

    private FormSubmitOrCancelPillBoxKeyActionHandler(Form form) {
      this.form=form;
    }
    
    public final void onKeyAction(KeyActionEvent event) {

      // save or cancel through the editor's form controls handler, when enabled
      Editor.ControlsHandler formControlsHandler = form.getCommon().getEditor().getFormControlsHandler();
      switch ( event.getNativeKeyCode() ) {
        case KeyCodes.KEY_ESCAPE: 
          if (escToCancel) {
            formControlsHandler.onCancel();
          }
          break;
        case KeyCodes.KEY_ENTER:
          if (enterToSave) {
            formControlsHandler.onSave();            
          }
          break;        
      }
    }
  }

  private HandlerRegistration keyActionRegistration=null;
  private HandlerRegistration pillBoxKeyActionRegistration=null;
  
  private boolean enterToSave=false;
  private boolean escToCancel=false;
  
  private String emptyValue;
  
  public ProjectsField(String name, ProjectsControl projectsControl) {
    super(name, projectsControl);
  }

  public void applyAttributes(Form form, GetProperty p, String defaultClass) {

    widget.setEmptyMessage(ParseProperty.asString(p, "empty-message",""));
    // Defaults to "*" when the attribute is missing. The superclass reads it through
    // getEmptyValue.
    emptyValue = ParseProperty.asString(p, "empty-value","*");
    
    // This guard keeps repeated applyAttributes calls from adding a second submit handler.
    // "submit-form" defaults to true.
    if (pillBoxKeyActionRegistration==null) {
      boolean submitForm = ParseProperty.asBoolean(p, "submit-form", true);
      if (submitForm) {
        pillBoxKeyActionRegistration = widget.pillbox.addKeyActionHandler(new FormSubmitPillBoxKeyActionHandler(form));
      }
    }

    // field attributes for this field
    enterToSave = enterToSave || "save".equals(ParseProperty.asString(p, "onenter", null));
    escToCancel = escToCancel || "cancel".equals(ParseProperty.asString(p, "onesc", null));    
    
    // Registered separately from the submit-form handler, so both can be attached to the same
    // pillbox.
    if ((enterToSave||escToCancel) && keyActionRegistration==null) {
      keyActionRegistration = widget.pillbox.addKeyActionHandler(new FormSubmitOrCancelPillBoxKeyActionHandler(form));
    }
  
    // The superclass applies its own attributes only after the values above are set.
    super.applyAttributes(form, p, defaultClass);
  }
  
  @Override
  protected final String getEmptyValue() {
    return emptyValue;
  }
  
  public void onUnload() {
    super.onUnload();
    
    // Either registration may still be null if its handler was never added.
    removeHandler(pillBoxKeyActionRegistration);
    removeHandler(keyActionRegistration);
    
  }
  
}
