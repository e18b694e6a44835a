/*
 * Builds a schema-driven form as a flow-panel group and hands saving, template saving, draft
 * saving and post-render work to a CommonForm built from the same properties map. Fields and
 * nested groups go through the inherited Group addField. After building, a required-field note is
 * put at the top when any field is required in NORMAL mode. Validation clears field error styles,
 * asks every field to validate into one shared error list, and reports failures in a browser
 * alert. Because messages are shown only as alerts, clearing an error message has nothing to do.
 */
package com.bralatix.gwt.forms.client;

import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Widget;
import com.bralatix.gwt.forms.client.fields.Field;
import com.bralatix.gwt.forms.client.fields.SuggestField;
import com.bralatix.gwt.forms.client.layout.Group;
import com.bralatix.gwt.forms.client.rpc.FormData;
import com.bralatix.gwt.forms.client.rpc.SaveDraftResult;
import com.bralatix.gwt.forms.client.rpc.SetFormDataResult;
import com.bralatix.gwt.traction.client.TractionId;
import com.bralatix.gwt.traction.client.i18n;
import com.bralatix.gwt.traction.client.ui.ElementPanel;

import java.util.ArrayList;
import java.util.HashMap;

public class DefaultLayoutForm extends Group<FlowPanel, FlowPanel> implements Form {
  
  private final HashMap<String, String> properties;
  private final CommonForm common;
  
  public DefaultLayoutForm (Schema schema, HashMap<String, String> properties,
                            TractionId editTargetId,
                            boolean hasErasePermissionForTarget,
                            TractionId singleReclassificationTargetId) {
    super("", new FlowPanel());
    this.properties = properties;
    common = new CommonForm(properties, schema.getProperties(),
                            editTargetId, hasErasePermissionForTarget, singleReclassificationTargetId);
    // Added only when file drops are supported, and before any field, so it comes first in the
    // panel.
    if (FormManager.isFileDropSupported) getWidget().add(common.getFileDrop());
    addStyleName("fm");
    addStyleName("fm-xml");
  }

  @Override
  public boolean isHtmlForm() { return false; }

  @Override
  public Widget getFormWidget() { return this; }

  @Override
  public HashMap<String, String> getProperties() { return properties; }

  @Override
  public HashMap<String, String> getDraftProperties() { return properties; }
  
  @Override
  public CommonForm getCommon() { return common; }
  
  public boolean isEntryEdit() {
    // The form counts as editing an entry whenever an "fqid" key maps to a non-null value; an
    // empty string still counts.
    return properties.get("fqid") != null;
  }
  
  @Override
  public void addField(Field<?> field, SchemaElement definition) {
    // The field passes through getFieldOrFieldRow before the inherited addField, so the widget
    // placed in the layout may differ from the field passed in.
    super.addField(getFieldOrFieldRow(field, definition), definition);
  }
  
  @Override
  public void addGroup(Group<?, ?> group, FieldGroupDefinition definition) {
    // Groups skip that wrapping step and go straight to the inherited addField.
    super.addField(group, definition);
  }
  
  @Override
  public void doAfterBuild() {
    // Add a notice at the top if any of the fields are required.
    if (hasRequiredField(Mode.NORMAL)) {
      ElementPanel p = new ElementPanel("P");
      p.addStyleName("note");
      p.getElement().setInnerHTML("<span class=\"req\">*</span> " + i18n.core.form_required_field());
      // Index 0 puts the note above everything already in the container.
      container.insert(p, 0);
    }
  }
  
  @Override
  public void save(boolean resetting, AsyncCallback<SetFormDataResult> callback) {
    common.save(this, resetting, callback);
  }

  @Override
  public void saveTemplate(boolean resetting, AsyncCallback<SetFormDataResult> callback) {
    common.saveTemplate(this, resetting, callback);
  }

  @Override
  public void saveDraft(boolean resetting, boolean isAutoSave, AsyncCallback<SaveDraftResult> callback) {
    common.saveDraft(this, resetting, isAutoSave, callback);
  }
  
  @Override
  public boolean isValid(Mode mode) {
    clearErrors();
    ArrayList<String> errors = new ArrayList<>();
    boolean valid = true;
    // No short circuit: every field is checked, so each invalid field adds its messages and its
    // own error state in one pass.
    for (Field<?> field : fields) {
      if (!field.isValid(mode, errors)) valid = false;
    }
    if (!valid) {
      // A field can fail without adding a message; then the generic "complete required fields"
      // text is shown instead.
      if (errors.isEmpty()) {
        setErrorMessage(i18n.core.form_error_message_complete_required_fields());
      } else {
        StringBuilder errormsg = new StringBuilder();
        for (String e : errors) { 
          // Messages are joined with a line break, so two errors "a" and "b" become "a\nb".
          if (errormsg.length() > 0) errormsg.append("\n");
          errormsg.append(e);
        }
        setErrorMessage(errormsg.toString());
      }
    }
    return valid;
  }
  
  @Override
  public void setErrorMessage(String errormsg) {
    Window.alert(errormsg);
  }
  
  @Override
  public void setWarningMessage(String warningMessage) {
    Window.alert(warningMessage);
  }
  
  public void clearErrorMessage() {
    // nothing to do
  }
  
  public void clearWarningMessage() {
    // nothing to do
  }
  
  private void clearErrors() {
    clearErrorMessage();
    clearFieldErrors();
  }
    
  /**
   * Resets the invalid style on every field, so marks from an earlier validation do not linger.
   */
  public void clearFieldErrors() {
    for (Field<?> field : fields) {
      field.setInvalidStyle(false);
   }
  }
  
  @Override
  public void onGotNewSuggestions(SuggestField field) {
    // nothing to do
  }

  @Override
  public void render(FormData data) {
    // Fields are rendered with the data first, and only then does CommonForm finish rendering.
    super.render(data);
    getCommon().finishRendering();
  }
  
  @Override
  public String getDefaultFieldClassName() {
    // CSS class name the fields fall back to when none is given.
    return "w75";
  }
}
