/*
 * Builds an edit form whose layout is author-written HTML. The constructor parses that HTML into
 * the panel. Fields and special controls are placed into it later by looking up per-name placement
 * properties in a shared map. doAfterBuild creates the controls named by reserved keys such as
 * "-save-" and "-cancel-", wires their clicks to the user-action callbacks, and then empties that
 * map. Any field added afterwards finds no placement and is only logged. Rendering, submitting,
 * resetting and updating fan out over every added field, while validation counts only fields
 * actually placed. Saving, drafting and cancelling are delegated to a shared CommonForm.
 */
package com.bralatix.gwt.forms.client;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.HTMLPanel;
import com.google.gwt.user.client.ui.HasText;
import com.google.gwt.user.client.ui.Widget;
import com.bralatix.gwt.forms.client.fields.AutoSaveField;
import com.bralatix.gwt.forms.client.fields.CancelField;
import com.bralatix.gwt.forms.client.fields.ErrorField;
import com.bralatix.gwt.forms.client.fields.Field;
import com.bralatix.gwt.forms.client.fields.FormControls;
import com.bralatix.gwt.forms.client.fields.FormControlsField;
import com.bralatix.gwt.forms.client.fields.NewField;
import com.bralatix.gwt.forms.client.fields.PreviewField;
import com.bralatix.gwt.forms.client.fields.SaveDraftField;
import com.bralatix.gwt.forms.client.fields.SaveField;
import com.bralatix.gwt.forms.client.fields.SuggestField;
import com.bralatix.gwt.forms.client.fields.WarningField;
import com.bralatix.gwt.forms.client.layout.Group;
import com.bralatix.gwt.forms.client.rpc.FormData;
import com.bralatix.gwt.forms.client.rpc.FormResult;
import com.bralatix.gwt.forms.client.rpc.UpdatedFormData;
import com.bralatix.gwt.traction.client.PersonalDraft;
import com.bralatix.gwt.traction.client.TractionId;
import com.bralatix.gwt.traction.client.i18n;
import com.bralatix.gwt.traction.client.props.GetProperty;
import com.bralatix.gwt.traction.client.util.GwtUtil;

import java.util.ArrayList;
import java.util.HashMap;

/**
For customized layout forms authored in HTML.
*/
public class AuthoredLayoutForm extends HTMLPanel implements Form, FormControls.Handler {

    /**
     * Receives the form's user actions. A callback fires only while controls are enabled, and
     * onSave fires only after the form validates in normal mode.
     */
    public interface Handler {

        void onSave(AuthoredLayoutForm form);

        void onCancel(AuthoredLayoutForm form);

        void onPreview(AuthoredLayoutForm form);

         void onSaveDraft(AuthoredLayoutForm form);

         void onDelete(AuthoredLayoutForm form);
    }

    /**
     * Every field and group passed to addField, whether or not it was placed in the HTML.
     */
    protected ArrayList<Field<?>> fields = new ArrayList<Field<?>>();
    /**
     * Fields that Form.tryToAddField placed, including the special controls; isValid uses it to
     * skip unplaced fields.
     */
    protected ArrayList<Field<?>> fieldsInLayout = new ArrayList<Field<?>>();
    private final HashMap<String,String> properties;
    /**
     * Maps field names and reserved keys such as "-save-" to placement properties; it is emptied
     * at the end of doAfterBuild.
     */
    private final HashMap<String,? extends GetProperty> htmlFieldPropertiesSet;

    /**
     * Null until setHandler is called, so user actions do nothing before then.
     */
    private Handler handler = null;

    /**
     * These controls are created in doAfterBuild only when the HTML declares their reserved key;
     * otherwise they stay null, hence the null checks elsewhere.
     */
    private NewField newField;
    private ErrorField errorField;
    private WarningField warningField;
    private SaveField saveField;
    private CancelField cancelField;
    private PreviewField previewField;
    private SaveDraftField saveDraftField;
    /**
     * Filled from the "-status-" key using the error field type; getStatusWidget returns it and
     * may return null.
     */
    private ErrorField statusField;
    private FormControlsField controlsField;

    private final CommonForm common;

    /**
     * Whether the form controls currently respond to user actions.
     */
    private boolean controlsEnabled = true;

