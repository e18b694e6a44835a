/*
 * Provides the base for modal dialogs that edit a form: static factories choose a concrete
 * subclass from a dialog type or form name, and subclasses supply the editor handler and template
 * checks. `render` builds a `FormEditor` and shows it with a placeholder title. The handler's
 * `onRender` then applies the form's title, styles, width, templates menu and maximize button, and
 * stores the editor in `fm`. Until that callback runs, `fm` stays null, so close, template and
 * refresh paths depend on it having happened. When the page parameter `liveform` is `t`, a 500 ms
 * polling chain asks the forms service whether the form changed since the last render and
 * re-renders if so; `hide` ends the chain.
 */
package com.bralatix.gwt.view.client.controls;

import com.google.gwt.core.client.GWT;
import com.google.gwt.core.client.Scheduler;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.ui.Anchor;
import com.bralatix.gwt.dialogs.client.ui.TractionDialogBox;
import com.bralatix.gwt.dialogs.client.ui.TractionMessageBox;
import com.bralatix.gwt.forms.client.CommonForm;
import com.bralatix.gwt.forms.client.rpc.DraftData;
import com.bralatix.gwt.forms.client.rpc.FormData;
import com.bralatix.gwt.forms.client.rpc.FormResult;
import com.bralatix.gwt.forms.client.rpc.FormsServiceFactory;
import com.bralatix.gwt.regions.client.ActionRegion;
import com.bralatix.gwt.traction.client.PersonalDraft;
import com.bralatix.gwt.traction.client.ViewState;
import com.bralatix.gwt.traction.client.i18n;
import com.bralatix.gwt.traction.client.props.GetProperty;
import com.bralatix.gwt.traction.client.props.ParseProperty;
import com.bralatix.gwt.traction.client.rpc.AsyncSuccessCallback;
import com.bralatix.gwt.traction.client.ui.ElementPanel;
import com.bralatix.gwt.view.client.ViewEngine;
import com.bralatix.gwt.view.client.rpc.Deletion;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.gwt.view.client.rpc.ViewServiceFactory;

import java.util.Date;
import java.util.HashMap;

import tsi.sdk.gwt.traction.client.controls.SubmitFeedbackDialog;

/**
 * Subclasses decide what a successful save does, whether loaded data is a template and deletable,
 * and which template id to delete.
 */
public abstract class FormDialog extends TractionDialogBox {

  /**
   * Property key the factories read to pick the subclass; the `form` property is the fallback.
   */
  public static final String PROP_NAME_DIALOG_TYPE = "dialogType";

  /**
   * A copy of the caller's map, so `template_fqid` written by the templates menu never reaches the
   * caller; null when constructed without properties.
   */
  protected HashMap<String, String> properties;
  /**
   * Held by reference as given; `refresh` replaces it with a new map.
   */
  protected HashMap<String, String> defaults;

  /**
   * Set only by `setForm` from `onRender`; null before the first render callback.
   */
  protected FormEditor fm;
  protected TemplatesMenu templates = null;
  protected Anchor maximize;

  /**
   * OFF never polls, READY means live mode was requested but nothing is rendered yet, and ON means
   * polling is active.
   */
  protected enum LiveFormMode {
    OFF, READY, ON
  }

  protected LiveFormMode liveFormMode;
  /**
   * Time of the last `render(properties)` call, sent to the server as the point to compare
   * modifications against.
   */
  protected Date lastFormRender = null;

  protected ActionRegion actionRegion;

  public FormDialog() {
    this(null);
  }

  public FormDialog(HashMap<String, String> properties) {
    super(false, false);
    addStyleName("fm-dialog");
    setGlassEnabled(true);

    setProperties(properties);
    liveFormMode = "t".equals(ViewEngine.state.getParameter("liveform")) ? LiveFormMode.READY : LiveFormMode.OFF;
  }

  public FormDialog(HashMap<String, String> properties, ActionRegion actionRegion) {
    this(properties);
    this.actionRegion = actionRegion;
  }

  public FormDialog(HashMap<String, String> properties, HashMap<String, String> defaults) {
    this(properties);
    setDefaults(defaults);
  }

