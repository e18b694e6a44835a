/*
 * Renders a view as a form editor widget and decides what happens after a successful save. render
 * calls the createFormEditor hook, which by default builds a navigation editor when the view has
 * no "form" property and an embedded HTML editor otherwise. The HTML editor's save handler is
 * chosen from the "form_handler_type" property. The default EntryFormHandler first tries to add
 * the new entry to the form's new field, fetching its HTML with a copied view state and
 * NewFieldAddGetCallback; otherwise it reacts to the save mode reported in the result. A
 * navigation editor built for a view with a "searchengine" property is stored on ViewEngine and
 * cleared again in destroy.
 */
package com.bralatix.gwt.view.client.render;

import com.google.gwt.user.client.ui.Panel;
import com.google.gwt.user.client.ui.Widget;
import com.bralatix.gwt.forms.client.AuthoredLayoutForm;
import com.bralatix.gwt.forms.client.fields.NewField;
import com.bralatix.gwt.forms.client.rpc.SetFormDataResult;
import com.bralatix.gwt.traction.client.ViewState;
import com.bralatix.gwt.traction.client.i18nMsg;
import com.bralatix.gwt.traction.client.props.ParseProperty;
import com.bralatix.gwt.view.client.GetCallback;
import com.bralatix.gwt.view.client.ViewEngine;
import com.bralatix.gwt.view.client.controls.CommentManager;
import com.bralatix.gwt.view.client.controls.EmbeddedHtmlFormEditor;
import com.bralatix.gwt.view.client.controls.EntryFormDialog;
import com.bralatix.gwt.view.client.controls.EntryFormSetupFormDialog;
import com.bralatix.gwt.view.client.controls.FeedManager;
import com.bralatix.gwt.view.client.controls.FormDialog;
import com.bralatix.gwt.view.client.controls.LabelManager;
import com.bralatix.gwt.view.client.controls.ListManager;
import com.bralatix.gwt.view.client.controls.NavigationFormDialog;
import com.bralatix.gwt.view.client.controls.NavigationFormEditor;
import com.bralatix.gwt.view.client.controls.OnSaveMode;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.gwt.view.client.rpc.ViewRequest;

public class HtmlFormRenderer extends ViewRenderer<Widget> {
  public static final String PROP_NAME_FORM_EDITOR_TYPE = "form_editor_type";
  /**
   * Read by createHtmlFormEditorHandler to choose which save handler an HTML form editor gets.
   */
  public static final String PROP_NAME_FORM_HANDLER_TYPE = "form_handler_type";

  /**
   * Default save handler for embedded HTML forms. Subclasses can customize only onAfterSave,
   * because every other method here is final.
   */
  public static class EntryFormHandler implements EmbeddedHtmlFormEditor.Handler {
    /**
     * Hook method. defaults to empty implementation.
     * @param newField the new field, or null if the form has no new field
     */
    public void onAfterSave(EmbeddedHtmlFormEditor editor, AuthoredLayoutForm fm, NewField newField) {
    }

    @Override
    public final void onSaveSuccess(EmbeddedHtmlFormEditor editor, AuthoredLayoutForm fm, SetFormDataResult result) {
      handleOnSave(editor, fm, result);
      onAfterSave(editor, fm, fm.getNewField());
    }

    private final void handleOnSave(EmbeddedHtmlFormEditor editor, AuthoredLayoutForm fm, SetFormDataResult result) {
      // When the entry went to the new field, the save-mode reaction in handleOnSaveDefault is
      // skipped entirely.
      if (handleOnSaveWithNewField(editor, fm, result)) {
        return;
      }
      handleOnSaveDefault(editor, fm, result);
    }

    /**
     * @return true if the new entry was added to the form's new field.
     */
    private final boolean handleOnSaveWithNewField(EmbeddedHtmlFormEditor editor, AuthoredLayoutForm fm, SetFormDataResult result) {
      NewField newField = fm.getNewField();
      // Forms without a new field report false and fall through to handleOnSaveDefault.
      if (newField == null) {
        return false;
      }
      OnSaveMode onSave = EntryFormDialog.getEffectiveOnSaveMode(result);
      String newId = EntryFormDialog.getNewEntryId(result);
      // NONE and UNREADABLE_ENTRY_CONFIRMATION_MESSAGE return false, so the default path can show
      // its confirmation. Every other mode, including the redirect and refresh modes, is replaced
      // by inserting the entry into the new field and resetting the form.
      switch (onSave) {
        case UNREADABLE_ENTRY_CONFIRMATION_MESSAGE:
        case NONE: {
          break;
        }
        default:
          addNewEntryToNewField(newId, newField);
          editor.resetForm(fm, result.resetDraft);
          return true;
      }
      return false;
    }

