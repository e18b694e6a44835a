/*
 * A project picker field that wraps a project pill box and adds keyboard behaviour from the field
 * attributes. The Factory builds the pill box with a search that is set up from the definition's
 * "suggestions" property namespace. applyAttributes can register two key handlers: one saves the
 * form on Enter, and the other sends Enter or Escape to the editor's controls handler. The two
 * handler registrations are held in fields so that each is added at most once per load, and
 * onUnload removes them.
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

    @Override
    public Field<ProjectsControl> createField(FormContext formctx, FieldDefinition definition) {
      // The field name comes from the definition, and the control wraps a pill box built by the
      // helpers below.
      return new ProjectsField(definition.getName(), new ProjectsControl(createProjectPillBox(definition)));
    }

    private final ProjectPillBox createProjectPillBox(FieldDefinition definition) {
      return ProjectPillBox.createInstance(createProjectSearch(definition), Project.getNameAsValue());
    }

    private final ProjectSearch createProjectSearch(FieldDefinition definition) {
      return SimpleSuggestBoxFactory.createForProject(definition.getProperties().getNamespace("suggestions"));
    }
  }

  private HandlerRegistration keyActionRegistration = null;
  private HandlerRegistration pillBoxKeyActionRegistration = null;
  /**
   * These flags are only ever ORed to true in applyAttributes and are not cleared in onUnload, so
   * a true value from an earlier apply still holds after later applies.
   */
  private boolean enterToSave = false;
  private boolean escToCancel = false;

  /**
   * Read by getEmptyValue for the superclass.
   */
  private String emptyValue;

  public ProjectsField(String name, ProjectsControl projectControl) {
    super(name, projectControl);
  }

  @Override
  public void applyAttributes(Form form, GetProperty get, String defaultClass) {
    widget.setEmptyMessage(ParseProperty.asString(get, "empty-message", ""));

    // Without an "empty-value" attribute, the empty value is "*".
    emptyValue = ParseProperty.asString(get, "empty-value", "*");

    // The null check keeps a repeated applyAttributes from stacking a second Enter-to-save
    // handler; "submit-form" is on unless set to false.
    if (pillBoxKeyActionRegistration == null) {
      if (ParseProperty.asBoolean(get, "submit-form", true)) {
        pillBoxKeyActionRegistration = widget.pillbox.addKeyActionHandler(new FormSubmitPillBoxKeyActionHandler(form));
      }
    }

    enterToSave = enterToSave || ("save".equals(ParseProperty.asString(get, "onenter", null)));
    escToCancel = escToCancel || ("cancel".equals(ParseProperty.asString(get, "onesc", null)));
    // With both "submit-form" and "onenter=save" set, a single Enter runs only the controls
    // handler's onSave.
    if (enterToSave || escToCancel) {
      // Added at most once, and only after "onenter=save" or "onesc=cancel" has been seen.
      if (keyActionRegistration == null) {
        keyActionRegistration = widget.pillbox.addKeyActionHandler(new FormSubmitOrCancelPillBoxKeyActionHandler(form));
      }
    }

    // The superclass applies its own attributes last, after this field's key handlers are in
    // place.
    super.applyAttributes(form, get, defaultClass);
  }

  private final class FormSubmitPillBoxKeyActionHandler implements KeyActionHandler {

    private final Form form;

    private FormSubmitPillBoxKeyActionHandler(Form form) {
      this.form = form;
    }

    @Override
    public void onKeyAction(KeyActionEvent event) {
      // Steps aside when enterToSave is set, so the controls handler's onSave runs in place of
      // form.save.
      if (event.getNativeKeyCode() == KeyCodes.KEY_ENTER && !enterToSave) {
        form.save(false, null);
      }
    }

  }

  private final class FormSubmitOrCancelPillBoxKeyActionHandler implements KeyActionHandler {

    private final Form form;

    private FormSubmitOrCancelPillBoxKeyActionHandler(Form form) {
      this.form = form;
    }

    @Override
    public final void onKeyAction(KeyActionEvent event) {
      // The controls handler is looked up again on every key event rather than stored when the
      // handler is built.
      final Editor.ControlsHandler formControlsHandler = form.getCommon().getEditor().getFormControlsHandler();
      switch (event.getNativeKeyCode()) {
      case KeyCodes.KEY_ENTER:
        if (enterToSave) {
          formControlsHandler.onSave();
        }
        break;
      case KeyCodes.KEY_ESCAPE:
        if (escToCancel) {
          formControlsHandler.onCancel();
        }
        break;
      default:
        break;
      }

    }
  }

  @Override
  protected final String getEmptyValue() {
    return emptyValue;
  }

  /**
   * Both registrations may still be null here if the matching attribute was never enabled. They
   * are reset to null, so a later apply registers them again.
   */
  @Override
  public void onUnload() {
    super.onUnload();
    removeHandler(pillBoxKeyActionRegistration);
    removeHandler(keyActionRegistration);
    pillBoxKeyActionRegistration = null;
    keyActionRegistration = null;
  }
}