  public final static FormDialog createFormDialog(HashMap<String, String> formProperties) {
    return createFormDialog(formProperties, new HashMap<String, String>());
  }

  /**
   * Example: dialogType `Form_Setup` normalizes to `formsetup` and yields
   * `EntryFormSetupFormDialog`; `entry` and any unmatched type fall to `EntryFormDialog`.
   */
  public final static FormDialog createFormDialog(HashMap<String, String> formProperties, HashMap<String, String> defaultValues) {
    switch (getFormDialogType(ParseProperty.asGetProperty(formProperties))) {
      case "eventitem":
        return ScheduleItemDialog.createFromProperties(formProperties);
      case "taskitem":
        return TaskItemDialog.createFromProperties(formProperties);
      case "proxy":
        return new ProxyFormDialog(formProperties);
      case "navigation":
        return new NavigationFormDialog(formProperties);
      case "formsetup":
        return new EntryFormSetupFormDialog(formProperties);
      default:
        return new EntryFormDialog(formProperties);
    }
  }

  /**
   * Proxy dialogs get only the region's properties, while navigation, form-setup and entry dialogs
   * also keep the region itself.
   */
  public final static FormDialog createFormDialog(ActionRegion actionRegion) {
    switch (getFormDialogType(actionRegion)) {
      case "taskitem":
        return TaskItemDialog.createFromActionRegion(actionRegion);
      case "eventitem":
        return ScheduleItemDialog.createFromActionRegion(actionRegion);
      case "proxy":
        return new ProxyFormDialog(actionRegion.getRegionData().getProperties());
      case "navigation":
        return new NavigationFormDialog(actionRegion.getRegionData().getProperties(), actionRegion);
      case "formsetup":
        return new EntryFormSetupFormDialog(actionRegion.getRegionData().getProperties(), actionRegion);
      default:
        return new EntryFormDialog(actionRegion.getRegionData().getProperties(), actionRegion);
    }
  }

  /**
   * Missing `dialogType` or `form` properties read as empty strings.
   */
  private final static String getFormDialogType(GetProperty actionRegion) {
    return getFormDialogType(ParseProperty.asString(actionRegion, PROP_NAME_DIALOG_TYPE, ""), ParseProperty.asString(actionRegion, "form", ""));
  }

  /**
   * Resolution order is explicit type, then alias, then exact form name, then substring. Example:
   * an empty type with form `My_TaskItem_Form` lowercases to `my_taskitem_form`, matches no case,
   * contains `taskitem`, and returns `taskitem`. Because `taskitem` is tested first, a name
   * containing both words resolves to `taskitem`.
   */
  private final static String getFormDialogType(String dialogType, String formName) {
    dialogType = (dialogType == null) ? "" : dialogType.trim().toLowerCase();

    switch (dialogType) {
      case "taskitem":
      case "eventitem":
      case "formsetup":
      case "entry":
      case "navigation":
      case "proxy":
        return dialogType;

      // Handle aliases
      case "entryformsetup":
      case "entry_form_setup":
      case "form_setup":
        return "formsetup";
    }

    // Unknown dialog type: fall back to the form name
    formName = (formName == null) ? "" : formName.trim().toLowerCase();

    switch (formName) {
      case "taskitem":
      case "eventitem":
      case "entry":
        return formName;
      case "search_filter":
        return "navigation";
    }

    if (formName.contains("taskitem")) {
      return "taskitem";
    }

    if (formName.contains("eventitem")) {
      return "eventitem";
    }

    return "entry";
  }

  /**
   * Shared editor callbacks; subclasses must define `onSaveSuccess` and may override the others.
   */
  protected abstract class DefaultFormEditorHandler implements FormEditor.Handler {

