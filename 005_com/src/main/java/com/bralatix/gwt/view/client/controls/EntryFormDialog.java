package com.bralatix.gwt.view.client.controls;

import com.google.gwt.core.client.GWT;
import com.google.gwt.core.client.Scheduler;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.ui.HTMLPanel;
import com.bralatix.gwt.dialogs.client.ui.TractionDialogBox;
import com.bralatix.gwt.dialogs.client.ui.TractionMessageBox;
import com.bralatix.gwt.forms.client.rpc.DraftData;
import com.bralatix.gwt.forms.client.rpc.FormData;
import com.bralatix.gwt.forms.client.rpc.FormResult;
import com.bralatix.gwt.forms.client.rpc.FormsServiceFactory;
import com.bralatix.gwt.regions.client.ActionRegion;
import com.bralatix.gwt.traction.client.Permission;
import com.bralatix.gwt.traction.client.Permissions;
import com.bralatix.gwt.traction.client.Project;
import com.bralatix.gwt.traction.client.ViewState;
import com.bralatix.gwt.traction.client.i18n;
import com.bralatix.gwt.traction.client.props.NativeTypeConversion;
import com.bralatix.gwt.traction.client.rpc.AsyncSuccessCallback;
import com.bralatix.gwt.traction.client.util.GwtUtil;
import com.bralatix.gwt.view.client.ViewEngine;

import java.util.Date;
import java.util.HashMap;

/**
 *
 * A class for editing entries using a form dialog loaded asynchronously.
 *
 * Some examples of when this class is used:
 *  - Modifying an existing entry
 *  - Creating a new entry
 *  - Copying an existing entry
 *  - Modifying the configuration for a dynamic feed
 *
 * Most properties are passed to the server unmodified.  The following properties are special:
 * <dl>
 * <dt>proj</dt><dd>The name of the project to create the entry in.</dd>
 * <dt>taskctx</dt><dd>Passed along to the task refresh after a save in the tasks on-save mode.</dd>
 * <dt>fqid</dt><dd>The FQID of the entry being edited.</dd>
 * <dt>template_fqid</dt><dd>The FQID of the (optional) template to use with this new entry.</dd>
 * <dt>eventctx</dt><dd>Passed along to the event refresh after a save in the events on-save mode.</dd>
 * <dt>onsave</dt><dd>Mode used to determine post-save on-client behavior.  No value triggers the default behavior.</dd>
 * </dl>
 *
 * The following apply only to the client.
 * <dl>
 * <dt>default_project</dt><dd>The name of the project to start with. When set, the current project is not used as the default.</dd>
 * <dt>source</dt><dd>The source that triggered the render.</dd>
 * </dl>
 */
public class EntryFormDialog extends FormDialog
{

  /**
   * Property keys exchanged with the server; they must match the server-side names.
   */
  public static final String BOOTSTRAP_PROP_NAME_TEMPLATE_FQID = "template_fqid";
  public static final String BOOTSTRAP_PROP_NAME_EDIT_FQID = "fqid";
  public static final String FORM_DATA_VALUE_NAME_CAN_DELETE = "_can_delete";
  public static final String RESULT_PROP_NAME_NEW_URL = "new_entry_url";
  public static final String RESULT_PROP_NAME_NEW_ENTRY_ID = "new_entry_id";

  /**
   * Creates a dialog for editing an existing entry.
   * 
   * @param <code>fqidSpec</code> -- fqid spec of the entry to edit [required]. 
   * @param <code>formName</code> -- the name of the fqid-defined form module to load [required].
   * @param <code>source</code> -- for tracking, potential application-specific event handling [optional].
   * @param <code>onSave</code> -- what to do after editing the entry succeeds [optional].
   * @return entry form for editing an existing entry.
   */
  public static final EntryFormDialog forEdit(
    String fqidSpec, 
    String formName,
    String source,
    OnSaveMode onSave)
  {
    HashMap<String,String> properties = new HashMap<String,String>();
    properties.put("form", formName);
    // Editing is keyed by "fqid", copying by "copy_fqid", and creating by an optional
    // "template_fqid".
    properties.put("fqid", fqidSpec);
    if (source != null) { properties.put("source", source); }
    if (onSave != null) { properties.put("onsave", onSave.value); }
    return new EntryFormDialog(properties);
  }

