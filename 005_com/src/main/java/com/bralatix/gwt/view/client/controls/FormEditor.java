/*
 * Loads form data, builds a form from it and runs the editing session for that form. The session
 * is handed to a FormController, which carries out save, draft, preview, cancel and delete.
 * render(properties, defaults) adds page-action entry ids to the properties, shows a loading
 * status and asks the forms service for FormData. FormDataCallback then passes the data to
 * handleFormData, which builds and renders the form and calls setForm to create the controller;
 * render(DraftData) enters handleFormData directly. Clicks from the controls bar and from
 * authored-layout forms lead to the same private actions, and each action does nothing while
 * fmController is null. Outcomes go to the optional Handler; without one the editor refreshes or
 * navigates through ViewEngine, or logs.
 */
package com.bralatix.gwt.view.client.controls;

import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.bralatix.gwt.forms.client.AuthoredLayoutForm;
import com.bralatix.gwt.forms.client.DefaultLayoutForm;
import com.bralatix.gwt.forms.client.Form;
import com.bralatix.gwt.forms.client.FormManager;
import com.bralatix.gwt.forms.client.Schema;
import com.bralatix.gwt.forms.client.fields.FormControls;
import com.bralatix.gwt.forms.client.fields.ProjectField;
import com.bralatix.gwt.forms.client.rpc.DraftData;
import com.bralatix.gwt.forms.client.rpc.FormData;
import com.bralatix.gwt.forms.client.rpc.FormResult;
import com.bralatix.gwt.forms.client.rpc.FormsServiceFactory;
import com.bralatix.gwt.traction.client.EditorRegistry;
import com.bralatix.gwt.traction.client.PersonalDraft;
import com.bralatix.gwt.traction.client.ViewContent;
import com.bralatix.gwt.traction.client.ViewState;
import com.bralatix.gwt.traction.client.i18n;
import com.bralatix.gwt.traction.client.props.GetProperty;
import com.bralatix.gwt.traction.client.props.ParseProperty;
import com.bralatix.gwt.traction.client.rpc.AsyncSuccessCallback;
import com.bralatix.gwt.traction.client.ui.ElementPanel;
import com.bralatix.gwt.traction.client.util.GwtUtil;
import com.bralatix.gwt.view.client.ViewEngine;
import com.bralatix.gwt.view.client.rpc.AsyncLoadingCallback;
import com.bralatix.gwt.view.client.rpc.ViewData;

import java.util.ArrayList;
import java.util.HashMap;

import tsi.sdk.gwt.traction.client.controls.SubmitFeedbackDialog;

public class FormEditor extends AbstractFormEditor implements AuthoredLayoutForm.Handler, FormController.View, FormControls.Handler {

    /**
     * getFormData casts the view's single content under this key, so that content must be a
     * FormData or the cast throws ClassCastException.
     */
    public static final String KEY_FORMDATA = "formdata";
    public static final FormData getFormData(ViewData view) {
        return (FormData) view.getSingleContent(KEY_FORMDATA);
    }
    
    /** If a 'pageaction' is given, puts the matching entry ids from the current view into 'default_entries'. **/
    public static final void addEntriesForPageAction(HashMap<String,String> properties) {
        String pageaction = properties.get("pageaction");
        if(pageaction != null) {
            String entries = null;
            if(pageaction.equals("f") || pageaction.equals("feed")) {
                entries = ViewEngine.findEntryIdsInRegions('f');
            }
            else if(pageaction.equals("e") || pageaction.equals("entry")) {
                entries = ViewEngine.findEntryIdsInRegions('e');
            }
            else if(pageaction.equals("c") || pageaction.equals("cal") || pageaction.equals("calendar")) {
                // Calendar values search the region code 'v', not 'c'.
                entries = ViewEngine.findEntryIdsInRegions('v');
            }
            else if(pageaction.equals("smart")) {
                String entryEntries = ViewEngine.findEntryIdsInRegions('e');
                if(isZeroOrOneEntry(entryEntries)) {
                    String feedEntries = ViewEngine.findEntryIdsInRegions('f');
                    entries = isZeroEntries(feedEntries) ? entryEntries : feedEntries;  
                }
                else {
                    entries = entryEntries;
                }
            }
            else if(!pageaction.equals("false")) {
                entries = ViewEngine.findEntryIdsForPageAction();
            }

            // Only a null result skips the put, so an existing default_entries survives; an empty
            // string from a lookup is still stored.
            if(entries != null) {
                properties.put("default_entries", entries);
            }
        }
    }
    private static final boolean isZeroEntries(String entries) {
        return entries.isEmpty();
    }
    /**
     * The ids are read as a comma-separated list, so a string with no comma holds at most one id.
     * For example, "42" counts as one and "42,43" as more.
     */
    private static final boolean isZeroOrOneEntry(String entries) {
        return (isZeroEntries(entries) || entries.indexOf(',') == -1);
    }
    
