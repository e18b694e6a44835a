/*
 * Lays out a form as a flow of fields and groups inside a FlowPanel, using the Group base to hold
 * and render fields. All server work goes to a CommonForm built from the same properties.
 * CommonForm starts in its building stage; render runs the base rendering and then marks the stage
 * ready, so field value changes are acted on only after that. Saving, template saving, drafts and
 * cancel each pass this form to CommonForm, which reads the field values through submit and calls
 * the forms service. Validation gathers every field's messages and shows them in one browser
 * alert.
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
import com.bralatix.gwt.forms.client.rpc.FormResult;
import com.bralatix.gwt.traction.client.PersonalDraft;
import com.bralatix.gwt.traction.client.TractionId;
import com.bralatix.gwt.traction.client.i18n;
import com.bralatix.gwt.traction.client.ui.ElementPanel;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The default form layout
 */
public class DefaultLayoutForm extends Group<FlowPanel, FlowPanel>
  implements Form {

  /** Form properties on creation of the form */
  private final HashMap<String, String> properties;

  /** Common form functionality */
  private final CommonForm common;

  /** Ctor */
  public DefaultLayoutForm(Schema schema, HashMap<String, String> properties, TractionId editTargetId,
      boolean hasErasePermissionForTarget, TractionId singleReclassificationTargetId) {
    super("", new FlowPanel());
    this.properties = properties;
    // CommonForm reads the title, class, width, button texts and feature flags from the schema
    // properties, and appends an fm-form- class taken from the form entry of this properties map.
    this.common = new CommonForm(properties, schema.getProperties(), editTargetId,
      hasErasePermissionForTarget, singleReclassificationTargetId);
    // getFileDrop creates the file drop on first call, so it only exists when this flag is set.
    if (FormManager.isFileDropSupported) {
      getWidget().add(common.getFileDrop());
    }
    addStyleName("fm"); // common form CSS style name
    addStyleName("fm-xml"); // default layout CSS style name
  }

  @Override
  public boolean isHtmlForm() {
    return false;
  }

  @Override
  public Widget getFormWidget() {
    return this;
  }

  /**
   * Returns the original form properties to allow saving draft form data, communicating properties,
   * i.e. {@link CommonForm#PROP_NAME_ON_SAVE_MODE}, {@link CommonForm#PROP_NAME_FORM}.
   */
  @Override
  public HashMap<String, String> getProperties() {
    return properties;
  }

  /** Returns the original form properties to allow saving draft form data */
  @Override
  public HashMap<String, String> getDraftProperties() {
    // Drafts are sent with the same map as regular saves, so both kinds of submission carry
    // identical form properties.
    return properties;
  }

  @Override
  public CommonForm getCommon() {
    return common;
  }

  public boolean isEntryEdit() {
    // An entry edit is recognised here by an fqid property, not by the editTargetId given to the
    // constructor.
    return properties.get("fqid") != null;
  }

  @Override
  public void addField(Field<?> field, SchemaElement definition) {
    super.addField(getFieldOrFieldRow(field, definition), definition);
  }

  @Override
  public void addGroup(Group<?, ?> group, FieldGroupDefinition definition) {
    super.addField(group, definition);
  }

  @Override
  public void doAfterBuild() {
    // The required-field note goes first in the container, and only when some field is required in
    // normal mode.
    if (hasRequiredField(Form.Mode.NORMAL)) {
      ElementPanel p = new ElementPanel("P");
      p.addStyleName("note");
      p.getElement().setInnerHTML("<span class=\"req\">*</span> "
        + i18n.core.form_required_field());
      container.insert(p, 0);
    }
  }

  @Override
  public void save(AsyncCallback<FormResult> callback) {
    common.save(this, callback);
  }

  @Override
  public void saveTemplate(AsyncCallback<FormResult> callback) {
    common.saveTemplate(this, callback);
  }

  @Override
  public void saveDraft(boolean isAutoSave, AsyncCallback<SaveDraftResult> callback) {
    common.saveDraft(this, isAutoSave, callback);
  }

  @Override
  public void cancel(AsyncCallback<PersonalDraft> callback) {
    common.cancel(this, callback);
  }

  @Override
  public boolean isValid(Form.Mode mode) {
    // Invalid styles from an earlier check are cleared first, so only fields that fail this pass
    // stay marked.
    clearErrors();
    ArrayList<String> errors = new ArrayList<String>();
    boolean valid = true;
    // Every field is checked even after one fails, with the same errors list passed to each, so
    // messages from all fields are gathered.
    for (Field<?> field : fields) {
      if (!field.isValid(mode, errors)) {
        valid = false;
      }
    }
    if (!valid) {
      if (errors.isEmpty()) { // generic message; XML schemas should not usually generate this
        setErrorMessage(i18n.core.form_error_message_complete_required_fields());
      } else {
        StringBuilder errormsg = new StringBuilder();
        for (String e: errors) {
          // Messages are joined with "\n" and no leading break; for example, two errors give
          // "a\nb".
          if (errormsg.length() > 0) {
            errormsg.append("\n");
          }
          errormsg.append(e);
        }
        setErrorMessage(errormsg.toString());
      }
    }
    return valid;
  }

  @Override
  public void setErrorMessage(String errormsg) {
    // Errors are shown in a blocking browser alert, which is why clearErrorMessage has nothing to
    // clear.
    Window.alert(errormsg);
  }

  @Override
  public void setWarningMessage(String warningMessage) {
    Window.alert(warningMessage);
  }

  public void clearErrorMessage() {
  }

  public void clearWarningMessage() {
  }

  private void clearErrors() {
    clearErrorMessage();
    clearFieldErrors();
  }

  public void clearFieldErrors() {
    for (Field<?> field : fields) {
      field.setInvalidStyle(false);
    }
  }

  @Override
  public void onGotNewSuggestions(SuggestField field) {
    // no op
  }

  @Override
  public void render(FormData data) {
    // finishRendering must come after super.render, so value changes fired while fields take their
    // initial data are ignored by CommonForm's handler.
    super.render(data);
    // after we are all done, mark rendering as done
    getCommon().finishRendering();
  }

  @Override
  public String getDefaultFieldClassName() {
    // FieldDefinition uses this class for each field or widget it adds to the form.
    return "w75";
  }

}