  /**
   * Creates a dialog for copying an existing entry.
   *
   * @param <code>fqidSpec</code> -- fqid spec of the entry to replicate [required]. 
   * @param <code>formName</code> -- the name of the fqid-defined form module to load [required].
   * @param <code>source</code> -- for tracking, potential application-specific event handling [optional].
   * @param <code>onSave</code> -- what to do after saving the copy succeeds [optional].
   * @return entry form for copying an existing entry.
   */
  public static final EntryFormDialog forCopy(
    String fqidSpec, 
    String formName,
    String source,
    OnSaveMode onSave)
  {
    HashMap<String,String> properties = new HashMap<String,String>();
    properties.put("form", formName);
    properties.put("copy_fqid", fqidSpec);
    if (source != null) { properties.put("source", source); }
    if (onSave != null) { properties.put("onsave", onSave.value); }
    return new EntryFormDialog(properties);
  }

  /**
   * Creates a dialog for creating a new entry.
   * 
   * @param <code>templateFqidSpec</code> -- a string FQID spec of the template to use [optional].
   * @param <code>formName</code> -- the name of the fqid-defined form module to load [required].
   * @param <code>source</code> -- for tracking, potential application-specific event handling [optional].
   * @param <code>onSave</code> -- what to do after creating the entry succeeds [optional].
   * @return entry form for creating a new entry.
   */
  public static final EntryFormDialog forCreate(
    String templateFqidSpec,
    String formName,
    String source,
    OnSaveMode onSave)
  {
    HashMap<String,String> properties = new HashMap<String,String>();
    if (templateFqidSpec != null)
    { properties.put("template_fqid", templateFqidSpec); }
    if (source != null) { properties.put("source", source); }
    if (onSave != null) { properties.put("onsave", onSave.value); }
    properties.put("form", formName);
    return new EntryFormDialog(properties);
  }
  
  private static final boolean shouldUpdateExistingComment(FormResult result)
  {
    // If the form result is about editing a comment and the comment exists
    // on the page, then the onsave mode should be REFRESH_COMMENT.
    final String editEntryDomId = getEditEntryDomId(result);
    if (editEntryDomId == null) { return false; }
    // A comment's DOM element id is its encoded id, lowercased, with "c" appended; an absent
    // element means there is nothing on the page to update.
    if (DOM.getElementById(editEntryDomId.toLowerCase() + "c") == null)
    { return false; }
    return true;
  }

  public static final String getNewEntryId(FormResult result)
  {
    return result.properties.get(RESULT_PROP_NAME_NEW_ENTRY_ID);
  }

  public static final String getNewEntryDomId(FormResult result)
  {
    final String id = getNewEntryId(result);
    return id == null ? null : ViewState.encode(id);
  }

  public static final String getEditEntryId(FormResult result)
  {
    // "new_entry_id" counts as the edited entry's id only when the result reports "was_edit" as
    // true; otherwise this returns null.
    return getWasEdit(result) ? getNewEntryId(result) : null;
  }
  
  public static boolean getWasEdit(FormResult result)
  {
    return NativeTypeConversion.string2boolean(result.properties.get("was_edit"), false);
  }

  private static final String getEditEntryDomId(FormResult result)
  {
    final String id = getEditEntryId(result);
    return id == null ? null : ViewState.encode(id);
  }

