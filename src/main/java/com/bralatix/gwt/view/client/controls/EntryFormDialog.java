/*
 * Dialog for editing, copying or creating an entry, driven by a map of bootstrap properties that
 * the static factories fill. After a successful save, the server result's properties decide what
 * follows: getEffectiveOnSaveMode combines the requested "onsave" hint with the current view and
 * page to pick a mode, and defaultSaveSuccess carries it out (refresh, redirect, update a comment
 * or the calendar) and then hides the dialog. The properties-only constructor may also set the
 * preferred project id in single-project mode. Other static helpers read entry ids from the result
 * and encode them as DOM ids.
 */
package com.bralatix.gwt.view.client.controls;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Element;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.ui.HTMLPanel;
import com.bralatix.gwt.dialogs.client.ui.TractionDialogBox;
import com.bralatix.gwt.dialogs.client.ui.TractionMessageBox;
import com.bralatix.gwt.forms.client.rpc.FormData;
import com.bralatix.gwt.forms.client.rpc.SetFormDataResult;
import com.bralatix.gwt.regions.client.ActionRegion;
import com.bralatix.gwt.traction.client.Permission;
import com.bralatix.gwt.traction.client.ViewState;
import com.bralatix.gwt.traction.client.i18n;
import com.bralatix.gwt.traction.client.props.NativeTypeConversion;
import com.bralatix.gwt.traction.client.util.GwtUtil;
import com.bralatix.gwt.view.client.ViewEngine;

import java.util.HashMap;

/**
 * <p>
 * A dialog for prompting the user to edit form data. It is usually built from
 * a properties map passed to the constructor; the static helper methods
 * ({@link #forEdit(String, String, String, OnSaveMode)}, {@link #forCopy(String, String, String, OnSaveMode)},
 * {@link #forCreate(String, String, String, OnSaveMode)}) do this for you.
 * </p>
 * <p>
 * Properties set by the helpers:
 * <dl>
 * <dt>form</dt>
 * <dd>The name of the form.</dd>
 * <dt>fqid</dt>
 * <dd>The FQID of the entry being edited.</dd>
 * <dt>copy_fqid</dt>
 * <dd>The FQID of the entry to be copied.</dd>
 * <dt>template_fqid</dt>
 * <dd>The template to use for template based forms.</dd>
 * <dt>source</dt>
 * <dd>The source of the request.</dd>
 * <dt>onsave</dt>
 * <dd>Hint as to what action to perform after saving, e.g.
 * <ul>
 * <li>NONE (Don't refresh anything on success.)</li>
 * <li>REFRESH_VIEW (Reload the current view.)</li>
 * <li>REFRESH_LABELS (Refresh the labels for the entry)</li>
 * <li>REFRESH_TASKS (Refresh the tasks for the entry)</li>
 * <li>REFRESH_CALENDAR_VIEW (Refresh the calendar view)</li>
 * <li>REDIRECT_TO_NEW_ENTRY_URL (Go to the entry using the "new_entry_url"
 * property returned in the server response.)</li>
 * </ul>
 * ... and there are others.</dd>
 * </dl>
 * </p>
 */
public class EntryFormDialog extends FormDialog {
  public static final String BOOTSTRAP_PROP_NAME_TEMPLATE_FQID = "template_fqid";
  public static final String BOOTSTRAP_PROP_NAME_EDIT_FQID = "fqid";
  public static final String FORM_DATA_VALUE_NAME_CAN_DELETE = "_can_delete";
  public static final String RESULT_PROP_NAME_NEW_URL = "new_entry_url";
  public static final String RESULT_PROP_NAME_NEW_ENTRY_ID = "new_entry_id";

  /**
   * Button 0 ("Open") navigates to the new entry URL from the result, or logs if the URL is
   * absent; every button returns true.
   */
  protected static final class SaveSuccessMessageBoxHandler
  		implements TractionMessageBox.Handler {
    private final SetFormDataResult result;

		public SaveSuccessMessageBoxHandler(SetFormDataResult result) {
			this.result = result;
		}

		@Override public final boolean onClick(TractionMessageBox msgbox,
        int buttonIndex) {
			if (0 == buttonIndex ) {
			  final String url = result.properties.get(RESULT_PROP_NAME_NEW_URL);
        if (null == url ) {
          GWT.log("Failed to locate " + RESULT_PROP_NAME_NEW_URL + "= SetFormDataResult property.");
        } else {
          ViewEngine.navigate(ViewState.fromLocalUrl(url));
        }
			}
			return true;
		}
  }

