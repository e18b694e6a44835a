/*
 * Builds an authored-layout HTML form inside a simple panel and routes its button events to a
 * FormController. createForm stores the field data and then gets form data, either from the view
 * itself or from the forms service. renderFormData builds and renders the form, keeps a reset
 * snapshot, creates the controller through setForm, and inserts this widget into the page when it
 * has no parent. Save, preview, save-draft and cancel each hand the controller a callback that
 * shows errors, navigates, or resets the form. The controller field is the live flag: unregister
 * shuts it down and clears it, after which resets are skipped.
 */
package com.bralatix.gwt.view.client.controls;

import com.google.gwt.dom.client.Element;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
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
import com.bralatix.gwt.forms.client.rpc.CancelFormDataResult;
import com.bralatix.gwt.forms.client.rpc.FormData;
import com.bralatix.gwt.forms.client.rpc.FormsServiceAsync;
import com.bralatix.gwt.forms.client.rpc.FormsServiceFactory;
import com.bralatix.gwt.forms.client.rpc.SaveDraftResult;
import com.bralatix.gwt.forms.client.rpc.SetFormDataResult;
import com.bralatix.gwt.traction.client.EditorRegistry;
import com.bralatix.gwt.traction.client.GwtTractionException;
import com.bralatix.gwt.traction.client.PersonalDraft;
import com.bralatix.gwt.traction.client.ViewContent;
import com.bralatix.gwt.traction.client.ViewState;
import com.bralatix.gwt.traction.client.i18n;
import com.bralatix.gwt.traction.client.i18nMsg;
import com.bralatix.gwt.traction.client.rpc.AsyncSuccessCallback;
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
 * An embedded HTML form editor.
 */
public class EmbeddedHtmlFormEditor extends Composite implements AuthoredLayoutForm.Handler, FormController.View {
  /**
   * Each call asks the factory for the service; nothing is cached here.
   */
  protected static final FormsServiceAsync forms() {
    return FormsServiceFactory.getFormsService();
  }

  /**
   * Called by SaveCallback only when the server reports no errors.
   */
  public static interface Handler {
    public void onSaveSuccess(EmbeddedHtmlFormEditor evt, AuthoredLayoutForm fm, SetFormDataResult result);
  }

  /**
   * Keeps the field data the request was made for, so the response is rendered with that data even
   * if createForm has since replaced the editor's own field.
   */
  protected static abstract class AbstractGetFormDataCallback extends AsyncLoadingCallback<FormData> {
    protected final HtmlFormFieldData fieldData;

    public AbstractGetFormDataCallback(HtmlFormFieldData fieldData) {
      this.fieldData = fieldData;
    }
  }

  private final class GetFormDataCallback extends AbstractGetFormDataCallback {
    private GetFormDataCallback(HtmlFormFieldData fieldData) {
      super(fieldData);
    }

    @Override
    protected final void onSuccessImpl(FormData data) {
      // Uses the field data captured when the request was made, not the editor's current field.
      renderFormData(data, fieldData);
    }
  }

  private final class SaveCallback extends AsyncLoadingCallback<SetFormDataResult> {
    private final AuthoredLayoutForm fm;

    private SaveCallback(AuthoredLayoutForm fm) {
      this.fm = fm;
    }

    @Override
    protected final void onSuccessImpl(SetFormDataResult result) {
      // On server errors the message is shown on the form and the status is cleared; the handler
      // is not told, so the form stays open to be corrected.
      if (result.hasErrors()) {
        fm.setErrorMessage(result.getErrorMessage());
        fm.setStatus(null);
      } else {
        handler.onSaveSuccess(EmbeddedHtmlFormEditor.this, fm, result);
      }
    }
  }

  private static final class PreviewCallback extends AsyncLoadingCallback<SaveDraftResult> {
    @Override
    protected final void onSuccessImpl(SaveDraftResult result) {
      // Copies the current state so navigation changes only the type and the two parameters: "rec"
      // is the current user's id and "id" is the saved draft's id.
      final ViewState newState = ViewEngine.state.copy();
      newState.setType("userprofile/workinprogress/preview");
      newState.setParameter("rec", String.valueOf(ViewEngine.getUser().id));
      newState.setParameter("id", result.saved.id);
      ViewEngine.navigate(newState);
    }
  }

  private final class FinishLaterCallback extends AsyncLoadingCallback<SaveDraftResult> {
    private final AuthoredLayoutForm fm;

    private FinishLaterCallback(AuthoredLayoutForm fm) {
      this.fm = fm;
    }