  public EntryFormDialog() { }
  public EntryFormDialog(HashMap<String, String> properties)
  {
    super(properties);
    if (properties == null) { return; }
    rewriteProjectProperty(true);
  }
  public EntryFormDialog(
    HashMap<String,String> properties,
    ActionRegion actionRegion)
  {
    super(properties, actionRegion);
  }
  public EntryFormDialog(
    HashMap<String, String> properties, HashMap<String,String> defaults)
  { this(properties); this.defaults = defaults; }

  private final void rewriteProjectProperty(boolean useDefaultProject)
  {
    if (properties == null) { return; }
    Project currentProject = ViewEngine.getProject();
    if (shouldSetCurrentProjectAsDefault(useDefaultProject, currentProject, ViewEngine.getCurrentProjectPermissions())) { properties.put("projid", String.valueOf(currentProject.getId())); }
  }

  private final boolean shouldSetCurrentProjectAsDefault(
    boolean useDefaultProject,
    Project currentProject,
    Permissions<Permission> currentProjectPermissions)
  {
    // Any explicit project key, under any of the six spellings, blocks the default. The current
    // project is applied only if the user can author in it.
    return useDefaultProject &&
      currentProject != null &&
      properties.get("default_project") == null &&
      properties.get("default_proj") == null &&
      properties.get("default_projid") == null &&
      properties.get("project") == null &&
      properties.get("proj") == null &&
      properties.get("projid") == null &&
      currentProjectPermissions.has(Permission.AUTHOR);
  }

  @Override protected boolean isTemplate(FormData data)
  { return properties.get("template_fqid") != null ? true : false; }

  @Override
  protected boolean canDelete(FormData data) {
  	return NativeTypeConversion.string2boolean(data.values.get(FORM_DATA_VALUE_NAME_CAN_DELETE), false);
  }

  @Override
  protected String getTemplateId() { return properties.get("template_fqid"); }

  @Override
  public void render() {
    final FormEditor fm = createFormEditor();
    // The tab index is raised so the form's fields follow the page's own tab order rather than
    // mixing into it.
    fm.setBoostTabIndex(5000);
    fm.render(properties,defaults);
    setHTML("&nbsp;");
    setWidget(fm);
    center();
    // This timestamp is what the server compares against to decide whether the form changed since
    // it was shown.
    lastFormRender = new Date();
    if (liveFormMode == FormDialog.LiveFormMode.READY) { liveFormMode = FormDialog.LiveFormMode.ON; }
    // READY becomes ON on the first render, so the polling starts only once the form has actually
    // been displayed.
    if (liveFormMode == FormDialog.LiveFormMode.ON) { setupRefresh(); }
  }

  @Override
  public void setupRefresh() {
    // A single check runs after 500 ms; the callback schedules the next one, so checks never
    // overlap.
    Scheduler.get().scheduleFixedDelay(getRefreshRepeatingCommand(), 500);
  }
  
  private final Scheduler.RepeatingCommand getRefreshRepeatingCommand() {
    return new Scheduler.RepeatingCommand() {
      public final boolean execute() {
        if (liveFormMode == FormDialog.LiveFormMode.ON) {
          FormsServiceFactory.getFormsService().isFormModifiedSince(properties,lastFormRender,getRefreshCallback());
        }
        // Returning false makes the command run once; the repetition comes from the callback
        // rescheduling it.
        return false;
      }
    };
  }

  private final AsyncSuccessCallback<Boolean> getRefreshCallback() {
    return new AsyncSuccessCallback<Boolean>() {
      @Override public final void onSuccess(Boolean modified) {
        // A modified form is re-rendered, and render() restarts polling. Polling continues only
        // while the mode stays ON.
        if (modified) {
          refresh();
        } else {
          if (liveFormMode == FormDialog.LiveFormMode.ON) { setupRefresh(); }
        }
      }
    };
  }
  
  private final void refresh()
  {
    // Current field values are collected into fresh defaults before re-rendering, so the user's
    // input survives the reload.
    defaults = new HashMap<String,String>();
    fm.getForm().submit(defaults);
    render();
  }

