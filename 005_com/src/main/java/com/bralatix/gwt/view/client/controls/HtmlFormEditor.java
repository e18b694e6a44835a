/*
 * Shows an authored-layout form for one item and routes its button actions through a
 * FormController. createForm reads field data from the view and takes FormData either embedded in
 * the view or fetched from the forms service. renderFormData then builds and fills the form,
 * records reset values, creates a fresh controller and places the widget, inserting it in place of
 * the element named by "-id" if it is not yet attached. fmController is the shared state: null
 * before the first render and after unload, and isLive reports that. Successful saves go to the
 * Handler; saved drafts and successful cancels reset the form to resetData.
 */
package com.bralatix.gwt.view.client.controls;

import com.google.gwt.dom.client.Element;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.SimplePanel;
import com.bralatix.gwt.dialogs.client.ui.TractionMessageBox;
import com.bralatix.gwt.forms.client.AuthoredLayoutForm;
import com.bralatix.gwt.forms.client.Form;
import com.bralatix.gwt.forms.client.FormException;
import com.bralatix.gwt.forms.client.FormManager;
import com.bralatix.gwt.forms.client.HtmlFormFieldData;
import com.bralatix.gwt.forms.client.Schema;
import com.bralatix.gwt.forms.client.fields.ProjectField;
import com.bralatix.gwt.forms.client.rpc.FormData;
import com.bralatix.gwt.forms.client.rpc.FormResult;
import com.bralatix.gwt.forms.client.rpc.FormsServiceAsync;
import com.bralatix.gwt.forms.client.rpc.FormsServiceFactory;
import com.bralatix.gwt.traction.client.EditorRegistry;
import com.bralatix.gwt.traction.client.GwtTractionException;
import com.bralatix.gwt.traction.client.PersonalDraft;
import com.bralatix.gwt.traction.client.ViewContent;
import com.bralatix.gwt.traction.client.ViewState;
import com.bralatix.gwt.traction.client.i18n;
import com.bralatix.gwt.traction.client.i18nMsg;
import com.bralatix.gwt.traction.client.ui.ElementPanel;
import com.bralatix.gwt.traction.client.ui.ExtendedHTMLPanel;
import com.bralatix.gwt.traction.client.util.GwtUtil;
import com.bralatix.gwt.view.client.ErrorHandler;
import com.bralatix.gwt.view.client.ViewEngine;
import com.bralatix.gwt.view.client.rpc.AsyncLoadingCallback;
import com.bralatix.gwt.view.client.rpc.ViewData;

import java.util.ArrayList;
import java.util.HashMap;

import tsi.sdk.gwt.traction.client.controls.SubmitFeedbackDialog;

/**
 * This manages an HTML form for editing a single item, such as a record, comment, or
 * collection-item.  It is dynamically generated, as instructed by bootstrapping
 * properties retrieved with the view.  Formatting is achieved by injecting an HTML
 * template.
 */
public class HtmlFormEditor extends Composite implements AuthoredLayoutForm.Handler, FormController.View {

  public static interface Handler {
    /**
     * Called only for a save whose result has no errors; error results stay on the form.
     */
    public void onSaveSuccess(HtmlFormEditor editor, AuthoredLayoutForm htmlForm, FormResult formResult);
  }

  private final Handler handler;
  private final SimplePanel form;
  /**
   * Values the form returns to after a draft save or cancel, rebuilt on each render from the field
   * data's reset values.
   */
  private FormData resetData;
  private FormController fmController;
  private HtmlFormFieldData fieldData;
  /**
   * Id of the placeholder element taken from the view's "-id" property, used when the form is not
   * attached to a parent.
   */
  private String replaceElementId;

  public HtmlFormEditor(HtmlFormEditor.Handler handler) {
    this.handler = handler;
    form = new SimplePanel();
    initWidget(form);
  }

  public void render(ViewData view) {
    createForm(view);
  }

  public void createForm(final ViewData view) {
    fieldData = new HtmlFormFieldData(view);
    // Each call replaces fieldData and replaceElementId, so a later render uses the newest view's
    // settings.
    replaceElementId = view.getProperty("-id");
    // 1. fetch data include dependencies
    GetFormDataCallback callback = new GetFormDataCallback(fieldData);

    FormData formData = FormEditor.getFormData(view);
    // When the view already carries form data, the callback runs synchronously and no server
    // request is made.
    if (formData == null)
      forms().getFormData(fieldData.getProperties(), fieldData.getDefaultValues(), callback);
    else
      callback.onSuccess(formData);
  }

  public HashMap<String,String> getBootstrapProperties() {
    return fieldData.getProperties();
  }

