/*
 * Loads form data from the forms service, builds a Form through FormManager and places it in the
 * editor's form panel, then hands save, draft, preview, cancel and delete actions to a
 * FormController. render(properties, defaults) shows a loading status and requests FormData; the
 * FormDataCallback, or render(LoadDraftResult) for data already loaded, passes it to
 * handleFormData, which builds the form from a LocalParameters and ends in setForm, where the
 * controller is created. Each action's callback reports to the optional FormEditor.Handler and,
 * when none is set, falls back to ViewEngine refresh or navigation. fmController stays null until
 * a form has been set and again after unload, and the save, preview, draft, template-save, cancel
 * and delete paths do nothing while it is null. Buttons on the shared controls and on authored
 * layouts both lead to the same private action methods.
 */
package com.bralatix.gwt.view.client.controls;

import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.bralatix.gwt.forms.client.AuthoredLayoutForm;
import com.bralatix.gwt.forms.client.DefaultLayoutForm;
import com.bralatix.gwt.forms.client.Form;
import com.bralatix.gwt.forms.client.FormManager;
import com.bralatix.gwt.forms.client.Schema;
import com.bralatix.gwt.forms.client.fields.ProjectField;
import com.bralatix.gwt.forms.client.rpc.CancelFormDataResult;
import com.bralatix.gwt.forms.client.rpc.FormData;
import com.bralatix.gwt.forms.client.rpc.FormsServiceFactory;
import com.bralatix.gwt.forms.client.rpc.LoadDraftResult;
import com.bralatix.gwt.forms.client.rpc.SaveDraftResult;
import com.bralatix.gwt.forms.client.rpc.SetFormDataResult;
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

public class DefaultFormEditor extends AbstractFormEditor {

  /**
   * Replaced by a new controller each time setForm runs; null before the first built form and
   * after unregister, which is what isLive reports.
   */
  private FormController fmController;
  /**
   * Optional; every callback below checks it and uses a ViewEngine fallback, or does nothing, when
   * it is null.
   */
  private FormEditor.Handler handler;

  /**
   * Adapts one FormData and its request properties to what FormManager.buildForm needs: the
   * schema, the form instance, the tab index and the value dependencies.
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
      // Without authored HTML the form uses the default layout; with it, the HTML output and the
      // per-field property sets from getHtmlFieldPropertiesSet drive an authored layout.
      if (data.html == null) {
        return new DefaultLayoutForm(data.schema, properties, data.getEditTargetId(),
            data.hasErasePermissionForTarget(), data.getSingleReclassificationTargetId());
      } else {
        return new AuthoredLayoutForm(data.schema, properties, getHtmlFieldPropertiesSet(),
            data.html.getOutput(), data.getEditTargetId(), data.hasErasePermissionForTarget(),
            data.getSingleReclassificationTargetId());
      }
    }

    /**
     * Maps each ViewData child's "name" property to its parsed properties; other children are
     * logged and skipped, and when two children share a name the later one replaces the earlier in
     * the map.
     */
    private final HashMap<String,? extends GetProperty> getHtmlFieldPropertiesSet() {
      HashMap<String,GetProperty> propsSetsMap = new HashMap<String,GetProperty>();
      ArrayList<ViewContent> views = data.html.getContent();
      if (views != null) {
        for (ViewContent child : views) {
          if (child instanceof ViewData) {
            final ViewData childData = (ViewData) child;
            final String fieldName = childData.getProperty("name");
            propsSetsMap.put(fieldName,
                    ParseProperty.asGetProperty(childData.getProperties()));
          } else {
            GwtUtil.consoleWarn("Warning: found data.html child " + child
                + " that was not a ViewData.");
          }
        }
      }
      return propsSetsMap;
    }

    @Override
    public final int getBoostTabIndex() {
      // Read from the outer editor when FormManager asks, so a value given to setBoostTabIndex
      // before the build takes effect.
      return boostTabIndex;
    }

    @Override
    public final void onBuildComplete(Form form) {
      // Only authored layouts get the editor as their handler, so that their own buttons reach the
      // onSave(AuthoredLayoutForm)-style methods further down.
      if (form instanceof AuthoredLayoutForm) {
        AuthoredLayoutForm htmlForm = (AuthoredLayoutForm) form;
        htmlForm.setHandler(DefaultFormEditor.this);
      }
    }

    @Override
    public final HashMap<String,ArrayList<String>> getValueDependencies() {
      return data.valueDependencies;
    }