    private final void handleOnSaveDefault(EmbeddedHtmlFormEditor editor, AuthoredLayoutForm fm, SetFormDataResult result) {
      OnSaveMode onSave = EntryFormDialog.getEffectiveOnSaveMode(result);
      String newId = EntryFormDialog.getNewEntryId(result);
      String encodedNewEntryId = EntryFormDialog.getNewEntryDomId(result);
      // Each save mode maps to one navigation, dialog or refresh action. Only NONE also resets the
      // form, leaving it in place for another entry.
      switch (onSave) {
        case REDIRECT_TO_NEW_ENTRY_URL: {
          ViewEngine.redirect(result.properties.get("new_entry_url"));
          break;
        }
        case UNREADABLE_ENTRY_CONFIRMATION_MESSAGE: {
          EntryFormDialog.showConfirmationDialog(result);          
          break;
        }
        case REFRESH_LABELS: {
          LabelManager.refreshLabels(encodedNewEntryId);
          break;
        }
        case REFRESH_SECTION_TABLE: {
          // The section table is refreshed with the edited entry id taken from the result, not the
          // new entry id used by the other cases.
          FeedManager.refreshSectionTableEntry(result.properties.get("fqid"), null, EntryFormDialog.getEditEntryId(result));
          break;
        }
        case REFRESH_TASKS: {
          LabelManager.refreshTasks(encodedNewEntryId, editor.getBootstrapProperties().get("taskctx"));;
          break;
        }
        case REFRESH_EVENTS: {
          LabelManager.refreshEvents(encodedNewEntryId, editor.getBootstrapProperties().get("eventctx"));
          break;
        }
        case REFRESH_CALENDAR_VIEW: {
          EntryFormDialog.refreshCalendarView(result);
          break;
        }
        case REFRESH_COMMENT: {
          CommentManager.updateComment(EntryFormDialog.getNewEntryId(result));
          break;
        }
        case REFRESH_VIEW: {
          ViewEngine.refresh();
          break;
        }
        case NONE: {
          displayNewEntryConfirmation(result, newId);
          editor.resetForm(fm, result.resetDraft);
          break;
        }
        // Any mode not listed opens the new entry by requesting "/" followed by its id in the
        // current project; for example, id "42" gives "/42".
        default: {
          ViewEngine.makeSearchOrRapidSelectorRequest(ViewEngine.getProj(), "/" + newId);
          break;
        }
      }
    }

    /**
     * Shows a status message linking to the new entry when it is in none of the lists of the view.
     */
    private final void displayNewEntryConfirmation(SetFormDataResult result, String newId) {
      String lists = result.properties.get("new_entry_lists");
      // The message appears only when ListManager reports that the view has at least one list and
      // isAnyListInView rejects the entry's "new_entry_lists". A view with no lists shows nothing.
      if (ListManager.viewHasAtLeastOneList() && !ListManager.isAnyListInView(lists)) {
        String newUrl = result.properties.get("new_entry_url");
        // The link text is the new id and its target is the result's "new_entry_url" property,
        // passed into the status message as HTML.
        ViewEngine.messageStatusBar.showMessage(i18nMsg.core.status_message_submit_confirmation_list_mismatch( "<a href=\"" + newUrl  + "\">" + newId + "</a>"), true);
      }
    }
    
    private final void addNewEntryToNewField(String newTractionId, NewField newField) {
      String type = newField.getType();
      // A new field with a null or blank type gets nothing. handleOnSaveWithNewField still returns
      // true, so the save counts as handled and the form is reset.
      if (type == null || type.trim().isEmpty()) {
        return;
      }
      // The request is built on state.copy() rather than on ViewEngine.state itself. The previous
      // type is passed as "fromtype", the new entry id as "tractionid", and the field's type
      // becomes the requested view type.
      ViewState state = ViewEngine.state.copy();
      state.setParameter("fromtype", state.getType());
      state.setParameter("tractionid", newTractionId);
      state.setType(type);
      // The fetched view is handed to NewFieldAddGetCallback, which appends its output to this
      // field.
      ViewEngine.get(state, getGetCallback(newField));      
    }
    
    private final GetCallback getGetCallback(NewField newField) {
      return new NewFieldAddGetCallback(newField);
    }     
  }

  /**
   * Static helper class used for instantiation of 
   * GetCallback in EntryFormHandler.addNewEntryToNewField()
   */
  private final static class NewFieldAddGetCallback extends GetCallback {

    private final NewField newField;

    private NewFieldAddGetCallback(NewField newField) {
      this.newField = newField;
    }