    @Override
    public void onRender(FormEditor fm, FormData data) {
      CommonForm common = fm.getForm().getCommon();

      // Title precedence is the `title` property, then the `html` property, then the form's own
      // title.
      String title = properties.get("title");
      if (title == null) {
        title = properties.get("html");
        if (title == null) {
          title = common.getTitle();
        }
      }

      String className = common.getClassName();
      if (className != null) {
        addStyleName(className);
      }

      addStyleName(common.getEditModeClassName());

      String width = common.getWidth();
      if (width != null) {
        setWidth(width);
      }

      if (common.isTemplatesSupported()) {
        addTemplatesMenu(fm, data);
      }

      addMaximizeButton(fm);

      SafeHtml titleHtml;
      // The title text is escaped first and only then wrapped in the icon and span markup, so the
      // wrapper is the only unescaped HTML.
      titleHtml = SafeHtmlUtils.fromString(title);
      titleHtml = SafeHtmlUtils.fromTrustedString("<i></i><span>" + titleHtml.asString() + "</span>");
      setHTML(titleHtml);

      // Now we can center the dialog
      center();

      // Focus is given after centering, once the dialog is in its final position.
      common.focus();

      // Storing the editor here is what enables close-through-editor, template actions and live
      // refresh.
      setForm(fm);
      GWT.log("FormDialog: rendered=" + data.values);
    }

    @Override
    public final void onSaveTemplate(FormEditor fm, FormResult result) {
      onSave(fm, result);
    }

    /**
     * Template saves reuse this path, so both kinds of save split on `hasErrors` into failure or
     * success.
     */
    @Override
    public final void onSave(FormEditor fm, FormResult result) {
      if (result.hasErrors()) {
        onSaveFailure(fm, result);
      } else {
        onSaveSuccess(fm, result);
      }
    }

    @Override
    public void onPreview(FormEditor formEditor, PersonalDraft result) {
      // The dialog is hidden before navigating to the preview view, which receives the draft id
      // and the current user's id as `rec`.
      FormDialog.this.hide();

      ViewState newState = ViewEngine.state.copy();
      newState.setType("userprofile/workinprogress/preview");
      newState.setParameter("id", result.id);
      newState.setParameter("rec", String.valueOf(ViewEngine.getUser().id));
      ViewEngine.navigate(newState);
    }

    @Override
    public void onSaveDraft(FormEditor fm, PersonalDraft result) {
      FormDialog.this.hide();
    }

    protected void onSaveFailure(FormEditor fm, FormResult result) {
      defaultSaveFailure(fm, result);
    }

    protected abstract void onSaveSuccess(FormEditor fm, FormResult result);

    @Override
    public void onFailure(FormEditor fm, Throwable t) {
      if (!AsyncSuccessCallback.defaultHandleStandardGwtException(t)) {
        SubmitFeedbackDialog.handle(t);
      }
      GWT.log("Failed to load form", t);

      FormDialog.this.hide();
    }

    @Override
    public void onCancel(FormEditor fm) {
      FormDialog.this.hide();
    }

    @Override
    public void onDelete(FormEditor editor, ViewData result) {
      // An `errorText` property means the delete did not go through: the message is shown on the
      // form and the dialog stays open.
      String errorText = result.getProperty("errorText");

      if (errorText != null) {
        fm.getForm().setErrorMessage(errorText);
        return;
      }

      OnSaveMode onSave = OnSaveMode.fromProperties(editor.getForm().getProperties());

      FormDialog.this.hide();

      // The view is refreshed after a delete unless the form's on-save mode is NONE.
      if (onSave != OnSaveMode.NONE) {
        ViewEngine.refresh();
      }

    }
  }

  protected TemplatesMenu.Handler getTemplatesMenuHandler() {
    return new DefaultTemplatesMenuHandler();
  }

  @Override
  protected void onCloseClick(ClickEvent event) {
    // Before the first `onRender`, `fm` is null and the base close behavior applies; afterwards
    // closing goes through the editor's cancel.
    if (fm != null) {
      fm.cancel();
    } else {
      super.onCloseClick(event);
    }
  }

  @Override
  protected void onUnload() {
    super.onUnload();

    Document document = Document.get();
    Element docElement = document.getDocumentElement();

    // Removes the maximized class from the root element when the dialog leaves the page, so the
    // maximized layout does not outlive it.
    ElementPanel.toggleStyleName(docElement, "fm-maximized", false);
  }