    @Override
    protected final void onSuccessImpl(SaveDraftResult result) {
      // Clears the form back to the reset values with the returned draft attached, then shows a
      // timed notice with the draft title HTML-escaped and bolded.
      resetForm(fm, result.resetDraft);

      TractionMessageBox.showTimed(i18n.core.Finish_Later(),
        i18nMsg.core.gwtrpc_edit_confirmation_message_finish_later("<b>" + SafeHtmlUtils.htmlEscape(result.saved.displayTitle) + "</b><br>"));
    }
  }

  /**
   * On failure it reports the error and still resets the form with no draft, so the form becomes
   * usable again either way.
   */
  private final class CancelCallback implements AsyncCallback<CancelFormDataResult> {
    private final AuthoredLayoutForm fm;

    private CancelCallback(AuthoredLayoutForm fm) {
      this.fm = fm;
    }

    @Override
    public final void onSuccess(CancelFormDataResult result) {
      resetForm(fm, result.resetDraft);
    }

    @Override
    public final void onFailure(Throwable caught) {
      AsyncSuccessCallback.onThrowable(caught);
      resetForm(fm, null);
    }
  }

  private final Handler handler;
  private final SimplePanel form;
  /**
   * Snapshot built at each render from the reset values and shared by every later reset.
   */
  private FormData resetData;
  /**
   * Non-null only between setForm and unregister; isLive and htmlForm depend on this.
   */
  private FormController fmController;
  private HtmlFormFieldData fieldData;
  /**
   * Taken from the view's "-id" property; names the page element this widget replaces when it is
   * not attached by a parent.
   */
  private String replaceElementId;

  public EmbeddedHtmlFormEditor(Handler handler) {
    this.handler = handler;

    this.form = new SimplePanel();
    initWidget(form);
  }

  public void render(ViewData view) {
    createForm(view);
  }

  public void createForm(ViewData view) {
    fieldData = new HtmlFormFieldData(view);
    replaceElementId = view.getProperty("-id");

    GetFormDataCallback callback = new GetFormDataCallback(fieldData);
    // When the view already carries form data, it goes to the same callback instead of calling the
    // service.
    FormData formData = FormEditor.getFormData(view);
    if (formData == null) {
      forms().getFormData(fieldData.getProperties(),
        fieldData.getDefaultValues(), callback);
    } else {
      callback.onSuccess(formData);
    }
  }

  /**
   * Needs createForm to have run first, since fieldData is set there.
   */
  public HashMap<String, String> getBootstrapProperties() {
    return fieldData.getProperties();
  }

  public void renderFormData(FormData data, HtmlFormFieldData fieldData) {
    final Schema schema = data.schema;
    // Without a schema nothing is built; an issue is reported and the previous controller, if any,
    // is left as it was.
    if (schema == null) {
      ErrorHandler.handleError(new GwtTractionException("The form can't be displayed because the server did not send a valid response."), ErrorHandler.Level.ISSUE);
      return;
    }

    try {
      AuthoredLayoutForm fm = FormManager.get().buildForm(new LocalParameters(schema, fieldData));
      fm.render(data);
      fm.getCommon().setWorkingDraft(data.workingDraft);

      // Built from the reset values with an empty content map and the field's value dependencies;
      // resetImpl fills in the working draft only for the duration of each reset.
      resetData = new FormData(schema, fieldData.getResetValues(), new HashMap<String, ArrayList<ViewContent>>(), fieldData.getValueDependencies(), null, null);
      // Must run before fmController.onRender below, because it is what creates the controller.
      setForm(fm, fieldData.getProperties(), fieldData.getResetValues());

      form.setWidget(fm.getFormWidget());
      form.setStyleName(fm.getCommon().getClassName());

      // If the id or the element is missing, only a console warning is written: the form is built
      // but not shown.
      if (this.getParent() == null) { // If was not directly added to DOM then do so
        if (replaceElementId == null) {
          GwtUtil.consoleWarn("The form " + form + " was not added to the page.");
        } else {
          final Element replaceElement = DOM.getElementById(replaceElementId);
          if (replaceElement == null) {
            GwtUtil.consoleWarn("DOM ID "+ replaceElementId + " was not found. Can't insert the form " + form + ".");
          } else {
            GwtUtil.consoleInfo("inserting form as child of " + replaceElement);
            final ExtendedHTMLPanel elementPanel = ExtendedHTMLPanel.get(replaceElement);
            elementPanel.addAndReplaceElement(this, replaceElement);
          } 
        }
      }

      fmController.onRender();
    } catch (FormException e) {
      SubmitFeedbackDialog.handle(e);
    }
  }