  /**
   * Form name and fqid are always put; a null source or onsave is left out of the map rather than
   * stored as null.
   */
  public static final EntryFormDialog forEdit(String fqidSpec, String formName,
      String source, OnSaveMode onSave) {
    final HashMap<String, String> properties = new HashMap<String, String>();
    properties.put("form", formName);
    properties.put(BOOTSTRAP_PROP_NAME_EDIT_FQID, fqidSpec);
    if (null != source) {
      properties.put("source", source);
    }
    if (null != onSave) {
      properties.put("onsave", onSave.value);
    }

    return new EntryFormDialog(properties);
  }

  public static final EntryFormDialog forCopy(String fqidSpec, String formName,
      String source, OnSaveMode onSave) {
    final HashMap<String, String> properties = new HashMap<String, String>();
    properties.put("form", formName);
    properties.put("copy_fqid", fqidSpec);
    if (null != source) {
      properties.put("source", source);
    }
    if (null != onSave) {
      properties.put("onsave", onSave.value);
    }

    return new EntryFormDialog(properties);
  }

  /**
   * The template fqid is put only when given; without it isTemplate returns false and the dialog
   * is not template-based.
   */
  public static final EntryFormDialog forCreate(String templateFqidSpec,
      String formName, String source, OnSaveMode onSave) {
    final HashMap<String, String> properties = new HashMap<String, String>();
    if (null != templateFqidSpec) {
      properties.put(BOOTSTRAP_PROP_NAME_TEMPLATE_FQID, templateFqidSpec);
    }
    if (null != source) {
      properties.put("source", source);
    }
    if (null != onSave) {
      properties.put("onsave", onSave.value);
    }

    properties.put("form", formName);
    return new EntryFormDialog(properties);
  }

  /**
   * Button 0 is "Open", and both the default button and Escape map to index 1, "Done".
   */
  public static final void showSaveSuccessDialog(SetFormDataResult result,
      String id) {
    final String title = i18n.core.gwtrpc_form_save_successful_not_visible_on_calendar_title();
    final String msg = i18n.core.gwtrpc_form_save_successful_not_visible_on_calendar_message();

    TractionMessageBox.create(title, true)
        .msg(msg)
        .buttons(new String[] {
            i18n.core.Open(), i18n.core.Done()
            }, 1).esc(1)
        .handler(new SaveSuccessMessageBoxHandler(result))
        .showModal();
  }

  /**
   * With "new_entry_sdate" the calendar jumps to that date. Without it, the view is refreshed, and
   * the not-visible dialog is shown first if a new entry id exists.
   */
  public static final void refreshCalendarView(SetFormDataResult result) {
    final String newEntrySdate = result.properties.get("new_entry_sdate");
    if (null != newEntrySdate) {
      CalendarManager.showSdate(newEntrySdate);
    } else {
      GWT.log("Trying to refresh the calendar view, but there was no sdate "+
          "to use. Showing warning and refreshing view.");
      final String id = result.properties.get(RESULT_PROP_NAME_NEW_ENTRY_ID);
      if (null != id) {
        showSaveSuccessDialog(result, id);
      }
      ViewEngine.refresh();
    }
  }

  /**
   * Precedence: a confirmation message wins outright. Next, REFRESH_VIEW or UNKNOWN in a calendar
   * view becomes REFRESH_CALENDAR_VIEW. For UNKNOWN outside the calendar, an edit whose comment
   * wrapper is on the page gives REFRESH_COMMENT, then a "new_entry_url" gives
   * REDIRECT_TO_NEW_ENTRY_URL. Otherwise the parsed hint is returned unchanged. Example: hint
   * REFRESH_VIEW in a view whose last type part is "cal" gives REFRESH_CALENDAR_VIEW.
   */
  public static final OnSaveMode getEffectiveOnSaveMode(SetFormDataResult result) {
    final String unreadableEntryConfirmationMessage = result.properties.get("unreadable_entry_confirmation_message");
    if (null != unreadableEntryConfirmationMessage) {
      return OnSaveMode.UNREADABLE_ENTRY_CONFIRMATION_MESSAGE;
    }
    final OnSaveMode ret = OnSaveMode.fromString(getOnSaveModeSpec(result));
    switch (ret) {
    case REFRESH_VIEW:
      if (isCalendarView()) {
        return OnSaveMode.REFRESH_CALENDAR_VIEW;
      }
      break;
    case UNKNOWN:
      if (isCalendarView()) {
        return OnSaveMode.REFRESH_CALENDAR_VIEW;
      } else if (shouldUpdateExistingComment(result)) {
        return OnSaveMode.REFRESH_COMMENT;
      } else {
        final String newEntryUrl = result.properties.get(RESULT_PROP_NAME_NEW_URL);
        if (null != newEntryUrl) {
          return OnSaveMode.REDIRECT_TO_NEW_ENTRY_URL;
        }
      }
      break;
    }
    return ret;
  }