    @Override
    public final void render(ViewRequest request, ViewData view) {
      // Appends the returned view's output as HTML to the field captured at construction.
      newField.addHtml(view.getOutput());
    }
  };  

  /**
   * Handler for the "startnav" and "simplenav" handler types: every successful save navigates to
   * the URL that NavigationFormDialog derives from the result.
   */
  public static class StartNavigationHandler implements EmbeddedHtmlFormEditor.Handler {

    @Override
    public final void onSaveSuccess(EmbeddedHtmlFormEditor editor, AuthoredLayoutForm fm, SetFormDataResult result) {
      NavigationFormDialog.navigateToNewUrl(result);
    }
    
  }  
  
  public static class EntryFormSetupFormHandler implements EmbeddedHtmlFormEditor.Handler {

		@Override
		public final void onSaveSuccess(EmbeddedHtmlFormEditor editor, AuthoredLayoutForm fm, SetFormDataResult result) {
			// Each save opens the next dialog in the setup flow. Subclasses can override
			// getNextFormDialog to pick a different dialog.
			FormDialog newFormDialog = getNextFormDialog(result);
			newFormDialog.render();
		}

		protected FormDialog getNextFormDialog(SetFormDataResult result) {
			return FormDialog.createFormDialog(EntryFormSetupFormDialog.getDefaultNextFormProperties(result.properties));
		}
  }
  
  public static final Widget createDefaultFormEditor(ViewData view) {
    if ("mainextsearch".equals(getFormEditorType(view))) {
      return createMainExtSearchFormEditor(view);
    } else {
      return createHtmlFormEditor(view);
    }
  }

  public static final String getFormEditorType(ViewData view) {
    // Only the presence of a non-blank "form" property matters. An empty or whitespace value gives
    // "mainextsearch", and any other value gives "html".
    String form = ParseProperty.asString(view, "form", "").trim();
    if (form.isEmpty()) {
      // Default to "mainextsearch" when no form is given.
      return "mainextsearch";
    } else {
      return "html";
    }
  }
  
  public static final EmbeddedHtmlFormEditor.Handler createHtmlFormEditorHandler(ViewData view) {
    String formHandlerType = ParseProperty.asString(view, PROP_NAME_FORM_HANDLER_TYPE, "").trim();
    // Missing or unknown handler types fall back to EntryFormHandler, just as "html" does. For
    // example, "entry_form_setup" and "form_setup" both yield EntryFormSetupFormHandler.
    switch (formHandlerType) {
    case "startnav":
    case "simplenav":
      return new StartNavigationHandler();
    case "entryformsetup":
    case "entry_form_setup":
    case "form_setup":
    	return new EntryFormSetupFormHandler();
    case "html":
    default:
      return new EntryFormHandler();
    }
  }
  
  public static final NavigationFormEditor createMainExtSearchFormEditor(ViewData view) {
    NavigationFormEditor fm = new NavigationFormEditor(view);
    // The editor is published on ViewEngine only for a view with a non-blank "searchengine"
    // property. destroy clears it when that same widget is destroyed.
    if (!ParseProperty.asString(view, "searchengine", "").trim().isEmpty()) {
      // Kept on the ViewEngine until destroy() clears it.
      ViewEngine.extSearchNavigationForm = fm;
    }
    fm.render(view);
    return fm;
  }
  
  /**
   * Creates a form editor for the default entry form setup flow.
   */
  public static final EmbeddedHtmlFormEditor createEntryFormDialogSetupFormEditor(ViewData view) {
  	EmbeddedHtmlFormEditor fm = new EmbeddedHtmlFormEditor(new EntryFormSetupFormHandler()); 
  	fm.render(view);
  	return fm;
  }
  
  /**
   * Create an HTML form editor capable of handling all (default) callbacks
   */
  public static final EmbeddedHtmlFormEditor createHtmlFormEditor(ViewData view) {
    EmbeddedHtmlFormEditor fm = new EmbeddedHtmlFormEditor(createHtmlFormEditorHandler(view));
    fm.render(view);
    return fm;
  }  

  @Override
  public final Widget render(ViewRequest request, ViewData view, Panel container) {
    // The editor is built from the view data alone, through the overridable createFormEditor hook.
    return createFormEditor(view);
  }

  /**
   * Hook method to create the main form editor.
   * Defaults to {@link #createDefaultFormEditor(ViewData)}
   */
  public Widget createFormEditor(ViewData view) {
    return createDefaultFormEditor(view);
  }
  
  @Override
  public void destroy(Widget widget) {
    super.destroy(widget);
    // The identity comparison means destroying an older editor does not clear a newer one stored
    // by a later render.
    if (ViewEngine.extSearchNavigationForm == widget) {
      ViewEngine.extSearchNavigationForm = null;
    }
  }
}
