/*
 * Turns a view into a form editor widget and supplies the handlers that react after a form saves.
 * createDefaultFormEditor picks the editor from the view's "form" property: a blank value gives a
 * NavigationFormEditor, and any other value gives an HtmlFormEditor whose handler is chosen by
 * form_handler_type. EntryFormHandler maps the OnSaveMode read from the save result to one
 * follow-up action. ViewEngine.extSearchNavigationForm is set when a navigation editor has a
 * search engine, and it is cleared when that same widget is destroyed.
 */
package com.bralatix.gwt.view.client.render;

import com.google.gwt.user.client.ui.Panel;
import com.google.gwt.user.client.ui.Widget;
import com.bralatix.gwt.forms.client.AuthoredLayoutForm;
import com.bralatix.gwt.forms.client.fields.NewField;
import com.bralatix.gwt.forms.client.rpc.FormResult;
import com.bralatix.gwt.traction.client.ViewState;
import com.bralatix.gwt.traction.client.i18nMsg;
import com.bralatix.gwt.traction.client.props.ParseProperty;
import com.bralatix.gwt.view.client.GetCallback;
import com.bralatix.gwt.view.client.ViewEngine;
import com.bralatix.gwt.view.client.controls.CommentManager;
import com.bralatix.gwt.view.client.controls.EntryFormDialog;
import com.bralatix.gwt.view.client.controls.EntryFormSetupFormDialog;
import com.bralatix.gwt.view.client.controls.FeedManager;
import com.bralatix.gwt.view.client.controls.FormDialog;
import com.bralatix.gwt.view.client.controls.HtmlFormEditor;
import com.bralatix.gwt.view.client.controls.LabelManager;
import com.bralatix.gwt.view.client.controls.ListManager;
import com.bralatix.gwt.view.client.controls.NavigationFormDialog;
import com.bralatix.gwt.view.client.controls.NavigationFormEditor;
import com.bralatix.gwt.view.client.controls.OnSaveMode;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.gwt.view.client.rpc.ViewRequest;

public class HtmlFormRenderer extends ViewRenderer<Widget> {

	public static final String 
       PROP_NAME_FORM_EDITOR_TYPE = "form_editor_type",
       PROP_NAME_FORM_HANDLER_TYPE = "form_handler_type";
	
    /**
     * Default save handler. onAfterSave does nothing here and is the hook a subclass may override.
     */
    public static class EntryFormHandler implements HtmlFormEditor.Handler {
    	
    	public void onAfterSave(HtmlFormEditor editor, AuthoredLayoutForm fm, NewField newField) {
    		// called after the save result has been handled
    	}

    	/**
    	 * Final, so the order is fixed: the OnSave handling runs first and onAfterSave always runs
    	 * after it, whichever path was taken.
    	 */
    	@Override
    	public final void onSaveSuccess(HtmlFormEditor editor, AuthoredLayoutForm fm, FormResult result) {
    		// handle OnSave behavior
    		handleOnSave(editor, fm, result);
    		onAfterSave(editor, fm, fm.getNewField());
    	}

    	private final void handleOnSave(HtmlFormEditor editor, AuthoredLayoutForm fm, FormResult result) {
    		if (handleOnSaveWithNewField(editor, fm, result)) {
    			return;
    		}
    		handleOnSaveDefault(editor, fm, result);
    	}

    	/**
    	 * Returns true only when the form has a NewField and the mode is neither NONE nor
    	 * UNREADABLE_ENTRY_CONFIRMATION_MESSAGE. Those two modes fall through to the default
    	 * switch, so their confirmations still show.
    	 */
    	private final boolean handleOnSaveWithNewField(HtmlFormEditor editor, AuthoredLayoutForm fm, FormResult result) {
    		NewField newField = fm.getNewField();
    		if (newField==null) {
    			return false;
    		}

    		OnSaveMode onSave = EntryFormDialog.getOnSaveMode(result);
    		String newId = EntryFormDialog.getNewEntryId(result);

    		switch (onSave) {
    		case NONE:
    		case UNREADABLE_ENTRY_CONFIRMATION_MESSAGE:
    			return false;
    		// Any other mode, for example REFRESH_VIEW, is replaced by loading the new entry into
    		// the field and resetting the form.
    		default:
    			addNewEntryToNewField(newId, newField);
    			editor.resetForm(fm);
    			return true;
    		}
    	}