  @Override public void render(DraftData draft) {
    final FormEditor fm = createFormEditor();
    fm.setBoostTabIndex(5000);
    fm.render(draft);
    setWidget(fm);
    center();
  }

  @Override public void hide() {
    // Switching the mode OFF first stops any pending check from refreshing or rescheduling after
    // the dialog closes.
    liveFormMode = FormDialog.LiveFormMode.OFF;
    super.hide();
  }

  @Override
  protected FormEditor createFormEditor()
  { return new FormEditor(getFormEditorHandler()); }

  @Override
  protected FormEditor.Handler getFormEditorHandler()
  { return new DefaultEntryFormEditorHandler(); }

  protected class DefaultEntryFormEditorHandler
    extends FormDialog.DefaultFormEditorHandler
    implements FormEditor.Handler {
    @Override protected void onSaveSuccess(
      FormEditor fm, FormResult result) {
      EntryFormDialog.this.defaultSaveSuccess(fm, result);
    }
  }

  protected static final String getOnSaveModeSpec(FormResult result)
  { return result.properties.get("onsave"); }

  public static final OnSaveMode getOnSaveMode(FormResult result) {

    // Special handling for an unreadable entry confirmation message.
    final String unreadableEntryConfirmationMessage =
      result.properties.get("unreadable_entry_confirmation_message");
    // The unreadable-entry confirmation message overrides any onsave mode.
    if (unreadableEntryConfirmationMessage != null)
    { return OnSaveMode.UNREADABLE_ENTRY_CONFIRMATION_MESSAGE; }
    
    // Based on onsave property in result
    OnSaveMode ret = OnSaveMode.fromString(getOnSaveModeSpec(result));
    // Calendar views turn REFRESH_VIEW and UNKNOWN into a calendar refresh. For UNKNOWN, the order
    // of checks is calendar, then an existing comment, then a redirect to the new URL.
    switch(ret){
      case REFRESH_VIEW:
        // Special handling for REFRESH_VIEW + calendar views.
        if (isCalendarView()) { return OnSaveMode.REFRESH_CALENDAR_VIEW; }
        break;
      case UNKNOWN:
        // Special handling for calendar views.
        if (isCalendarView()) { return OnSaveMode.REFRESH_CALENDAR_VIEW; }
        // Special handling for UNKNOWN + comments.
        if (shouldUpdateExistingComment(result)) {
          return OnSaveMode.REFRESH_COMMENT;
        }
        // Special handling for UNKNOWN + a new entry URL.
        if (result.properties.get(RESULT_PROP_NAME_NEW_URL) != null) {
          return OnSaveMode.REDIRECT_TO_NEW_ENTRY_URL;
        }
        break;
      default:
        break;
    }
    return ret;

  }

  public static final void showConfirmationDialog(FormResult result) {
    
    TractionDialogBox confirmDialog = new TractionDialogBox(true,true,true);
    confirmDialog.setText(i18n.core.editentry_confirm_submission_view_title());
    final HTMLPanel panel = new HTMLPanel(
      "<div class=\"confirmation-message\">" +
      (String) result.properties.get("unreadable_entry_confirmation_message") +
      "</div>"
    );
    confirmDialog.setWidget(panel);
    confirmDialog.setGlassEnabled(true);
    confirmDialog.setWidth("600px");
    confirmDialog.center();
    confirmDialog.addStyleName("gwt-Proteus");
    confirmDialog.addStyleName("gwt-confirm");
    confirmDialog.show();
  }