  public void setProperties(HashMap<String, String> properties) {
    // Null is kept as null; any other map is shallow-copied.
    if (properties == null) {
      this.properties = null;
      return;
    }

    this.properties = new HashMap<String, String>(properties);
  }

  public void setDefaults(HashMap<String, String> defaults) {
    this.defaults = defaults;
  }

  private final class MaximizeClickHandler implements ClickHandler {
    @Override
    public final void onClick(ClickEvent event) {
      Document document = Document.get();
      Element docElement = document.getDocumentElement();
      // Maximized state lives as a class on the document root element, not on the dialog. Leaving
      // maximized mode re-centers the dialog in its normal size.
      boolean isMaximized = ElementPanel.hasStyleName(docElement, "fm-maximized");
      ElementPanel.toggleStyleName(docElement, "fm-maximized", !isMaximized);

      if (isMaximized) {
        center();
      }
    }
  }

  private void addMaximizeButton(FormEditor fm) {
    // Later `onRender` calls, after a refresh or an opened template, find the anchor already
    // present and add no second button.
    if (maximize == null) {
      maximize = new Anchor("<i></i>", true);
      maximize.addStyleName("fm-maximize");

      MaximizeClickHandler maximizein = new MaximizeClickHandler();

      maximize.addClickHandler(maximizein);

      getControlPanel().add(maximize);
    }
  }

  private final void setForm(FormEditor fm) {
    this.fm = fm;
    // The dialog element takes the editor's id.
    getElement().setId(fm.getForm().getCommon().getEditor().getId());
  }

  private void addTemplatesMenu(FormEditor fm, FormData data) {

    // On later renders the menu is only updated, with delete enabled when the data is a template
    // that can be deleted. The first render creates the menu without that update.
    if (templates != null) {
      templates.updateMenu(isTemplate(data) && canDelete(data));
    } else {
      templates = new TemplatesMenu(properties, getTemplatesMenuHandler());
      getControlPanel().add(templates);
    }
  }

  protected abstract FormEditor.Handler getFormEditorHandler();

  protected abstract boolean isTemplate(FormData data);

  protected abstract String getTemplateId();

  protected abstract boolean canDelete(FormData data);

  protected class DefaultTemplatesMenuHandler implements TemplatesMenu.Handler {
    @Override
    public void onOpenTemplate(String id) {
      // The template id stays in `properties`, so later renders and refreshes also load this
      // template.
      properties.put("template_fqid", id);
      fm.openTemplate(properties, defaults);
    }

    @Override
    public void onSaveTemplate() {
      fm.saveTemplate();
    }

    @Override
    public void onDeleteTemplate() {
      final String id = getTemplateId();

      // With no template id, delete is disabled in the menu and an explanatory message is shown
      // instead of a confirmation.
      if (id == null) {
        onDeleteTemplateInvalid();
      } else {
        onDeleteTemplate(id);
      }
    }

    private final void onDeleteTemplateInvalid() {
      templates.updateMenu(false);

      TractionMessageBox.create(true)
        .title(i18n.core.gwtctrl_template_delete_failure_dialog_heading())
        .msg(i18n.core.gwtctrl_template_delete_failure_dialog_message())
        .okButton()
        .showModal();
    }

    private final void onDeleteTemplate(final String fqid) {
      TractionMessageBox.create(true)
        .title(i18n.core.gwtctrl_delete_confirm_dialog_heading())
        .msg(i18n.core.gwtctrl_template_delete_confirm_dialog_message())
        .buttons(new String[]{ i18n.core.Delete(), i18n.core.Cancel() }, 1)
        .esc(1)
        .enter(1)
        .handler(new DeleteTemplateMessageBoxConfirmationHandler(fqid))
        .showModal();
    }
  }

  private final class DeleteTemplateMessageBoxConfirmationHandler implements TractionMessageBox.Handler {
    private final String fqidSpec;

    private DeleteTemplateMessageBoxConfirmationHandler(final String fqidSpec) {
      this.fqidSpec = fqidSpec;
    }