    	private final void handleOnSaveDefault(HtmlFormEditor editor, AuthoredLayoutForm fm, FormResult result) {

    		OnSaveMode onSave = EntryFormDialog.getOnSaveMode(result);
    		String newId = EntryFormDialog.getNewEntryId(result);
    		String encodedNewEntryId = EntryFormDialog.getNewEntryDomId(result); 

    		switch (onSave) {
    		case NONE:
    			// NONE may show a list-mismatch status message, then resets the form for another
    			// entry.
    			displayNewEntryConfirmation(result, newId);
    			editor.resetForm(fm);
    			break;
    		case UNREADABLE_ENTRY_CONFIRMATION_MESSAGE:
    			EntryFormDialog.showConfirmationDialog(result);
    			break;
    		case REFRESH_LABELS:
    			LabelManager.refreshLabels(encodedNewEntryId);
    			break;
    		case REFRESH_TASKS:
    			// The task and event refreshes take their context from the editor's bootstrap
    			// properties, under "taskctx" and "eventctx" respectively.
    			LabelManager.refreshTasks(encodedNewEntryId, (String) editor.getBootstrapProperties().get("taskctx"));
    			break;
    		case REFRESH_EVENTS:
    			LabelManager.refreshEvents(encodedNewEntryId, (String) editor.getBootstrapProperties().get("eventctx"));
    			break;
    		case REFRESH_CALENDAR_VIEW:
    			EntryFormDialog.refreshCalendarView(result);
    			break;
    		case REFRESH_COMMENT:             
    			CommentManager.updateComment(EntryFormDialog.getNewEntryId(result));
    			break;
    		case REFRESH_VIEW:
    			ViewEngine.refresh();
    			break;
    		case REDIRECT_TO_NEW_ENTRY_URL:
    			ViewEngine.redirect(result.properties.get("new_entry_url"));
    			break;
    		case REFRESH_SECTION_TABLE:
    			// Passes the edited entry's id, not the new one, along with the result's "fqid";
    			// the second argument is null.
    			FeedManager.refreshSectionTableEntry(
    					result.properties.get("fqid"),
    					null,
    					EntryFormDialog.getEditEntryId(result)
    					);
    			break;
    		// Unlisted modes run a search or rapid-selector request for "/" plus the new id in the
    		// project from ViewEngine.getProj().
    		default:
    			ViewEngine.makeSearchOrRapidSelectorRequest(ViewEngine.getProj(), "/" + newId);
    			break;
    		}
    	}
    	/**
    	 * Warns only when the view has at least one list and none of them appears in
    	 * new_entry_lists. The message links the new id to new_entry_url. A view without lists
    	 * shows nothing.
    	 */
    	private final void displayNewEntryConfirmation(FormResult result, String newId) {
    		String lists = result.properties.get("new_entry_lists");
    		if (ListManager.viewHasAtLeastOneList()&&!ListManager.isAnyListInView(lists)) {
    			String newUrl = result.properties.get("new_entry_url");
    			ViewEngine.messageStatusBar.showMessage(
    					i18nMsg.core.status_message_submit_confirmation_list_mismatch(
    							"<a href=\""+newUrl+"\">"+newId+"</a>"), 
    							true);
    		}
    	}

    	/**
    	 * A null or blank field type means nothing is fetched. Otherwise it works on
    	 * ViewEngine.state.copy() and stores the original type as "fromtype" and the new id as
    	 * "tractionid". It then switches to the field's type and requests that view, and the
    	 * callback appends the output to the field.
    	 */
    	private final void addNewEntryToNewField(String newTractionId, NewField newField) {
    		String type = newField.getType();
    		if (type==null || type.trim().isEmpty()) {
    			return;
    		}
    		ViewState state = ViewEngine.state.copy();
    		state.setParameter("fromtype", state.getType());
    		state.setParameter("tractionid", newTractionId);
    		state.setType(type);
    		ViewEngine.get(state, getGetCallback(newField));
    	}

    	private final GetCallback getGetCallback(NewField newField) {
    		return new NewFieldAddGetCallback(newField);
    	}
    }
    
	private static final class NewFieldAddGetCallback extends GetCallback {
		private final NewField newField;
		private NewFieldAddGetCallback(NewField newField) {
			this.newField = newField;
		}
		@Override
		public final void render(ViewRequest request, ViewData view) {
			newField.addHtml(view.getOutput());
		}
	}