    @Override
    public ProjectField getDefaultProjectField() {
      return ViewEngine.getFixedProjectField();
    }
  }

  /**
   * Keeps the request properties so that the data, once it arrives, is built with the same
   * properties that requested it.
   */
  protected final class FormDataCallback implements AsyncCallback<FormData> {
    private final HashMap<String,String> properties;

    private FormDataCallback(HashMap<String,String> properties) {
      this.properties = properties;
    }

    @Override
    public final void onSuccess(FormData data) {
      handleFormData(properties, data);
    }

    @Override
    public final void onFailure(Throwable t) {
      // A load failure clears the loading status; it is passed to the handler, or logged when
      // there is none.
      controls.setStatus(null);
      if (handler != null) {
        handler.onFailure(DefaultFormEditor.this, t);
      } else {
        GWT.log("[FormEditor] Failed to load form data.", t);
      }
    }
  }

  /**
   * Used by openTemplate: whether the current form's cancel ends in a cancel result or in a
   * save-draft result, success renders again with the template properties and defaults, and the
   * returned reset draft is not used.
   */
  private final class LoadTemplateCallback extends AsyncSuccessCallback<PersonalDraft> {
    private final HashMap<String,String> properties;
    private final HashMap<String,String> defaults;

    private LoadTemplateCallback(HashMap<String,String> properties, HashMap<String,String> defaults) {
      this.properties = properties;
      this.defaults = defaults;
    }

    @Override
    public final void onSuccess(PersonalDraft resetDraft) {
      render(properties, defaults);
    }

    /**
     * Wraps this callback as a cancel callback, passing the result's resetDraft on to onSuccess.
     */
    public final AsyncCallback<CancelFormDataResult> asCancelCallback() {
      return new AsyncCallback<CancelFormDataResult>() {

        @Override
        public final void onFailure(Throwable caught) {
          LoadTemplateCallback.this.onFailure(caught);
        }

        @Override
        public final void onSuccess(CancelFormDataResult result) {
          LoadTemplateCallback.this.onSuccess(result.resetDraft);
        }
      };
    }

    public final AsyncCallback<SaveDraftResult> asSaveDraftCallback() {
      return new AsyncCallback<SaveDraftResult>() {

        @Override
        public final void onFailure(Throwable caught) {
          LoadTemplateCallback.this.onFailure(caught);
        }

        @Override
        public final void onSuccess(SaveDraftResult result) {
          LoadTemplateCallback.this.onSuccess(result.resetDraft);
        }
      };
    }

  }

  private final class SetFormDataCallback extends AsyncLoadingCallback<SetFormDataResult> {
    /**
     * Selects whether a handler is told onSaveTemplate or onSave.
     */
    private final boolean template;

    SetFormDataCallback(boolean template) {
      this.template = template;
    }

    @Override
    protected final void onSuccessImpl(SetFormDataResult result) {
      // Without a handler the view is refreshed, whether or not this was a template save.
      if (handler != null && template) {
        handler.onSaveTemplate(DefaultFormEditor.this, result);
      } else if (handler != null) {
        handler.onSave(DefaultFormEditor.this, result);
      } else {
        ViewEngine.refresh();
      }
    }

    @Override
    protected final void onFailureImpl(Throwable t) {
      super.onFailureImpl(t);
      // Clears the saving status that save() set, after the base class's failure handling.
      controls.setStatus(null);
    }
  }

  private final class SaveDraftCallback extends AsyncLoadingCallback<SaveDraftResult> {
    @Override
    protected final void onSuccessImpl(SaveDraftResult result) {
      if (handler != null) {
        handler.onSaveDraft(DefaultFormEditor.this, result);
      } else {
        ViewEngine.refresh();
      }
    }
  }

  private final class SaveDraftForPreviewCallback extends AsyncLoadingCallback<SaveDraftResult> {
    @Override
    protected final void onSuccessImpl(SaveDraftResult result) {
      if (handler != null) {
        handler.onPreview(DefaultFormEditor.this, result);
      } else {
        // The preview state is built from a copy of the current view state and then navigated to.
        ViewState newState = ViewEngine.state.copy();
        // Change to preview mode URL
        newState.setType("userprofile/workinprogress/preview");
        // Point at the saved draft
        newState.setParameter("id", result.saved.id);
        // Set 'rec' to the current user's id
        newState.setParameter("rec", String.valueOf(ViewEngine.getUser().id));
        ViewEngine.navigate(newState);
      }
    }
  }

  /**
   * With no handler, a cancel failure is dropped; a cancel success refreshes the view.
   */
  private final class CancelCallback implements AsyncCallback<CancelFormDataResult> {
    @Override
    public final void onFailure(Throwable caught) {
      if (handler != null) {
        handler.onFailure(DefaultFormEditor.this, caught);
      }
    }

    @Override
    public final void onSuccess(CancelFormDataResult result) {
      if (handler != null) {
        handler.onCancel(DefaultFormEditor.this);
      } else {
        ViewEngine.refresh();
      }
    }
  }

  private final class DeleteCallback extends AsyncSuccessCallback<ViewData> {
    @Override
    public final void onSuccess(ViewData result) {
      if (handler != null) {
        handler.onDelete(DefaultFormEditor.this, result);
      } else {
        defaultOnDelete(result);
      }
    }
  }

  /**
   * Starts at 0 and is read by LocalParameters.getBoostTabIndex during each build.
   */
  private int boostTabIndex = 0;

  /**
   * The server signals a failed delete through the "errorText" property: if it is absent the view
   * refreshes, otherwise the text is shown on the current form.
   */
  private final void defaultOnDelete(ViewData result) {
    final String errorText = result.getProperty("errorText");
    if (errorText == null) {
      ViewEngine.refresh();
    } else {
      getForm().setErrorMessage(errorText);
    }
  }

  public DefaultFormEditor() {
    this(null);
  }

  public DefaultFormEditor(FormEditor.Handler handler) {
    this.handler = handler;
    // Makes this editor the controls' handler, so the shared Save, Cancel, Preview, Draft and
    // Delete buttons call the onXxx methods below.
    controls.setHandler(this);
  }

  public void setHandler(FormEditor.Handler handler) {
    this.handler = handler;
  }

  @Override
  public final void setBoostTabIndex(int boostTabIndex) {
    this.boostTabIndex = boostTabIndex;
  }

  @Override
  public void openTemplate(HashMap<String,String> properties, HashMap<String,String> defaults) {
    LoadTemplateCallback callback = new LoadTemplateCallback(properties, defaults);
    fmController.cancel(callback.asCancelCallback(), callback.asSaveDraftCallback(), false, false);
  }

  @Override
  public void render(HashMap<String,String> properties, HashMap<String,String> defaults) {
    addEntriesForPageAction(properties);
    // This loading status is cleared by FormDataCallback on failure.
    controls.setStatus(i18n.core.Loading() + i18n.core.ellipses());
    // The callback comes from the overridable getFormDataCallback, so subclasses can handle the
    // response in their own way.
    FormsServiceFactory.getFormsService().getFormData(properties, defaults, getFormDataCallback(properties));
  }

  @Override
  public final void render(LoadDraftResult loaded) {
    // Skips the service request and builds straight from data that has already been loaded.
    handleFormData(loaded.properties, loaded.formdata);
  }

  protected AsyncCallback<FormData> getFormDataCallback(HashMap<String,String> properties) {
    return new FormDataCallback(properties);
  }

  /**
   * With no schema the data is only logged and the current form stays. Otherwise, button labels
   * and tab order come from the built form before it renders, the working draft is set before
   * render(data), and setForm creates the controller before onRender is called on the handler and
   * the controller. Any exception raised along the way goes to SubmitFeedbackDialog.
   */
  private final void handleFormData(HashMap<String,String> properties, FormData data) {
    if (data.schema == null) {
      GWT.log("[FormEditor] WARNING: No Schema was returned with the FormData.");
    } else {
      try {
        Form builtForm = FormManager.get().buildForm(getParameters(properties, data));
        controls.setTabIndex(builtForm);
        controls.setSaveText(builtForm.getCommon().getSaveButtonText());
        controls.setCancelText(builtForm.getCommon().getCancelButtonText());
        controls.setPreviewText(builtForm.getCommon().getPreviewButtonText());
        builtForm.getCommon().setWorkingDraft(data.workingDraft);
        builtForm.render(data);
        setForm(builtForm, properties, data.values);
        if (handler!=null) {
          handler.onRender(this, data);
        }
        fmController.onRender();
      } catch (Exception e) {
        SubmitFeedbackDialog.handle(e);
      }
    }
  }

  private final FormManager.Parameters<Form> getParameters(HashMap<String,String> properties, FormData data) {
    return new LocalParameters(properties, data);
  }

  /**
   * Only the first key found is used, checked in this order: fqid, comment_fqid, emailreply_fqid.
   * For example, properties holding both fqid and comment_fqid start an "edit" activity, and
   * properties holding none of them start nothing.
   */
  protected void setupLiveActivityUpdates(HashMap<String,String> properties) {
    // Live Activity Updates support.
    String editTargetFqidSpec = properties.get("fqid");
    if (editTargetFqidSpec != null) {
      liveActivity.initializeForActivity(editTargetFqidSpec, "edit", "entry_edit");
      return;
    }
    String commentTargetFqidSpec = properties.get("comment_fqid");
    if (commentTargetFqidSpec != null) {
      liveActivity.initializeForActivity(commentTargetFqidSpec, "newcomment", "entry_reply");
      return;
    }
    String emailReplyTargetFqidSpec = properties.get("emailreply_fqid");
    if (emailReplyTargetFqidSpec != null) {
      liveActivity.initializeForActivity(emailReplyTargetFqidSpec, "emailreply", "entry_reply");
      return;
    }
  }

  /**
   * Replaces the panel's content with the new widget; setStyleName replaces any earlier classes
   * before the edit-mode class is added.
   */
  private void setForm(Form fm, HashMap<String,String> properties, HashMap<String,String> savedValues) {
    form.clear();
    form.add(fm.getFormWidget());
    form.setStyleName(fm.getCommon().getClassName());
    form.addStyleName(fm.getCommon().getEditModeClassName());
    fm.getCommon().setAutoSaveStatus(controls.autoSaveStatus);

    fm.getCommon().setFormControlsHandler(this);

    setupLiveActivityUpdates(properties);

    // Hook up controller
    fmController = new FormController(fm, properties, this);

    // Switches the shared controls into editing mode only once the controller exists.
    controls.setEditing(true);
  }

  @Override
  public Form getForm() {
    // Needs a form to have been set; no null check is made here.
    return fmController.getForm();
  }

  // Private save methods---------------------------------------------------

  private final void save() {
    if (fmController != null) {
      // An invalid form stops the save before any status is shown or any request is sent.
      if (fmController.isValid(Form.Mode.NORMAL)) {
        controls.setStatus(i18n.core.Saving() + i18n.core.ellipses());
        fmController.save(false, new SetFormDataCallback(false));
      }
    }
  }

  private final void preview() {
    if (fmController != null) {
      // Saves a draft without validating first; SaveDraftForPreviewCallback then opens the
      // preview.
      fmController.saveDraft(false, new SaveDraftForPreviewCallback());
    }
  }

  @Override
  public final void saveTemplate() {
    if (fmController != null) {
      // Validates in TEMPLATE mode and, unlike save(), shows no saving status.
      if (fmController.isValid(Form.Mode.TEMPLATE)) {
        fmController.saveTemplate(false, new SetFormDataCallback(true));
      }
    }
  }

  @Override
  public final void afterDeleteTemplate() {
    if (fmController != null) {
      fmController.reset();
      // Resets the controller first, then cancels with true for both flags, where cancel() passes
      // supportsReset() and true.
      fmController.cancel(new CancelCallback(), new SaveDraftCallback(), true, true);
    }
  }

  private final void saveDraft() {
    if (fmController != null) {
      fmController.saveDraft(supportsReset(), new SaveDraftCallback());
    }
  }

  @Override
  public void cancel() {
    if (fmController != null) {
      fmController.cancel(new CancelCallback(), new SaveDraftCallback(), supportsReset(), true);
    }
  }

  public void delete() {
    if (fmController != null) {
      fmController.delete(new DeleteCallback());
    }
  }

  @Override
  protected void onUnload() {
    // Detaching the widget shuts down the controller so that it no longer acts on a widget that is
    // gone.
    unregister();
  }

  private void unregister() {
    if (fmController != null) {
      fmController.shutdown();
      EditorRegistry.unregister(fmController.getCommon().getEditor());
      // Setting this to null makes isLive return false and turns later actions into no-ops until a
      // new form is set.
      fmController = null;
    }
  }

  // Form controls handler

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
    return fmController != null && fmController.getCommon().isSaveDraftSupported();
  }

  @Override
  public boolean isDeleteSupported() {
    return fmController != null && fmController.getCommon().isDeleteSupported();
  }

  // Support formcontrols from custom layout forms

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

  @Override
  public void toggleStyleName(String styleName, boolean on) {
    ElementPanel.toggleStyleName(getElement(), styleName, on);
  }

  @Override
  public void setControlsEnabled(boolean enabled) {
    controls.setControlsEnabled(enabled);
  }

  @Override
  public void setup(FormController formController) {
    // Called with the controller; registers its editor in EditorRegistry, and shutdown below
    // undoes this.
    EditorRegistry.register(formController.getCommon().getEditor());
  }

  @Override
  public void shutdown(FormController formController) {
    EditorRegistry.unregister(formController.getCommon().getEditor());
  }

  @Override
  public boolean isLive() {
    if (fmController==null) {
      return false;
    } else {
      return true;
    }
  }

  /**
   * Subclasses may override this to choose whether the controller resets
   * when cancelling or saving a draft.
   */
  protected boolean supportsReset() {
    // By default neither cancel() nor saveDraft() asks the controller to reset.
    return false;
  }

}