  public void renderFormData(FormData data, HtmlFormFieldData fieldData) {
    final Schema schema = data.schema;
    // A response without a schema is reported as an issue, and the form is not built or shown.
    if (schema == null) {
      ErrorHandler.handleError(new GwtTractionException("The form can't be displayed because the server did not send a valid response."), ErrorHandler.Level.ISSUE);
      return;
    }

    try {
      // LocalParameters gives FormManager the schema and lets it construct the form from the
      // view's HTML template and field properties.
      AuthoredLayoutForm fm = FormManager.get().buildForm(new LocalParameters(schema,fieldData)); 
      fm.render(data);
      // now that the form has been built and it's got all the values set, we can update our
      // reset values which will be used if the form is ever reset (such as for consecutive 
      // saves).
      resetData = new FormData(schema, fieldData.getResetValues(), new HashMap<String,ArrayList<ViewContent>>(), fieldData.getValueDependencies(), null);
      // setForm shuts down any previous controller first, so re-rendering never leaves two
      // controllers or registered editors alive.
      setForm(fm,fieldData.getProperties(),fieldData.getResetValues());
      form.setWidget(fm.getFormWidget());
      form.setStyleName(fm.getCommon().getClassName());
      // A null parent means nothing has attached this composite, so it must insert itself into the
      // page.
      if (getParent() == null) {
        // our form isn't part of the DOM tree, so put it in place of the element with the given id.
        if (replaceElementId == null) {
          GwtUtil.consoleWarn("The form "+form+" was not added to the page.");
        } else {
          Element replaceElement = DOM.getElementById(replaceElementId);
          if (replaceElement == null) {
            GwtUtil.consoleWarn("DOM ID "+replaceElementId+" was not found. Can't insert the form "+form+".");
          } else {
            GwtUtil.consoleInfo("inserting form as child of "+replaceElement);
            ExtendedHTMLPanel elementPanel = ExtendedHTMLPanel.get(replaceElement);
            // Wraps the existing DOM element in a panel and swaps the placeholder for this widget,
            // keeping its position in the page.
            elementPanel.addAndReplaceElement(this, replaceElement);
          }
        }
      }
      // onRender runs after placement, even when the form could not be inserted.
      fmController.onRender();
    } catch (FormException e) {
      // A FormException from building or rendering is handed to the feedback dialog, and no
      // controller onRender happens.
      SubmitFeedbackDialog.handle(e);
    }
  }

  public void setForm(AuthoredLayoutForm fm, HashMap<String,String> properties, HashMap<String,String> savedValues) {
    unregister();
    fm.setHandler(this);
    // Clearing the status removes any leftover message before the new controller takes over.
    fm.setStatus(null);
    fmController = new FormController(fm,properties,this);
  }

  private final AuthoredLayoutForm htmlForm() {
    // Valid only while fmController is set, so only between a render and unload.
    return (AuthoredLayoutForm) fmController.getForm();
  }

  public void resetForm(AuthoredLayoutForm fm) {
    // Async callbacks can finish after the widget was unloaded; this guard keeps them from
    // touching a shut-down form.
    if (!isLive()) {
      System.err.println("Skipping reset form because this form is not live (already removed/shut down).");
      return;
    }
    fm.reset(resetData,false);
    fm.getCommon().focus();
    fm.setControlsEnabled(true);
    // The controller is reset after the form values so its state matches the restored fields.
    fmController.reset();
  }

  //  Manage instances of these forms

  @Override
  public void onUnload() {
    // GWT calls onUnload when the widget is detached, which ends the controller and marks the
    // editor not live.
    unregister();
  }

  private void unregister() {
    if (fmController != null) {
      fmController.shutdown();
      // The editor is read from the controller before the field is nulled, undoing the
      // registration made in setup.
      EditorRegistry.unregister(fmController.getCommon().getEditor());
      fmController = null;
    }
  }

  // Wire up FormController and AuthoredLayoutForm

  public void onSave(AuthoredLayoutForm fm) {
    // SaveCallback keeps the form so it can show server errors on it.
    fmController.save(new SaveCallback(fm));
  }

  public void onPreview(AuthoredLayoutForm fm) {
    // Preview first saves a personal draft and then navigates to its preview page.
    fmController.saveDraft(new PreviewCallback());
  }

  public void onSaveDraft(AuthoredLayoutForm fm) {
    fmController.saveDraft(new SaveDraftCallback(fm));
  }

  public void onCancel(AuthoredLayoutForm fm) {
    fmController.cancel(new CancelCallback(fm),true);
  }

  @Override
  public void onDelete(AuthoredLayoutForm authoredLayoutForm) {
    Window.alert("Delete isn't currently supported in this type of form.");
  }

  public void setControlsEnabled(boolean enabled) {
    htmlForm().setControlsEnabled(enabled);
  }

  public void toggleStyleName(String styleName, boolean on) {
    ElementPanel.toggleStyleName(htmlForm(),styleName,on);
  }

  public void setup(FormController formController) {
    // View callback that registers the controller's editor; unregister is the counterpart that
    // removes it.
    EditorRegistry.register(formController.getCommon().getEditor());
  }