  protected final void defaultSaveSuccess(FormEditor fm, FormResult result) {
    OnSaveMode mode = getOnSaveMode(result);
    String encodedNewEntryId = getNewEntryDomId(result);
    GWT.log("OnSaveMode for " + (String) result.properties.get("new_entry_id") + ": " + mode);
    switch (mode) {
      case REFRESH_VIEW:
        // This mode will soft refresh the entire view.
        ViewEngine.refresh();
        break;
      case UNREADABLE_ENTRY_CONFIRMATION_MESSAGE:
        showConfirmationDialog(result);
        break;
      case REFRESH_LABELS:
        LabelManager.refreshLabels(encodedNewEntryId);
        break;
      case REFRESH_TASKS:
        LabelManager.refreshTasks(encodedNewEntryId, properties.get("taskctx"));
        break;
      case REFRESH_EVENTS:
        LabelManager.refreshEvents(encodedNewEntryId, properties.get("eventctx"));
        break;
      case REFRESH_CALENDAR_VIEW:
        refreshCalendarView(result);
        break;
      case REFRESH_COMMENT:
        CommentManager.updateComment(getNewEntryId(result));
        break;
      case REDIRECT_TO_NEW_ENTRY_URL:
        ViewEngine.redirect(result.properties.get(RESULT_PROP_NAME_NEW_URL));
        break;
      case REFRESH_SECTION_TABLE:
        FeedManager.refreshSectionTableEntry(result.properties.get("fqid"), actionRegion, getEditEntryId(result));
        break;
      case NONE:
        break; // do nothing.
      default:
        GwtUtil.consoleWarn("Unhnalded on-save mode " + mode + " (from '" + getOnSaveModeSpec(result) + "')");
        break;
    }
    // The dialog closes after every mode, including NONE and modes that are not handled.
    hide();

  }

  public static final void refreshCalendarView(FormResult result) {
    // The refresh only needs to happen for calendar views.

    String newEntrySdate = result.properties.get("new_entry_sdate");
    if (newEntrySdate != null)
    {
      // This will update the calendar and show the new sdate value.
      CalendarManager.showSdate(newEntrySdate);
      return;
    }
    // Without an sdate, tell the user and refresh the whole view instead.
    GWT.log("Trying to refresh the calendar view, but there was no sdate to use. Showing warning and refreshing view.");
    String id = result.properties.get("new_entry_id");
    // The "saved but not shown" dialog needs an id; the view is refreshed either way.
    if (id != null) { showSaveSuccessDialog(result, id); }
    ViewEngine.refresh();

  }

  private static final boolean isCalendarView() {
    // Check to see whether the current subview type ends in '/cal'.
    final String[] viewTypeParts = ViewEngine.state.getTypeParts();
    if (viewTypeParts == null || viewTypeParts.length == 0) { return false; }
    // Only the last type part counts, so for a type such as "x/cal" the view is a calendar view.
    final String viewSubType = viewTypeParts[viewTypeParts.length - 1];
    if ("cal".equals(viewSubType))
    { return true; } else { return false; }
  }

  public static final void showSaveSuccessDialog(FormResult result, String id) {

    final String title = i18n.core.gwtrpc_form_save_successful_not_visible_on_calendar_title();
    final String msg = i18n.core.gwtrpc_form_save_successful_not_visible_on_calendar_message();
    TractionMessageBox.create(title, true)
      .msg(msg)
      .buttons(new String[]{i18n.core.Open(),i18n.core.Done()}, 1)
      .esc(1)
      .handler(getSaveSuccessMessageBoxHandler(result))
      .showModal();

  }

  protected static final TractionMessageBox.Handler getSaveSuccessMessageBoxHandler(final FormResult result) {
    return new TractionMessageBox.Handler() {
      @Override public final boolean onClick(TractionMessageBox msgbox, int buttonIndex) {
        // Button 0 is "Open". "Done" (index 1) and Escape only close the message box.
        if (buttonIndex == 0) {
          final String url = result.properties.get(RESULT_PROP_NAME_NEW_URL);
          if (url == null) {
            GWT.log("Failed to locate " + RESULT_PROP_NAME_NEW_URL + "= FormResult property.");
          } else {
            ViewEngine.navigate(ViewState.fromLocalUrl(url));
          }
        }
        return true;
      }
    };
  }

}