    public interface Handler {
        public void onRender(FormEditor sender, FormData data);
        public void onSave(FormEditor sender, FormResult result);
        public void onSaveTemplate(FormEditor sender, FormResult result);
        public void onPreview(FormEditor sender, PersonalDraft draft);
        public void onSaveDraft(FormEditor sender, PersonalDraft draft);
        public void onCancel(FormEditor sender);
        public void onFailure(FormEditor sender, Throwable error);
        public void onDelete(FormEditor sender, ViewData view);
    }

    
    /**
     * Gives FormManager what it needs to build one form from one FormData. createForm picks a
     * DefaultLayoutForm when the data has no authored HTML and an AuthoredLayoutForm otherwise.
     */
    private final class LocalParameters implements FormManager.Parameters<Form> {
        private final HashMap<String, String> properties;
        private final FormData data;
        private LocalParameters(HashMap<String, String> properties, FormData data) {
            this.properties = properties;
            this.data = data;
        }
        @Override
        public final Schema getSchema() {
            return data.schema;
        }

        @Override
        public final Form createForm() {
            if(data.html == null) {
                return new DefaultLayoutForm(data.schema,
                                          properties,
                                          data.getEditTargetId(),
                                          data.hasErasePermissionForTarget(),
                                          data.getSingleReclassificationTargetId());
            }
            else {
                return new AuthoredLayoutForm(data.schema,
                                              properties,
                                              getHtmlFieldPropertiesSet(),
                                              data.html.getOutput(),
                                              data.getEditTargetId(),
                                              data.hasErasePermissionForTarget(),
                                              data.getSingleReclassificationTargetId());
            }
        }
        
        /**
         * Maps each HTML child's "name" property to that child's properties wrapped as
         * GetProperty, for the authored layout's per-field settings. Children that are not
         * ViewData are logged and skipped. A later child with the same name replaces an earlier
         * one in the map.
         */
        private final HashMap<String, ? extends GetProperty> getHtmlFieldPropertiesSet() {
            HashMap<String, GetProperty> fieldProps = new HashMap<String, GetProperty>();
            ArrayList<ViewContent> views = data.html.getContent();
            if(views != null) {
                for(ViewContent child : views) {
                    if(!(child instanceof ViewData)) {
                        GwtUtil.consoleWarn("Warning: found data.html child " + child + " that was not a ViewData.");
                        continue;
                    }
                    ViewData childData = (ViewData) child;
                    fieldProps.put(childData.getProperty("name"), ParseProperty.asGetProperty(childData.getProperties()));
                }
            }
            return fieldProps;
        }
        
        @Override
        public final int getBoostTabIndex() {
            // The outer field is read when FormManager asks, so the value set by setBoostTabIndex
            // at that moment is the one used.
            return boostTabIndex;
        }

        @Override
        public final void onBuildComplete(Form form) {
            // Only authored-layout forms get this editor as their handler, so their own buttons
            // reach onSave, onCancel and the other AuthoredLayoutForm.Handler methods below.
            if(form instanceof AuthoredLayoutForm) {
                ((AuthoredLayoutForm)form).setHandler(FormEditor.this);
            }
        }

        @Override
        public final HashMap<String, ArrayList<String>> getValueDependencies() {
            return data.valueDependencies;
        }

        @Override
        public ProjectField getDefaultProjectField() {
            return ViewEngine.getFixedProjectField();
        }
    }
    