    /**
     * After a save, this handler only navigates to the URL derived from the result.
     */
    public static class StartNavigationHandler implements HtmlFormEditor.Handler {
 
    	@Override
    	public final void onSaveSuccess(HtmlFormEditor editor, AuthoredLayoutForm fm, FormResult result) {
    	    // handle OnSave behavior
    		NavigationFormDialog.navigateToNewUrl(result);
    	}
    }
    
    /**
     * Renders the next FormDialog, which is built from default properties derived from the save
     * result. A subclass overrides getNextFormDialog to change which dialog follows.
     */
    public static class EntryFormSetupFormHandler implements HtmlFormEditor.Handler {
    	
    	@Override
    	public final void onSaveSuccess (HtmlFormEditor editor, AuthoredLayoutForm fm, FormResult result) {
    		FormDialog newFormDialog = getNextFormDialog(result);
            newFormDialog.render();
    		
    	}
    	protected FormDialog getNextFormDialog (FormResult result) {
    		return FormDialog.createFormDialog
    				(EntryFormSetupFormDialog.getDefaultNextFormProperties(result.properties)); 
    	}
    }

    

    //*****************************************************************************************
    // Client Side Form Editor Construction 
    //*****************************************************************************************


	public static final Widget createDefaultFormEditor (ViewData view) {
		switch (getFormEditorType(view)) {
		case "mainextsearch" : 
			return createMainExtSearchFormEditor(view);
		default :
			return createHtmlFormEditor(view);
			
		}
	}

	/**
	 * A missing or whitespace-only "form" value gives "mainextsearch", and any other value gives
	 * "html". For example, form="  " trims to empty and produces a NavigationFormEditor.
	 */
	public static final String getFormEditorType (ViewData view) {
		String form = ParseProperty.asString(view, "form", "").trim();
		if (form.isEmpty()) {
			return "mainextsearch";
		} else {
			return "html";
		}
	}

	/**
	 * The trimmed value is matched case-sensitively. "startnav" and "simplenav" give navigation.
	 * The three setup spellings give EntryFormSetupFormHandler. Anything else, including blank,
	 * gives EntryFormHandler.
	 */
	public static final HtmlFormEditor.Handler createHtmlFormEditorHandler (ViewData view) {
		String formHandlerType = ParseProperty.asString(view, PROP_NAME_FORM_HANDLER_TYPE, "").trim();
		switch (formHandlerType) {
		case "startnav" : 
		case "simplenav" : 
			return new StartNavigationHandler();

		case "entryformsetup" : 
		case "entry_form_setup" : 
		case "form_setup" : 
			return new EntryFormSetupFormHandler();
		case "html" : 
		default :
			return new EntryFormHandler();
		}

	}

	
	/**
	 * The editor becomes the global ext-search form, before rendering, only when "searchengine" is
	 * non-blank.
	 */
	public static final NavigationFormEditor createMainExtSearchFormEditor(ViewData view) {
		NavigationFormEditor fm = new NavigationFormEditor(view);
		if (!ParseProperty.asString(view, "searchengine", "").trim().isEmpty()) {
			ViewEngine.extSearchNavigationForm = fm;
		}
		fm.render(view);
		return fm;
	}
	
	public static final HtmlFormEditor createEntryFormDialogSetupFormEditor (ViewData view) {
		HtmlFormEditor fm = new HtmlFormEditor(new EntryFormSetupFormHandler());
		fm.render(view);
		return fm;
	}

	public static final HtmlFormEditor createHtmlFormEditor (ViewData view) {

		HtmlFormEditor fm = new HtmlFormEditor(createHtmlFormEditorHandler(view));
		fm.render(view);
		return fm;
	}
	
	/**
	 * Final, so subclasses customise the result through createFormEditor. The container is unused
	 * and no children are rendered.
	 */
	@Override
	public final Widget render(ViewRequest request, ViewData view, Panel container) {
		return createFormEditor(view);
	}
	
	public Widget createFormEditor(ViewData view) {
    	return createDefaultFormEditor(view);
	}
	
	/**
	 * Clears the global reference only if it is this exact widget, so destroying another editor
	 * leaves the registered form in place.
	 */
	@Override
    public void destroy(Widget widget) {
    	super.destroy(widget);
		if (ViewEngine.extSearchNavigationForm==widget) {
			ViewEngine.extSearchNavigationForm = null;
		}
    }

}