  public static final void showConfirmationDialog(SetFormDataResult result) {
    // A modal dialog with glass, 600px wide and centered, holding the server-supplied message
    // HTML.
    final TractionDialogBox confirmDialog = new TractionDialogBox(true, true, true);
    confirmDialog.setText(i18n.core.editentry_confirm_submission_view_title());
    final HTMLPanel panel = new HTMLPanel(getUnreadableEntryConfirmationMessageHtml(result));
    confirmDialog.setWidget(panel);
    confirmDialog.setGlassEnabled(true);
    confirmDialog.setWidth("600px");
    confirmDialog.center();
    confirmDialog.addStyleName("gwt-Proteus");
    confirmDialog.addStyleName("gwt-confirm");
    confirmDialog.show();
  }

  public static final String getNewEntryId(SetFormDataResult result) {
    return result.properties.get(RESULT_PROP_NAME_NEW_ENTRY_ID);
  }

  public static final String getNewEntryDomId(SetFormDataResult result) {
    return getNewEntryDomId(getNewEntryId(result));
  }

  /**
   * A null id gives null, so callers can pass a missing id straight through.
   */
  public static final String getNewEntryDomId(String id) {
    if (null == id) {
      return null;
    }
    return ViewState.encode(id);
  }

  /**
   * Returned only when the result flags "was_edit"; a create gives null even when "new_entry_id"
   * is set.
   */
  public static final String getEditEntryId(SetFormDataResult result) {
    if (getWasEdit(result)) {
      return getNewEntryId(result);
    }
    return null;
  }

  public static boolean getWasEdit(SetFormDataResult result) {
    // An absent "was_edit" counts as false.
    return NativeTypeConversion.string2boolean(result.properties.get("was_edit"), false);
  }

  protected static final String getOnSaveModeSpec(SetFormDataResult result) {
    return result.properties.get("onsave");
  }

  private static final boolean isCalendarView() {
    // True only when the last of the view type's parts is "cal"; null or empty parts give false.
    final String[] viewTypeParts = ViewEngine.state.getTypeParts();
    if ((null == viewTypeParts) || (0 == viewTypeParts.length)) {
      return false;
    }
    final String viewSubType = viewTypeParts[viewTypeParts.length - 1];
    if ("cal".equals(viewSubType)) {
      return true;
    }
    return false;
  }

  private static final boolean shouldUpdateExistingComment(SetFormDataResult result) {
    final String editEntryDomId = getEditEntryDomId(result);
    if (null == editEntryDomId) {
      return false;
    }
    // The wrapper's id is the lowercased encoded entry id plus "c"; only edits can match, since
    // getEditEntryDomId is null for creates.
    final Element commentWrapper = DOM.getElementById(editEntryDomId.toLowerCase() + "c");
    if (null == commentWrapper) {
      return false;
    }
    return true;
  }

  private static final String getEditEntryDomId(SetFormDataResult result) {
    final String id = getEditEntryId(result);
    if (null == id) {
      return null;
    }
    return ViewState.encode(id);
  }

  private static final String getUnreadableEntryConfirmationMessageHtml(SetFormDataResult result) {
    return "<div class=\"confirmation-message\">" +
        result.properties.get("unreadable_entry_confirmation_message")
         + "</div>";
  }

	/**
	 * If any of these keys is present, the constructor sets PROPERTY_NAME_PROPERTY_PREFERRED's key
	 * "projid" to the single project's id.
	 */
	private static final String[] POSSIBLE_PROPERTY_NAMES_PROJECT = {"default_project",
		"default_proj", "default_projid", "project", "proj", "projid"};
	private static final String PROPERTY_NAME_PROJECT_PREFERRED = "projid";