    @Override
    public final boolean onClick(TractionMessageBox msgbox, int buttonIndex) {
      // Only Delete starts the server deletion; returning true closes the box for either button.
      if (buttonIndex == 0) {

        ViewServiceFactory
          .getEditService()
          .deleteEntries(Deletion.simpleSingleDeletion(this.fqidSpec, false), new DeleteTemplateConfirmationCallback());

      }
      // Allow the Dialog to close...
      return true;
    }
  }

  private final class DeleteTemplateConfirmationCallback extends AsyncSuccessCallback<ViewData> {
    @Override
    public final void onSuccess(ViewData result) {
      onDeleteTemplateSuccess();
    }
  }

  private final void onDeleteTemplateSuccess() {
    // The editor is notified only if one has been rendered.
    if (fm != null) {
      fm.afterDeleteTemplate();
    }
  }

  public void render() {
    // This local shadows the field; `fm` is set later when the editor's `onRender` calls back.
    FormEditor fm = createFormEditor();
    fm.setBoostTabIndex(5000);
    fm.render(properties, defaults);

    // Placeholder title until `onRender` replaces it with the real one.
    setHTML("&nbsp;");
    setWidget(fm);
    center();

    lastFormRender = new Date();

    // The first render moves READY to ON; later renders in ON mode start a new poll.
    if (liveFormMode == LiveFormMode.READY) {
      liveFormMode = LiveFormMode.ON;
    }

    if (liveFormMode == LiveFormMode.ON) {
      setupRefresh();
    }

  }

  public void setupRefresh() {
    // The command returns false, so each scheduling runs once after 500 ms. `RefreshCallback`
    // continues the chain, making the interval 500 ms plus the server round trip.
    Scheduler.get().scheduleFixedDelay(getRefreshRepeatingCommand(), 500);
  }

  private final Scheduler.RepeatingCommand getRefreshRepeatingCommand() {
    return new FormModificationCheckRepeatingCommand();
  }

  private final class FormModificationCheckRepeatingCommand implements Scheduler.RepeatingCommand {
    @Override
    public final boolean execute() {
      if (liveFormMode == LiveFormMode.ON) {
        // Checked again at run time, because `hide` may have switched the mode off during the
        // delay.
        FormsServiceFactory.getFormsService().isFormModifiedSince(properties, lastFormRender, getRefreshCallback());
      }

      return false;
    }
  }

  private final AsyncSuccessCallback<Boolean> getRefreshCallback() {
    return new RefreshCallback();
  }

  private final class RefreshCallback extends AsyncSuccessCallback<Boolean> {
    @Override
    public final void onSuccess(Boolean modified) {
      // A null answer counts as not modified; polling continues only while the mode is still ON.
      if (modified != null && modified.booleanValue()) {
        refresh();
      } else if (liveFormMode == LiveFormMode.ON) {
        setupRefresh();
      }
    }
  }

  private final void refresh() {
    // A fresh map is handed to the current form's `submit`, so the re-render uses whatever
    // `submit` places there instead of the old defaults. `render` then resets `lastFormRender` and
    // restarts polling.
    defaults = new HashMap<String, String>();

    fm.getForm().submit(defaults);

    render();
  }

  /**
   * Draft renders leave `lastFormRender`, the title and live mode untouched.
   */
  public void render(DraftData draft) {
    FormEditor fm = createFormEditor();
    fm.setBoostTabIndex(5000);
    fm.render(draft);

    setWidget(fm);
    center();
  }

  @Override
  public void hide() {
    // Switching the mode off first stops any pending poll from querying or rescheduling.
    liveFormMode = LiveFormMode.OFF;
    super.hide();
  }

  protected FormEditor createFormEditor() {
    return new FormEditor(getFormEditorHandler());
  }

  protected final void defaultSaveFailure(FormEditor fm, FormResult result) {
    fm.getForm().setErrorMessage(result.getErrorMessage());
    // Clears the editor's status after the error message is shown, so the form can be submitted
    // again.
    fm.controls.setStatus(null);
  }

}