    /**
     * On success the data goes through handleFormData with no source draft. Subclasses can supply
     * a different callback through getFormDataCallback.
     */
    protected final class FormDataCallback implements AsyncCallback<FormData> {
        private final HashMap<String, String> properties;
        private FormDataCallback(HashMap<String, String> properties) {
            this.properties = properties;
        }
        @Override
        public final void onSuccess(FormData data) {
            handleFormData(properties, data, null);
        }
        @Override
        public final void onFailure(Throwable t) {
            // A load failure clears the loading status; it is passed to the handler, or logged
            // when there is none.
            controls.setStatus(null);
            if(handler != null) {
                handler.onFailure(FormEditor.this, t);
            }
            else {
                GWT.log("[FormEditor] Failed to load form data.", t);
            }
        }
    }
    
    
    /**
     * Optional listener for outcomes; when null, each callback uses its fallback (refresh, preview
     * navigation or log).
     */
    private Handler           handler;
    /**
     * Created by setForm on each successful render and set to null by unregister; every action
     * checks it for null before use.
     */
    private FormController    fmController;
    /**
     * Tab-index offset passed to FormManager through LocalParameters; it stays 0 unless
     * setBoostTabIndex is called.
     */
    private int               boostTabIndex = 0;
    
    
    /**
     * Each call returns a fresh callback; a template save reports to onSaveTemplate, any other to onSave.
     */
    private final AsyncCallback<FormResult> saveCallback(final boolean template) {
        // The no-argument onSuccess() runs the base class's success step before the result is
        // dispatched. A failure also clears the "Saving…" status that save sets.
        return new AsyncLoadingCallback<FormResult>() {
            @Override
            public final void onSuccess(FormResult result) {
                onSuccess();
                // Without a handler, both normal and template saves fall back to refreshing the
                // view.
                if(handler != null && template) {
                    handler.onSaveTemplate(FormEditor.this, result);
                }
                else if(handler != null) {
                    handler.onSave(FormEditor.this, result);
                }
                else {
                    ViewEngine.refresh();
                }
            }
            @Override
            public final void onFailure(Throwable t) {
                super.onFailure(t);
                controls.setStatus(null);
            }
        };
    }
    
    /**
     * A draft save reports to onSaveDraft, or refreshes the view when there is no handler.
     */
    private final AsyncCallback<PersonalDraft> saveDraftCallback() {
        return new AsyncLoadingCallback<PersonalDraft>() {
            @Override
            public final void onSuccess(PersonalDraft result) {
                onSuccess();
                if(handler != null) {
                    handler.onSaveDraft(FormEditor.this, result);
                }
                else {
                    ViewEngine.refresh();
                }
            }
        };
    }
    
    private AsyncCallback<PersonalDraft> previewCallback() {
        return new AsyncLoadingCallback<PersonalDraft>() {
            @Override
            public final void onSuccess(PersonalDraft result) {
                onSuccess();
                if(handler != null) {
                    handler.onPreview(FormEditor.this, result);
                }
                else {
                    // Without a handler, it opens a preview view of the saved draft. It copies the
                    // current state, switches the type, and sets "id" to the draft id and "rec" to
                    // the current user's id.
                    ViewState newState = ViewEngine.state.copy();
                    newState.setType("userprofile/workinprogress/preview");
                    newState.setParameter("id", result.id);
                    newState.setParameter("rec", String.valueOf(ViewEngine.getUser().id));
                    ViewEngine.navigate(newState);
                }
            }
        };
    }
    
    private final AsyncCallback<PersonalDraft> cancelCallback() {
        // This is a plain AsyncCallback, so a failed cancel goes only to handler.onFailure, or to
        // the log when there is no handler.
        return new AsyncCallback<PersonalDraft>() {
            @Override
            public final void onFailure(Throwable caught) {
                if(handler != null) {
                    handler.onFailure(FormEditor.this, caught);
                }
                else {
                    GWT.log("[FormEditor] Cancel failed.", caught);
                }
            }
            @Override
            public final void onSuccess(PersonalDraft result) {
                if(handler != null) {
                    handler.onCancel(FormEditor.this);
                }
                else {
                    ViewEngine.refresh();
                }
            }
        };
    }
    
    private final AsyncCallback<ViewData> deleteCallback() {
        // Failures are left to AsyncSuccessCallback; only success is handled here.
        return new AsyncSuccessCallback<ViewData>() {
            @Override
            public void onSuccess(ViewData result) {
                if(handler != null) {
                    handler.onDelete(FormEditor.this, result);
                }
                else {
                    defaultOnDelete(result);
                }
            }
        };
    }
    
    /**
     * A non-null "errorText" in the delete result is shown on the current form and the view stays
     * as it is; otherwise the view refreshes. getForm needs a live controller.
     */
    private final void defaultOnDelete(ViewData result) {
        String errorText = result.getProperty("errorText");
        if(errorText == null) {
            ViewEngine.refresh();
        }
        else {
            getForm().setErrorMessage(errorText);
        }
    }
    
    
    
    
    public FormEditor() {
        // With no handler, every outcome uses its fallback until setHandler supplies one.
        this(null);
    }
    