  /**
   * Nothing to do here, because unregister already removes the editor from the registry.
   */
  public void shutdown(FormController formController) {
  }

  public boolean isLive() {
    // if fmController is null then we've been unloaded.
    if (fmController == null) {
      return false;
    }
    return true;
  }

  private static final class PreviewCallback extends AsyncLoadingCallback<PersonalDraft> {
    public final void onSuccess(PersonalDraft result) {
      onSuccess();
      // Copies the current state, so the live ViewEngine state is not changed before navigating.
      // Example: user 42 and draft "d7" give type "userprofile/workinprogress/preview" with rec=42
      // and id=d7.
      ViewState newState = ViewEngine.state.copy();
      newState.setType("userprofile/workinprogress/preview");
      newState.setParameter("rec", String.valueOf(ViewEngine.getUser().id));
      newState.setParameter("id",result.id);
      ViewEngine.navigate(newState);
    }
  }

  /**
   * Base for form-data callbacks; holds the field data the result will be rendered with.
   */
  protected abstract static class AbstractGetFormDataCallback extends AsyncLoadingCallback<FormData> {
    protected final HtmlFormFieldData fieldData;
    public AbstractGetFormDataCallback(HtmlFormFieldData fieldData) {
      this.fieldData = fieldData;
    }
  }

  /**
   * Non-static so a success can call this editor's renderFormData.
   */
  private final class GetFormDataCallback extends AbstractGetFormDataCallback {
    private GetFormDataCallback(HtmlFormFieldData fieldData) {
      super(fieldData);
    }
    public final void onSuccess(FormData data) {
      onSuccess();
      renderFormData(data,fieldData);
    }
  }

  /**
   * On errors the message is shown and the "Saving" status is cleared, leaving the user's input in
   * place for correction.
   */
  private final class SaveCallback extends AsyncLoadingCallback<FormResult> {
    private final AuthoredLayoutForm fm;
    private SaveCallback(AuthoredLayoutForm fm) {
      this.fm = fm;
    }
    public final void onSuccess(FormResult result) {
      onSuccess();
      if (result.hasErrors()) {
        fm.setErrorMessage(result.getErrorMessage());
        fm.setStatus(null); // remove the Saving, waiting for response
      } else {
        handler.onSaveSuccess(HtmlFormEditor.this,fm,result);
      }
    }
  }

  private final class SaveDraftCallback extends AsyncLoadingCallback<PersonalDraft> {
    private final AuthoredLayoutForm fm;
    private SaveDraftCallback(AuthoredLayoutForm fm) {
      this.fm = fm;
    }
    public final void onSuccess(PersonalDraft result) {
      onSuccess();
      resetForm(fm);
      // The draft title is wrapped in bold HTML inside the localized confirmation shown in the
      // timed box.
      TractionMessageBox.showTimed(i18n.core.Finish_Later(),
          i18nMsg.core.gwtrpc_edit_confirmation_message_finish_later("<b>"+result.displayTitle+"</b><br>"));
    }
  }

  /**
   * A plain AsyncCallback, unlike the other callbacks; a successful cancel resets the form.
   */
  private final class CancelCallback implements AsyncCallback<PersonalDraft> {
    private final AuthoredLayoutForm fm;
    private CancelCallback(AuthoredLayoutForm fm) {
      this.fm = fm;
    }
    public final void onSuccess(PersonalDraft result) {
      resetForm(fm);
    }
    public final void onFailure(Throwable caught) {
    }
  }

  // wire up to the Forms service on the server side
  protected static final FormsServiceAsync forms() {
    // Every server call gets its service from FormsServiceFactory.
    return FormsServiceFactory.getFormsService();
  }

  /**
   * Build parameters for FormManager: tab index boost 0, no extra post-build step, and the default
   * project field from ViewEngine.
   */
  private static final class LocalParameters implements FormManager.Parameters<AuthoredLayoutForm> {
    private final Schema schema;
    private final HtmlFormFieldData fieldData;

    private LocalParameters(Schema schema, HtmlFormFieldData fieldData) {
      this.schema = schema;
      this.fieldData = fieldData;
    }

    public final Schema getSchema() {
      return schema;
    }

    public final AuthoredLayoutForm createForm() {
      // The form is created from the schema, the view's field properties, the set of HTML field
      // properties and the injected HTML template.
      return new AuthoredLayoutForm(schema,fieldData.getProperties(),fieldData.getHtmlFieldPropertiesSet(),fieldData.getHtml(),null,false,null);
    }

    public final HashMap<String, ArrayList<String>> getValueDependencies() {
      return fieldData.getValueDependencies();
    }

    public final int getBoostTabIndex() {
      return 0;
    }

    public final void onBuildComplete(Form form) {
    }

    @Override
    public ProjectField getDefaultProjectField() {
      return ViewEngine.getFixedProjectField();
    }
  }
}