  /**
   * Routes the editor's save success into defaultSaveSuccess.
   */
  protected class DefaultEntryFormEditorHandler extends DefaultFormEditorHandler implements FormEditor.Handler {
    protected DefaultEntryFormEditorHandler() {
      super();
    }

    @Override protected void onSaveSuccess(FormEditor fm, SetFormDataResult result) {
      defaultSaveSuccess(fm, result);
    }
  }

  public EntryFormDialog() { }

  public EntryFormDialog(HashMap<String, String> properties) {
  	super(properties);
  	// Runs after super so it can overwrite "projid" in the stored properties.
  	setDefultProjectProjectProperty();
  }

  public EntryFormDialog(HashMap<String, String> properties,
      ActionRegion actionRegion) {
    // Unlike the properties-only constructor, this one does not adjust the project property.
    super(properties, actionRegion);
  }

	// Same as the single-parameter constructor, with the given defaults.
  public EntryFormDialog(HashMap<String, String> properties,
      HashMap<String, String> defaults) {
    this(properties);
    // Defaults are applied after the project property has been adjusted.
    setDefaults(defaults);
  }

  @Override
  protected boolean isTemplate(FormData data) {
    // Only the template_fqid bootstrap property decides this; the form data is ignored.
    if (null == properties.get(BOOTSTRAP_PROP_NAME_TEMPLATE_FQID)) {
      return false;
    }

    return true;
  }

  @Override
  protected boolean canDelete(FormData data) {
    // Delete is offered only when the "_can_delete" form value reads true; an absent value gives
    // false.
    return NativeTypeConversion.string2boolean(data.values.get(FORM_DATA_VALUE_NAME_CAN_DELETE), false);
  }

  @Override
  protected String getTemplateId() {
    return properties.get(BOOTSTRAP_PROP_NAME_TEMPLATE_FQID);
  }

  @Override
  protected FormEditor.Handler getFormEditorHandler() {
    return new DefaultEntryFormEditorHandler();
  }

  /**
   * Label, task and event refreshes use the DOM-encoded new entry id, with the task or event
   * context taken from this dialog's own properties. The dialog is hidden after every mode,
   * including NONE and unhandled ones.
   */
  protected final void defaultSaveSuccess(FormEditor fm, SetFormDataResult result) {
    final String modeSpec = getOnSaveModeSpec(result);
    final OnSaveMode mode = getEffectiveOnSaveMode(result);
    final String newEntryIdSpec = getNewEntryId(result);
    final String encodedNewEntryId = getNewEntryDomId(newEntryIdSpec);

    GwtUtil.consoleDebug("OnSaveMode for " + newEntryIdSpec +
        ": " + mode);

    switch (mode) {
    case REFRESH_VIEW:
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
      // Passes the raw entry id, not the encoded one used by the label refreshes.
      CommentManager.updateComment(getNewEntryId(result));
      break;
    case REDIRECT_TO_NEW_ENTRY_URL:
      ViewEngine.redirect(result.properties.get(RESULT_PROP_NAME_NEW_URL));
      break;
    case REFRESH_SECTION_TABLE:
      // Uses the result's "fqid", this dialog's action region, and the edited entry id, which is
      // null for a create.
      FeedManager.refreshSectionTableEntry(result.properties.get("fqid"),
        actionRegion, getEditEntryId(result));
      break;
    case NONE:
      break;
    default:
      GwtUtil.consoleWarn("Unhanlded on-save mode " + mode + " (from '" +
        modeSpec + "')");
      break;
    }

    hide();
  }

	private final void setDefultProjectProjectProperty() {
		// All four checks must pass: properties exist, the view is in single-project mode, at
		// least one of the six project keys is present, and the user has AUTHOR on the current
		// project. Example: {"proj": "x"} gains a "projid" set to the single project's id, and
		// "proj" is kept.
		if ((null == properties) ||
				(!ViewEngine.isSingleProject()) ||
				(!GwtUtil.hasAnyProperty(properties, POSSIBLE_PROPERTY_NAMES_PROJECT)) ||
				(!ViewEngine.getCurrentProjectPermissions().has(Permission.AUTHOR))) {
			return;
		}
		
		properties.put(PROPERTY_NAME_PROJECT_PREFERRED,
			String.valueOf(ViewEngine.getSingleProject().getId()));
	}
}