    /**
     * The HTML is parsed by the panel superclass; the target id, erase permission and
     * reclassification target are only forwarded to the CommonForm.
     */
    public AuthoredLayoutForm(Schema schema,HashMap<String,String> properties,
                              HashMap<String,? extends GetProperty> htmlFieldPropertiesSet,
                              String html,
                              TractionId editTargetId,boolean hasErasePermissionForTarget,TractionId singleReclassificationTargetId) {

        super(html);
        this.properties = properties;
        this.htmlFieldPropertiesSet = htmlFieldPropertiesSet;
        GWT.log("Using extended field propertes " + htmlFieldPropertiesSet);

        this.common = new CommonForm(properties, schema.getProperties(), editTargetId, hasErasePermissionForTarget,singleReclassificationTargetId);

        // Inserted at index 0 of the panel's own element, so the drop area precedes all authored
        // content.
        if (FormManager.isFileDropSupported) {
            // Add fileDrop to top of the form
            insert(common.getFileDrop(),getElement(),0,true);
        }
        
        addStyleName("fm");
        addStyleName("fm-html");

    }


    @Override
    public Widget getFormWidget() {
        return this;
    }

    public HasText getStatusWidget() {
        return statusField;
    }

    @Override
    public boolean isHtmlForm() {
        return true;
    }


    @Override
    public HashMap<String,String> getProperties() {
        return properties;
    }

    /**
     * Works on a copy so that dropping "output" leaves the form's own properties intact; for
     * example {output=a, x=1} yields {x=1}.
     */
    @Override
    public HashMap<String, String> getDraftProperties() {
        HashMap<String,String> ret = new HashMap<String,String>(properties);
        ret.remove("output");
        return ret;
    }