    public FormEditor(Handler handler) {
        this.handler = handler;
        // controls comes from the superclass; this sends its button clicks to the
        // FormControls.Handler methods below.
        controls.setHandler(this);
    }
    
    /**
     * Pending callbacks read the field when they complete, so a replacement also affects requests
     * already in flight.
     */
    public void setHandler(Handler handler) {
        this.handler = handler;
    }
    
    public final void setBoostTabIndex(int boostTabIndex) {
        this.boostTabIndex = boostTabIndex;
    }
    
    /**
     * It renders only after the current controller's cancel succeeds. fmController is used without
     * a null check, so an earlier render must have created it.
     */
    public void openTemplate(final HashMap<String,String> properties, final HashMap<String,String> defaults) {
        //cancel the edit if necessary.
        fmController.cancel(new AsyncSuccessCallback<PersonalDraft>() {
            @Override
            public final void onSuccess(PersonalDraft result) {
                render(properties, defaults);                
            }
        }, false);
    }

    public void render(HashMap<String,String> properties, HashMap<String,String> defaults) {   
        // The caller's map is changed here: default_entries may be added, and the same map goes on
        // to the callback, the built form and the controller.
        addEntriesForPageAction(properties);
        // FormDataCallback clears this status when loading fails.
        controls.setStatus(i18n.core.Loading() + i18n.core.ellipses());
        FormsServiceFactory.getFormsService().getFormData(properties, defaults, getFormDataCallback(properties));
    }
    
    /**
     * Builds from data already held, with no service call, and attaches the draft to the form as
     * its source.
     */
    public final void render(DraftData draftData) {
        handleFormData(draftData.properties, draftData.formdata, draftData.draft);
    }
    
    protected AsyncCallback<FormData> getFormDataCallback(HashMap<String,String> properties) {
        return new FormDataCallback(properties);
    }
    private final void handleFormData(HashMap<String,String> properties, FormData data, PersonalDraft draft) {
        // Without a schema nothing is built. The warning is only logged; the status, the handler
        // and any existing form are left as they are.
        if(data.schema == null) {
            GWT.log("[FormEditor] WARNING: No Schema was returned with the FormData.");
            return;
        }
        // The order is: build, copy the form's button texts to the controls, attach the draft,
        // render the values, then setForm, which creates the controller. handler.onRender and
        // fmController.onRender run only after that. Any exception goes to SubmitFeedbackDialog
        // and skips the remaining steps.
        try {
            Form builtForm = FormManager.get().buildForm(getParameters(properties, data));
            controls.setTabIndex(builtForm);
            controls.setSaveText(builtForm.getCommon().getSaveButtonText());
            controls.setCancelText(builtForm.getCommon().getCancelButtonText());
            controls.setPreviewText(builtForm.getCommon().getPreviewButtonText());
            builtForm.getCommon().setSourceDraft(draft);
            builtForm.render(data);
            setForm(builtForm, properties, data.values);
            
            if(handler != null) {
                handler.onRender(this, data);
            }
                
            fmController.onRender();
        }
        catch(Exception e) {
            SubmitFeedbackDialog.handle(e);
        }
    }
    
    private final FormManager.Parameters<Form> getParameters(HashMap<String,String> properties, FormData data) {
        return new LocalParameters(properties, data);
    }


    /**
     * The first present key wins: "fqid" (edit), then "comment_fqid", then "emailreply_fqid". With
     * none of them, no live activity is set up. Subclasses may override this.
     */
    protected void setupLiveActivityUpdates(HashMap<String, String> properties) {
        String editTargetFqidSpec;
        String commentTargetFqidSpec;
        String emailReplyTargetFqidSpec;

        if((editTargetFqidSpec = properties.get("fqid")) != null) {
            liveActivity.initializeForActivity(editTargetFqidSpec, "edit", "entry_edit");
        }
        else if((commentTargetFqidSpec = properties.get("comment_fqid")) != null) {
            liveActivity.initializeForActivity(commentTargetFqidSpec, "newcomment", "entry_reply");
        }
        else if((emailReplyTargetFqidSpec = properties.get("emailreply_fqid")) != null) {
            liveActivity.initializeForActivity(emailReplyTargetFqidSpec, "emailreply", "entry_reply");
        }
    }
    