  public void setForm(AuthoredLayoutForm fm, HashMap<String, String> properties, HashMap<String, String> savedValues) {
    // Shuts down any previous controller and removes its editor from the registry before this form
    // takes over as handler.
    unregister();
    fm.setHandler(this);
    fm.setStatus(null);

    fmController = new FormController(fm, properties, this);
  }

  /**
   * Requires a live controller.
   */
  private final AuthoredLayoutForm htmlForm() {
    return (AuthoredLayoutForm)fmController.getForm();
  }

  public void resetForm(AuthoredLayoutForm fm, PersonalDraft resetDraft) {
    // Callbacks that arrive after unload or a form replacement find no controller and leave the
    // form alone.
    if (isLive()) { // Only reset if there is a reason to do so.
      resetImpl(fm, resetDraft);
    }
  }

  // responding to the UI
  @Override public void onUnload() {
    unregister();
  }

  /**
   * Clearing the field makes repeated calls do nothing after the first.
   */
  private void unregister() {
    if (fmController != null) {
      fmController.shutdown();
      EditorRegistry.unregister(fmController.getCommon().getEditor());
      fmController = null;
    }
  }

  @Override public void onSave(AuthoredLayoutForm fm) {
    // Each event builds a new callback bound to the form that raised it.
    fmController.save(true, new SaveCallback(fm));
  }

  @Override public void onPreview(AuthoredLayoutForm fm) {
    // The preview callback navigates away instead of resetting the form.
    fmController.saveDraft(false, new PreviewCallback());
  }

  @Override public void onSaveDraft(AuthoredLayoutForm fm) {
    fmController.saveDraft(true, new FinishLaterCallback(fm));
  }

  @Override public void onCancel(AuthoredLayoutForm fm) {
    // Cancel gets both a cancel callback and a finish-later callback bound to the same form.
    fmController.cancel(new CancelCallback(fm), new FinishLaterCallback(fm), true, true);
  }

  @Override public void onDelete(AuthoredLayoutForm authoredLayoutForm) {
    Window.alert("Delete isn't currently supported in this type of form.");
  }

  // controlling the UI
  @Override public void setControlsEnabled(boolean enabled) {
    htmlForm().setControlsEnabled(enabled);
  }

  @Override
  public void toggleStyleName(String styleName, boolean on) {
    ElementPanel.toggleStyleName(htmlForm(), styleName, on);
  }

  // FormController necessities

  @Override
  public void  setup(FormController formController) {
    // Registration here is undone in unregister; shutdown below does nothing.
    EditorRegistry.register(formController.getCommon().getEditor());
  }

  @Override
  public void shutdown(FormController formController) {
  }

  @Override public boolean isLive() {
    if (fmController == null) {
      return false;
    }
    return true;
  }

  // private implementations.
  private final void resetImpl(AuthoredLayoutForm fm, PersonalDraft resetDraft) {
    try {
      // The draft is placed in the shared snapshot only for this call; the finally block clears it
      // so a later reset, such as after a failed cancel, does not pick up a stale draft.
      resetData.workingDraft = resetDraft;
      fm.reset(resetData, false);
    } finally {
      resetData.workingDraft = null;
    }
    // After the reset the form is focused, its controls are re-enabled, and the controller is
    // told.
    fm.getCommon().focus();
    fm.setControlsEnabled(true);
    fmController.reset();
  }

  /**
   * Feeds buildForm the schema and field data; createForm builds the form from the field's
   * properties, HTML field property set and HTML.
   */
  private static final class LocalParameters implements FormManager.Parameters<AuthoredLayoutForm> {
    private final Schema schema;
    private final HtmlFormFieldData fieldData;

    private LocalParameters(Schema schema, HtmlFormFieldData fieldData) {
      this.schema = schema;
      this.fieldData = fieldData;
    }

    @Override
    public final Schema getSchema() {
      return schema;
    }

    @Override
    public final AuthoredLayoutForm createForm() {
      return new AuthoredLayoutForm(schema, this.fieldData.getProperties(), this.fieldData.getHtmlFieldPropertiesSet(), this.fieldData.getHtml(), null, false, null);
    }

    @Override
    public final HashMap<String, ArrayList<String>> getValueDependencies() {
      return this.fieldData.getValueDependencies();
    }

    @Override
    public final int getBoostTabIndex() {
      return 0;
    }

    @Override
    public final void onBuildComplete(Form form) {
    }

    @Override
    public ProjectField getDefaultProjectField() {
      return ViewEngine.getFixedProjectField();
    }
  }
}