    @Override
    public CommonForm getCommon() {
        return common;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    /**
     * The flag gates every user-action callback, so preview and delete clicks are ignored while
     * disabled even though those controls are not greyed out here.
     */
    public void setControlsEnabled(boolean enabled) {
        this.controlsEnabled = enabled;

        if (saveField != null) {
            GwtUtil.setEnabled(saveField.getWidget(), enabled);
        }

        if (saveDraftField != null) {
            GwtUtil.setEnabled(saveDraftField.getWidget(), enabled);
        }

        if (cancelField != null) {
            GwtUtil.setEnabled(cancelField.getWidget(), enabled);
        }

        if (controlsField != null) {
            controlsField.widget.setControlsEnabled(enabled);
        }
    }

     /**
      * Line breaks become <br> tags in the error field; without an error field, a non-null message
      * falls back to an alert and null does nothing.
      */
     @Override
     public void setErrorMessage(String msg) {
         if (errorField != null) {
             errorField.setErrorMessage(GwtUtil.lineBreaksToBrs(msg));
         } else if (msg != null){
             Window.alert(msg);
         }
     }

     public void clearErrorMessage() {
        setErrorMessage(null);
     }

    /**
     * Clears the form-level message and every field's invalid style before a new validation pass.
     */
    private void clearErrors() {
        clearErrorMessage();
        clearFieldErrors();
    }

    @Override
    public void setWarningMessage(String msg) {
        if (warningField != null) {
            warningField.setWarningMessage(GwtUtil.lineBreaksToBrs(msg));
        } else if (msg != null){
            Window.alert(msg);
        }
    }

     public void clearWarningMessage() {
        setWarningMessage(null);
     }

    /**
     * Each reserved control is optional and created only if its key is present; this must run
     * after all fields are added, because the placement map is cleared at the end.
     */
    @Override
    public void doAfterBuild() {

        System.err.println("extendedFieldProperties: " + htmlFieldPropertiesSet);

        GetProperty newFieldProps = htmlFieldPropertiesSet.get("-new-");

        if (newFieldProps != null) {
            newField = new NewField();
            insertField(newFieldProps,newField);
        }

        GetProperty errorProps = htmlFieldPropertiesSet.get("-error-");

        if (errorProps != null) {
            errorField = new ErrorField();
            insertField(errorProps,errorField);
        }

        GetProperty warningData = htmlFieldPropertiesSet.get("-warning-");

        if (warningData != null) {
            warningField = new WarningField();
            insertField(warningData,warningField);
        }


        GetProperty saveData = htmlFieldPropertiesSet.get("-save-");

        if (saveData != null) {
            saveField = new SaveField();
            // Clicks go through onSave and the other action methods, so the controlsEnabled check
            // also applies to these buttons.
            saveField.addClickHandler(new ClickHandler() { public void onClick(ClickEvent event) {
                onSave();
            }});
            common.applyTabIndex(saveData,saveField);
            insertField(saveData,saveField);
        }

        GetProperty previewData = htmlFieldPropertiesSet.get("-preview-");

        if (previewData != null) {
            previewField = new PreviewField();
            previewField.addClickHandler(new ClickHandler() { public void onClick(ClickEvent event) {
                onPreview();
            }});
            common.applyTabIndex(previewData,previewField);
            insertField(previewData,previewField);
        }

        GetProperty saveDraftData = htmlFieldPropertiesSet.get("-savedraft-");

        if (saveDraftData != null) {
            saveDraftField = new SaveDraftField();
            saveDraftField.addClickHandler(new ClickHandler() { public void onClick(ClickEvent event) {
                onSaveDraft();
            }});
            common.applyTabIndex(saveDraftData,saveDraftField);
            insertField(saveDraftData,saveDraftField);
        }


        GetProperty cancelData = htmlFieldPropertiesSet.get("-cancel-");

        if (cancelData != null) {
            cancelField = new CancelField();
            cancelField.addClickHandler(new ClickHandler() { public void onClick(ClickEvent event) {
                onCancel();
            }});
            insertField(cancelData,cancelField);
        }


        GetProperty statusData = htmlFieldPropertiesSet.get("-status-");

        if (statusData != null) {
            statusField = new ErrorField();
            insertField(statusData,statusField);
        }

        GetProperty autoSaveData = htmlFieldPropertiesSet.get("-autosave-");

        // When both "-autosave-" and "-controls-" are declared, the controls' status widget is the
        // one passed to the common form last.
        if (autoSaveData != null) {
            AutoSaveField autoSaveField = new AutoSaveField();
            insertField(autoSaveData,autoSaveField);
            common.setAutoSaveStatus(autoSaveField.widget);
        }

        GetProperty controlsData = htmlFieldPropertiesSet.get("-controls-");


        if (controlsData != null) {
            controlsField = new FormControlsField(this);

            insertField(controlsData,controlsField);

            common.setAutoSaveStatus(controlsField.widget.autoSaveStatus);
            // Button labels come from the common form so that they match the form's configured
            // texts.
            controlsField.widget.setSaveText(common.getSaveButtonText());
            controlsField.widget.setCancelText(common.getCancelButtonText());
            controlsField.widget.setPreviewText(common.getPreviewButtonText());
        }

        // Makes this form the target of the form controls' save, cancel and other actions.
        common.setFormControlsHandler(this);



        // We are done with it so let GC it
        htmlFieldPropertiesSet.clear();
    }

    /**
     * Save, template, draft and cancel calls all pass this form to the common form, which does the
     * server work.
     */
    @Override
    public void save(AsyncCallback<FormResult> callback) {
        common.save(this, callback);
    }

     @Override
     public void saveTemplate(AsyncCallback<FormResult> callback) {
        common.saveTemplate(this, callback);
     }

    @Override
    public void saveDraft(boolean isAutoSave,AsyncCallback<SaveDraftResult> callback) {
        common.saveDraft(this,isAutoSave,callback);
    }

     @Override
     public void cancel(AsyncCallback<PersonalDraft> callback) {
        common.cancel(this,callback);
     }

    /**
     * The field is recorded before placement, so it is rendered and submitted even if no HTML
     * mapping is found.
     */
    @Override
    public void addField(Field<?> field, SchemaElement definition) {
        fields.add(field);
        insertAddedField(field);
    }

    @Override
    public void addGroup(Group<?, ?> group, FieldGroupDefinition definition) {

        addField(group,definition);   // groups are treated as fields here
    }

    /**
     * Appended at the end of the panel rather than placed through the HTML mapping.
     */
    @Override
    public void addWidget(Widget widget, SchemaElement definition) {
        add(widget);
    }

    @Override
    public void onAfterAllFieldsAdded() {

    }

    /**
     * A field without a mapping is logged and left out of fieldsInLayout, so isValid never checks
     * it.
     */
    private final void insertAddedField(Field<?> field) {
        String name = field.getName();
        GetProperty fieldProps = htmlFieldPropertiesSet.get(name);


        if (fieldProps == null) {
            GWT.log("Warning: unable to find the mapping to insert the field " + name + " in the HTML layout.");
        } else {
            insertField(fieldProps,field);
        }
    }

    /**
     * Attributes are applied before placement; only a successful placement records the field as
     * laid out.
     */
    private final void insertField(GetProperty fieldProperties, Field<?> field) {
        field.applyAttributes(this, fieldProperties,null);

        if (Form.tryToAddField(this, fieldProperties, field)) {
            fieldsInLayout.add(field);
        }
    }

    /**
     * Error and warning fields are rendered separately because they are not in the fields list;
     * the common form then finishes rendering.
     */
    @Override
    public void render(FormData data) {
        for (Field<?> field : fields) {
            field.render(data);
        }

        if (errorField != null) {
            errorField.render(data);
        }

        if (warningField != null) {
            warningField.render(data);
        }

        getCommon().finishRendering();
    }

    @Override
    public void submit(HashMap<String, String> values) {
        for (Field<?> field : fields) {
            field.submit(values);
        }
    }

    /**
     * finishResetting sits in finally so the common form leaves its resetting state even if a
     * field reset throws.
     */
    @Override
    public void reset(FormData data, boolean clear) {

        getCommon().startResetting();

        try {
            for (Field<?> field : fields) {
                field.reset(data, clear);
            }

            if (controlsField != null) {
                controlsField.widget.reset();
            }

            getCommon().clearDraft();
        } finally {

            getCommon().finishResetting();
        }
    }

    @Override
    public void update(UpdatedFormData updatedValues) {
        for (Field<?> field : fields) {
            field.update(updatedValues);
        }
    }

    /**
     * Clears the invalid style on all added fields, including ones that were never placed.
     */
    public void clearFieldErrors() {
        for (Field<?> field : fields) {
            field.setInvalidStyle(false);
        }
    }

     /**
      * Every placed field is checked with no early exit, so each one adds its messages. For
      * example, errors ["A", "B"] become "A<br>B"; if fields fail without adding any message, the
      * generic required-fields text is shown.
      */
     @Override
     public boolean isValid(com.bralatix.gwt.forms.client.Form.Mode mode) {

        clearErrors();

        ArrayList<String> errors = new ArrayList<String>();
        boolean valid=true;

        for (Field<?> field : fields) {
            // contains scans the list, so this loop costs fields times placed fields.
            if (fieldsInLayout.contains(field) && !field.isValid(mode, errors)) {
                valid = false;
            }
        }

        if (!valid) {
            if (errors.isEmpty()) {
                setErrorMessage(i18n.core.form_error_message_complete_required_fields());
            } else {
                StringBuilder errorMsg = new StringBuilder();

                for (String e : errors) {
                    if (errorMsg.length()>0) {
                        errorMsg.append("<br>");
                    }
                    errorMsg.append(e);
                }

                setErrorMessage(errorMsg.toString());
            }
        }

        return valid;
    }

    @Override
    public void onGotNewSuggestions(SuggestField field) {
        // Not needed for the html form
    }

     @Override
     public void onCancel() {
         // While controls are disabled the action is dropped, not queued.
         if (!controlsEnabled) {
            return;
         }

         if (handler != null) {
            handler.onCancel(this);
         }
     }

    @Override
    public void onSave() {
        if (!controlsEnabled) {
            return;
        }

        // Validation runs even without a handler, so errors are still shown when nobody listens.
        if (isValid(Mode.NORMAL) && handler != null) {
            handler.onSave(this);
        }
    }

    @Override
    public void onPreview() {
        if (!controlsEnabled) {
            return;
        }

        if (handler != null) {
            handler.onPreview(this);
        }
    }

     @Override
     public void onSaveDraft() {
         if (!controlsEnabled) {
           return;
         }

         if (handler != null) {
            handler.onSaveDraft(this);
         }
     }

      @Override
      public void onDelete() {
          if (!controlsEnabled) {
            return;
          }

          if (handler != null) {
             handler.onDelete(this);
          }
      }

      @Override
      public boolean isSaveDraftSupported() {
          return getCommon().isSaveDraftSupported();
      }

     @Override
     public boolean isDeleteSupported() {
        return getCommon().isDeleteSupported();
     }

    /**
     * Sets status text only on the form controls widget, not on the "-status-" field; it does
     * nothing without controls.
     */
    public void setStatus(String status) {
       if (controlsField != null) {
           controlsField.widget.setStatus(status);
       }
    }

    /**
     * Null unless the HTML declares a "-new-" placement.
     */
    public NewField getNewField() {
        return newField;
    }

    @Override
     public final String getDefaultFieldClassName() {
         // There is no default for Html forms
         return null;
     }

}