    private void setForm(Form fm, HashMap<String,String> properties, HashMap<String,String> savedValues) {
        // The previous form widget is removed first. setStyleName replaces all existing classes
        // with the form's class name before the edit-mode class is added.
        form.clear();

        form.add(fm.getFormWidget());
        form.setStyleName(fm.getCommon().getClassName());
        form.addStyleName(fm.getCommon().getEditModeClassName());

        fm.getCommon().setAutoSaveStatus(controls.autoSaveStatus);
        fm.getCommon().setFormControlsHandler(this);
        
        setupLiveActivityUpdates(properties);
        
        // The controller gets this editor as its View, so it drives setup, shutdown,
        // toggleStyleName and setControlsEnabled below.
        fmController = new FormController(fm, properties, this);

        controls.setEditing(true);
    }
    
    /**
     * This is valid only while a controller exists, that is, after a render and before unload.
     */
    public Form getForm() {
        return fmController.getForm();
    }

    
    /**
     * Nothing happens when the form fails NORMAL-mode validation; the status is set only for a
     * save that proceeds.
     */
    private final void save() {
        if(fmController == null || !fmController.isValid(Form.Mode.NORMAL)) {
            return;
        }
        controls.setStatus(i18n.core.Saving() + i18n.core.ellipses());
        fmController.save(saveCallback(false));
    }
    
    private final void preview() {
        if(fmController == null) {
            return;
        }
        fmController.saveDraft(previewCallback());
    }
    
  /**
   * It validates in TEMPLATE mode and reports the result through onSaveTemplate.
   */
  public final void saveTemplate() {
    if(fmController == null || !fmController.isValid(Form.Mode.TEMPLATE)) {
        return;
    }
    fmController.saveTemplate(saveCallback(true));
}
    
  /**
   * The controller is reset before the cancel, and the result goes through the same callback as a
   * normal cancel.
   */
  public final void afterDeleteTemplate() {
      if(fmController == null) {
          return;
      }
      fmController.reset();
      fmController.cancel(cancelCallback(), true);
  }

    private final void saveDraft() {
        if(fmController == null) {
            return;
        }
        fmController.saveDraft(saveDraftCallback());
    }
    
    public void cancel() {
        if(fmController == null) {
            return;
        }
        fmController.cancel(cancelCallback(), true);
    }
    
    public void delete() {
        if(fmController == null) {
            return;
        }
        fmController.delete(deleteCallback());
    }

    @Override
    protected void onUnload() {
        unregister();
    }

    private void unregister() {
        if(fmController != null) {
            fmController.shutdown();
            EditorRegistry.unregister(fmController.getCommon().getEditor());
            fmController = null;
        }        
    }

    /**
     * The FormControls.Handler methods each map one control button to the matching private action.
     */
    @Override
    public void onCancel() {
        cancel();
    }

    @Override
    public void onSave() {
        save();
    }
    
    @Override
    public void onPreview() {
        preview();
    }

    @Override
    public void onSaveDraft() {
        saveDraft();
    }

    @Override
    public void onDelete() {
        delete();
    }

    @Override
    public boolean isSaveDraftSupported() {
        // False before the first render and after unload, since these queries need a controller.
        return fmController != null && fmController.getCommon().isSaveDraftSupported();
    }

    @Override
    public boolean isDeleteSupported() {
        return fmController != null && fmController.getCommon().isDeleteSupported();
    }
    
    /**
     * The AuthoredLayoutForm.Handler methods send buttons inside authored HTML to the same actions
     * as the controls bar.
     */
    @Override
    public void onCancel(AuthoredLayoutForm htmlForm) {
        cancel();
    }

    @Override
    public void onPreview(AuthoredLayoutForm form) {
        
    }

    @Override
    public void onSave(AuthoredLayoutForm htmlForm) {
        save();
    }

    @Override
    public void onSaveDraft(AuthoredLayoutForm htmlForm) {
        saveDraft();
    }

    @Override
    public void onDelete(AuthoredLayoutForm authoredLayoutForm) {
        delete();
    }

    /**
     * The FormController.View methods let the controller change this editor's styles, controls and
     * registry entry.
     */
    @Override
    public void toggleStyleName(String styleName, final boolean on) {
        ElementPanel.toggleStyleName(getElement(), styleName, on);
    }

    @Override
    public void setControlsEnabled(final boolean enabled) {
        controls.setControlsEnabled(enabled);
    }

    @Override
    public void setup(FormController formController) {
        EditorRegistry.register(formController.getCommon().getEditor());
    }

    @Override
    public void shutdown(FormController formController) {
        EditorRegistry.unregister(formController.getCommon().getEditor());
    }
    @Override
    public boolean isLive() {
        // The editor counts as live exactly while a controller exists.
        if ( fmController==null ) {
            return false;
        } else {
            return true;
        }
    }
}
