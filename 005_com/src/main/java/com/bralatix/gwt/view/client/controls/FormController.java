/*
 * Runs one form editing session from start to close. The constructor takes a baseline snapshot of
 * the form values, starts autosave, registers the form and sets up the view. Save and
 * save-template first fire an asynchronous FORM_BEFORE_SAVE event that listeners may veto. On
 * success the controller fires draft and form events and then shuts down. Cancel chooses a dialog,
 * or none, based on whether values changed since the baseline and on the form's draft support. A
 * background AutoSaver compares current values with the last saved values and saves a draft when
 * they differ.
 */
package com.bralatix.gwt.view.client.controls;

import com.google.gwt.core.client.GWT;
import com.google.gwt.core.client.JavaScriptObject;
import com.google.gwt.core.client.Scheduler;
import com.google.gwt.core.client.Scheduler.RepeatingCommand;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONString;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.bralatix.gwt.dialogs.client.ui.TractionMessageBox;
import com.bralatix.gwt.forms.client.CommonForm;
import com.bralatix.gwt.forms.client.Form;
import com.bralatix.gwt.forms.client.Form.Mode;
import com.bralatix.gwt.forms.client.FormRegistry;
import com.bralatix.gwt.forms.client.SaveDraftResult;
import com.bralatix.gwt.forms.client.rpc.FormResult;
import com.bralatix.gwt.traction.client.Options;
import com.bralatix.gwt.traction.client.PersonalDraft;
import com.bralatix.gwt.traction.client.Proteus;
import com.bralatix.gwt.traction.client.Proteus.AsyncEventResultHandler;
import com.bralatix.gwt.traction.client.Proteus.StandardEventType;
import com.bralatix.gwt.traction.client.TractionId;
import com.bralatix.gwt.traction.client.i18n;
import com.bralatix.gwt.traction.client.i18nMsg;
import com.bralatix.gwt.traction.client.props.NativeTypeConversion;
import com.bralatix.gwt.traction.client.util.GwtUtil;
import com.bralatix.gwt.view.client.ViewEngine;
import com.bralatix.gwt.view.client.rpc.AsyncLoadingCallback;
import com.bralatix.gwt.view.client.rpc.Deletion;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.gwt.view.client.rpc.ViewServiceFactory;

import java.util.HashMap;

/**
 * Owns one Form and one View. The fields autoSave, startValues and savedValues are shared by the
 * save, cancel, delete and autosave paths.
 */
public class FormController {

	/**
	 * Hooks the controller uses to mask and unmask the form. setup and shutdown are called from
	 * the controller's own setup and shutdown, and isLive guards every masking call made during a
	 * save.
	 */
	public interface View {

		/**
		 * The controller passes false while a save, draft save or delete is in flight and true
		 * when it ends, despite the parameter name.
		 */
		public void setControlsEnabled(boolean visible);

		public void toggleStyleName(String styleName, boolean enable);

		/**
		 * Perform any initial setup on this Form View. {@link #isLive()} must
		 * return true after this method is called.
		 */
		public void setup(FormController controller);

		/**
		 * Cleanup resources and ensure {@link #isLive()} returns false.
		 */
		public void shutdown(FormController controller);

		/**
		 * @return true if this Form view has finished initialization. This will
		 *         allow subclasses to determine when FormController has
		 *         completed initialization and whether or not view components
		 *         are available.
		 */
		public boolean isLive();

	}

	/**
	 * Show a confirmation dialog with "Delete" and "Cancel" buttons to confirm
	 * deletion of this entry.
	 */
	public static final void showDeleteDialog(final TractionId targetId, boolean exact, DeleteConfirmationDialogHandler handler) {
		// With no target, no dialog is shown, so the handler never runs and any caller callback it
		// wraps is never called.
		if (targetId == null) {
			GWT.log("No target for this delete operation.");
			return;
		}

		// Delete is index 0 and Cancel is index 1. Escape and Enter both map to index 1, so only
		// an explicit click on Delete reaches the deletion in DeleteConfirmationDialogHandler.
		TractionMessageBox.create(true)
				.title(i18n.core.gwtctrl_delete_confirm_dialog_heading()).styleName("fm-delete-dialog")
				.msg(FormController.getDeleteDialogMessage(targetId, exact))
				.buttons(new String[] { i18n.core.Delete(), i18n.core.Cancel() }, 1)
				.esc(1).enter(1).handler(handler).showModal();

	}

	private static final String getDeleteDialogMessage(TractionId targetId, boolean exact) {

		// An exact deletion leaves out the history line that the non-exact message includes.
		if (exact) {
			return i18nMsg.core.gwtctrl_delete_exact_confirm_dialog_message(targetId.getName()) + "<br>"
					+ i18n.core.gwtctrl_delete_confirm_dialog_undo_message();

		}

		// Show different message depending on capabilities of deleted thing
		return i18nMsg.core.gwtctrl_delete_confirm_dialog_message(targetId.getName()) + "<br>"
				+ i18n.core.gwtctrl_delete_confirm_dialog_history_message() + "<br>"
				+ i18n.core.gwtctrl_delete_confirm_dialog_undo_message();

	}

	/**
	 * Builds a new callback on each call. It only logs the outcome, so cancelSilently never
	 * reports success or failure to anyone.
	 */
	private static final AsyncCallback<PersonalDraft> getSilentCancellationCallback() {
		return new AsyncCallback<PersonalDraft>() {

			@Override
			public final void onFailure(Throwable e) {
				GwtUtil.logError(e, "FAILED to silently cancel this form");
			}

			@Override
			public final void onSuccess(PersonalDraft result) {
				GWT.log("Successfully silently canceled this form.");
			}

		};
	}

	/**
	 * On a click of index 0, onBeforeDelete runs before the delete request so the subclass can
	 * mask the UI first. Any other index does nothing. onClick returns true for every button.
	 */
	public static abstract class DeleteConfirmationDialogHandler implements TractionMessageBox.Handler {
		protected final TractionId targetId;
		protected final boolean exact;

		protected DeleteConfirmationDialogHandler(TractionId targetId, boolean exact) {
			this.targetId = targetId;
			this.exact = exact;
		}

		@Override
		public final boolean onClick(TractionMessageBox msgbox, int buttonIndex) {
			if (buttonIndex == 0) {
				// Delete button clicked.
				onBeforeDelete();
				ViewServiceFactory.getEditService().deleteEntries(Deletion.simpleSingleDeletion(targetId.getFqid(), exact),
					getDeleteEntriesCallback());
			}

			return true;
		}

		protected abstract void onBeforeDelete();

		protected abstract AsyncCallback<ViewData> getDeleteEntriesCallback();

	}

	/**
	 * Shared base for the two save handlers. A veto reports onFailure(null) to the caller, so
	 * caller callbacks must accept a null Throwable.
	 */
	private static abstract class SaveConfirmationResultHandler extends AsyncEventResultHandler {

		protected final AsyncCallback<FormResult> callback;

		SaveConfirmationResultHandler(AsyncCallback<FormResult> callback) {
			this.callback = callback;
		}

		@Override
		public final void onVetoed() {
			if (callback != null) {
				callback.onFailure(null);
			}
		}

	}

	/**
	 * An inner, non-static class so that onConfirmed can reach the enclosing controller's
	 * saveNormalConfirmed.
	 */
	private final class SaveNormalConfirmationResultHandler extends SaveConfirmationResultHandler {

		private SaveNormalConfirmationResultHandler(AsyncCallback<FormResult> callback) {
			super(callback);
		}

		@Override
		public final void onConfirmed() {
			saveNormalConfirmed(callback);
		}

	}

	/**
	 * Same as the normal handler, but confirmation leads to saveTemplateConfirmed and so to
	 * fm.saveTemplate.
	 */
	private final class SaveTemplateConfirmationResultHandler extends SaveConfirmationResultHandler {

		private SaveTemplateConfirmationResultHandler(AsyncCallback<FormResult> callback) {
			super(callback);
		}

		@Override
		public final void onConfirmed() {
			saveTemplateConfirmed(callback);
		}

	}

	/**
	 * Abstracts how a save decision is obtained. Each implementation here calls either onConfirmed
	 * or onVetoed on the handler it receives.
	 */
	private interface SaveConfirmationResult {

		void apply(SaveConfirmationResultHandler handler);

	}

	/**
	 * The decision is fixed when the object is built: true calls onConfirmed, false calls
	 * onVetoed. No event is fired and the form is not masked.
	 */
	private static final class SyncSaveConfirmationResult implements SaveConfirmationResult {

		private final boolean confirmed;

		private SyncSaveConfirmationResult(boolean confirmed) {
			this.confirmed = confirmed;
		}

		@Override
		public final void apply(SaveConfirmationResultHandler handler) {
			if (confirmed) {
				handler.onConfirmed();
			} else {
				handler.onVetoed();
			}
		}

	}

	/**
	 * Masks the form and stops autosave, then lets FORM_BEFORE_SAVE listeners decide whether the
	 * save goes ahead.
	 */
	private final class AsyncSaveConfirmationResult implements SaveConfirmationResult {

		private final class WrappedHandler extends AsyncEventResultHandler {

			private final AsyncEventResultHandler wrapped;

			private WrappedHandler(AsyncEventResultHandler wrapped) {
				this.wrapped = wrapped;
			}

			@Override
			public final void onConfirmed() {
				// Confirmation leaves the form masked. The callback from getSaveCallback unmasks
				// it after the save finishes.
				wrapped.onConfirmed();
			}

			@Override
			public final void onVetoed() {
				// A veto must undo the masking from apply. toggleFormSaving(false) also restarts
				// autosave before the veto reaches the caller.
				toggleFormSaving(false);
				GwtUtil.consoleInfo("Form submit vetoed by form-before-save event listener.");
				wrapped.onVetoed();
			}

		}

		@Override
		public final void apply(SaveConfirmationResultHandler handler) {
			// Indicate that we're now attempting to save.
			toggleFormSaving(true);

			fireFormEventAsync(StandardEventType.FORM_BEFORE_SAVE, new WrappedHandler(handler));
		}

	}

	/**
	 * Null when no cycle is running or autosave is unsupported. stopAutoSave resets it to null, so
	 * the next startAutoSave creates a fresh AutoSaver.
	 */
	private AutoSaver autoSave = null;

	/**
	 * Holds the form values captured when the form was created or reset.
	 */
	private HashMap<String, String> startValues = null;

	/**
	 * Holds the form value on last save
	 */
	private HashMap<String, String> savedValues = null;

	private final Form fm;

	private final View view;

	/**
	 * The baseline is taken before setup, so values captured at this point are the ones used by
	 * hasChangedValues and by the first autosave comparison.
	 */
	public FormController(Form fm, HashMap<String, String> properties, View view) {
		this.fm = fm;
		this.view = view;

		// Need to store 'pristine' form values here before we setup all the IUs
		// below
		setBaselineWithCurrentFormValues();

		setup(properties);
	}

	/**
	 * Fills a new map from fm.submit and trims "content". For example, "  hi\n" is stored as "hi".
	 */
	private void setBaselineWithCurrentFormValues() {
		HashMap<String, String> values = new HashMap<String, String>();
		fm.submit(values);

		// "content" is trimmed in the baseline, and comparisons trim it too, so a current value
		// that differs only by surrounding whitespace does not count as changed or dirty.
		final String content = values.get("content");
		if (content != null) {
			values.put("content", content.trim());
		}

		savedValues = values;

		// Both fields start as the same map. A successful autosave later replaces savedValues,
		// while startValues keeps the snapshot from creation or the last reset.
		startValues = savedValues;

	}

	/**
	 * view.setup runs last, so isLive is true once the constructor returns and autosave is already
	 * running.
	 */
	private final void setup(HashMap<String, String> properties) {
		startAutoSave();
		FormRegistry.register(fm);

		view.setup(this);
	}

	/**
	 * Only stops autosave. The form stays registered and the view is not shut down.
	 */
	public void stopForLoadTemplate() {
		stopAutoSave();
	}

	/**
	 * Takes the current form values as the new baseline, restarts autosave and
	 * fires the FORM_RESET event.
	 */
	public void reset() {
		// The baseline is replaced first, so both the dirty check and the changed check start from
		// the current values.
		setBaselineWithCurrentFormValues();
		startAutoSave();
		fireFormEvent(StandardEventType.FORM_RESET);
	}

	/**
	 * Stop and cleanup resources that have been allocated to the current view.
	 */
	public void shutdown() {
		// Stopping autosave first sets isDone, so a command that is already scheduled does nothing
		// when it fires.
		stopAutoSave();
		FormRegistry.unregister(fm);

		view.shutdown(this);

	}

	/**
	 * 
	 * @return the current form values.
	 */
	public HashMap<String, String> getCurrentValues() {
		// A new map is built on each call, so callers may modify it freely.
		HashMap<String, String> values = new HashMap<String, String>();
		fm.submit(values);
		return values;
	}

	/**
	 * @return true if the values differ from the last saved values
	 */
	private final boolean hasDirtyValues(HashMap<String, String> values) {
		// Compares against the last saved values, trimming "content" on both sides. For example,
		// saved {content:"a"} against current {content:"a  "} is not dirty. If savedValues is
		// null, the check reports dirty.
		if (trimContent(values).equals(trimContent(savedValues))) {
			return false;
		}
		return true;
	}

	/**
	 * 
	 * @return true if the form has changed
	 */
	private final boolean hasChangedValues(HashMap<String, String> values) {
		// Only the current side is trimmed here because startValues already had its "content"
		// trimmed when the baseline was taken.
		if (trimContent(values).equals(startValues)) {
			return false;
		}
		return true;
	}

	/**
	 * Returns the same map when it is null or has no "content" entry. Otherwise it returns a copy,
	 * so the caller's map is left unchanged.
	 */
	private static HashMap<String, String> trimContent(HashMap<String, String> values) {
		if (values == null || values.get("content") == null) {
			return values;
		}
		HashMap<String, String> copy = new HashMap<String, String>(values);
		copy.put("content", values.get("content").trim());
		return copy;
	}

	public final boolean isValid(Mode mode) {
		return fm.isValid(mode);
	}

	/**
	 * 
	 * @return the form
	 */
	public final Form getForm() {
		return fm;
	}

	/**
	 * Return the {@link CommonForm} element.
	 */
	public final CommonForm getCommon() {
		return fm.getCommon();
	}

	/**
	 * Success unmasks the form inline instead of calling toggleFormSaving(false), which would
	 * restart autosave just before shutdown. The order is DRAFT_DELETE for any draft, shutdown,
	 * FORM_SAVE, the caller's callback, then FORM_CLOSE.
	 */
	private final AsyncCallback<FormResult> getSaveCallback(final AsyncCallback<FormResult> callback) {
		return new AsyncCallback<FormResult>() {

			@Override
			public final void onFailure(Throwable caught) {
				// Unmasks the form and restarts autosave so the user can keep editing after a
				// failed save.
				toggleFormSaving(false);

				if (callback != null) {
					callback.onFailure(caught);
				}
			}

			@Override
			public final void onSuccess(FormResult result) {
				if (view.isLive()) {
					// Unmask the form.
					view.toggleStyleName("fm-saving", false);
					view.setControlsEnabled(true);
				}

				fireDraftEvent(StandardEventType.DRAFT_DELETE, fm.getCommon().getDraft());

				shutdown();

				fireFormEvent(StandardEventType.FORM_SAVE, result);

				if (callback != null) {
					callback.onSuccess(result);
				}

				fireFormEvent(StandardEventType.FORM_CLOSE, result);
			}

		};
	}

	/**
	 * The flow is confirmSave, then FORM_BEFORE_SAVE, then onConfirmed, then saveNormalConfirmed
	 * and fm.save.
	 */
	public void save(AsyncCallback<FormResult> callback) {
		confirmSave().apply(new SaveNormalConfirmationResultHandler(callback));
	}

	private final void saveNormalConfirmed(final AsyncCallback<FormResult> callback) {
		fm.save(getSaveCallback(callback));
	}

	public void saveTemplate(final AsyncCallback<FormResult> callback) {
		confirmSave().apply(new SaveTemplateConfirmationResultHandler(callback));
	}

	private final void saveTemplateConfirmed(final AsyncCallback<FormResult> callback) {
		fm.saveTemplate(getSaveCallback(callback));
	}

	/**
	 * Return an asynchronous save confirmation.
	 */
	private final SaveConfirmationResult confirmSave() {
		return new AsyncSaveConfirmationResult();
	}

	/**
	 * Autosave is stopped so the cycle cannot issue its own draft save while this one is pending.
	 * The false argument is where the autosave cycle passes true.
	 */
	public void saveDraft(final AsyncCallback<PersonalDraft> callback) {
		stopAutoSave();

		view.toggleStyleName("fm-savingdraft", true);
		view.setControlsEnabled(false);
		fm.saveDraft(false, getSaveDraftCallback(callback));
	}

	private final AsyncCallback<SaveDraftResult> getSaveDraftCallback(final AsyncCallback<PersonalDraft> callback) {
		return new AsyncCallback<SaveDraftResult>() {
			@Override
			public final void onFailure(Throwable caught) {
				// On failure the form stays open: it is unmasked and autosave resumes.
				view.toggleStyleName("fm-savingdraft", false);
				view.setControlsEnabled(true);
				startAutoSave();

				if (callback != null) {
					callback.onFailure(caught);
				}
			}

			@Override
			public final void onSuccess(SaveDraftResult result) {
				view.toggleStyleName("fm-savingdraft", false);
				view.setControlsEnabled(true);

				// The draft id is announced before shutdown. Unlike a normal save, the caller's
				// callback runs after FORM_CLOSE here.
				fireDraftEvent(StandardEventType.DRAFT_UPDATE, result.draft);
				shutdown();
				// Don't trigger FORM_SAVE event since entry not actually
				// persisted; only FORM_CLOSE is fired.
				fireFormEvent(StandardEventType.FORM_CLOSE);

				if (callback != null) {
					callback.onSuccess(result.draft);
				}
			}
		};
	}

	/**
	 * Autosave stops first. Changes are measured against startValues rather than savedValues, so a
	 * form that was autosaved but still differs from its starting values counts as changed. The
	 * three changed cases and the two unchanged cases each lead to their own method below.
	 */
	public void cancel(final AsyncCallback<PersonalDraft> callback, boolean fireEvents) {
		stopAutoSave();

		HashMap<String, String> values = getCurrentValues();

		if (hasChangedValues(values)) {
			if (getCommon().isSaveDraftSupported()) {
				if (getCommon().originatedFromLoadedDraft()) {
					// We originated the form from a saved Draft
					cancelDirtyFromDraft(callback, fireEvents);
				} else {
					// We do NOT originate from a loaded draft
					cancelDirtyNormal(callback, fireEvents);
				}
			} else {
				// No draft support here
				cancelDirtyNoDraftSupport(callback, fireEvents);
			}

		} else {
			if (getCommon().originatedFromLoadedDraft()) {
				// If we originated the form from a saved Draft
				cancelCleanFromDraft(callback, fireEvents);
			} else {
				// If we did NOT originaly originate from a loaded or saved
				// draft.
				cancelClean(callback, fireEvents);
			}
		}
	}

	private final void cancelDirtyFromDraft(final AsyncCallback<PersonalDraft> callback, boolean fireEvents) {
		// Button 0 keeps the work by saving the draft again. Button 1 discards it, and
		// getCancelDirtyMessageBoxHandler deletes the draft.
		String msg = i18n.core.gwtrpc_edit_save_updated_work_in_progress_option_message() + "<br>" + i18n.core.gwtrpc_general_options_confirmation_question();
		TractionMessageBox.create(i18n.core.gwtrpc_tab_workinprogress(), false).msg(msg)
			.buttons(new String[] { i18n.core.Finish_Later(), i18n.core.Discard_This_Work_in_Progress() }, 0)
			.handler(getCancelDirtyMessageBoxHandler(callback, fireEvents)).showModal();
	}

	private final void cancelDirtyNormal(final AsyncCallback<PersonalDraft> callback, boolean fireEvents) {
		String msg;
		// The message depends on whether an autosaved draft already exists for this form.
		if (fm.getCommon().getDraft() != null) {
			msg = i18n.core.gwtrpc_edit_autosaved_draft_message();
		} else {
			msg = i18n.core.gwtrpc_edit_finish_later_option_message();
		}
		msg = msg + "<br>" + i18n.core.gwtrpc_general_options_confirmation_question();
		TractionMessageBox.create(i18n.core.gwtrpc_tab_workinprogress(), false).msg(msg)
			.buttons(new String[] { i18n.core.Finish_Later(), i18n.core.Discard_Changes() }, 0)
			.handler(getCancelDirtyMessageBoxHandler(callback, fireEvents)).showModal();
	}

	/**
	 * Form is dirty but no draft support.
	 */
	private final void cancelDirtyNoDraftSupport(final AsyncCallback<PersonalDraft> callback, boolean fireEvents) {

		// The handler is built first so it can serve both the dialog and the direct call below.
		TractionMessageBox.Handler boxhandler = getCancelDirtyNoDraftSupportMessageBoxHandler(callback, fireEvents);

		if (getCommon().isConfirmCancelSupported()) {
			TractionMessageBox.create(i18n.core.gwtrpc_tab_workinprogress(), false)
				.msg(i18n.core.gwtrpc_edit_confirmation_message_cancel())
				.buttons(new String[] { i18n.core.Keep_Editing(), i18n.core.Discard_Changes() }, 0)
				.esc(0).handler(boxhandler).showModal();
		} else {
			// Just don't stop the user. Cancel without a confirmation
			// message
			boxhandler.onClick(null, 1);
		}

	}

	/**
	 * The form is clean (nothing has changed) but we have a personalDraft
	 * available.
	 */
	private final void cancelCleanFromDraft(final AsyncCallback<PersonalDraft> callback, boolean fireEvents) {
		// Button 0 closes the form and keeps the draft unchanged. Button 1 discards the draft.
		String msg = i18n.core.gwtrpc_edit_keep_work_in_progress_option_message() + "<br>" + i18n.core.gwtrpc_general_options_confirmation_question();
		TractionMessageBox.create(i18n.core.gwtrpc_tab_workinprogress(), false).msg(msg)
			.buttons(new String[] { i18n.core.Close_and_Keep_This_Work_in_Progress(), i18n.core.Discard_This_Work_in_Progress() }, 0)
			.handler(getCancelCleanFromDraftMessageBoxHandler(callback, fireEvents)).showModal();
	}

	/**
	 * Cancel (the composer) without a draft from a blank new entry.
	 */
	private final void cancelClean(AsyncCallback<PersonalDraft> callback, boolean fireEvents) {
		// No work in progress draft, nothing has changed in this form.
		cancelSilently();
		// Shutdown does not wait for cancelSilently, whose result is only logged. The caller
		// receives null because no draft exists.
		shutdown();

		if (callback != null) {
			callback.onSuccess(null);
		}

		if (fireEvents) {
			fireFormEvent(StandardEventType.FORM_CLOSE);
		}
	}

	/**
	 * Index 1 cancels the form. Any other index, including "Keep Editing" and Escape (mapped to
	 * 0), reports onFailure(null) and leaves the form open.
	 */
	private final TractionMessageBox.Handler getCancelDirtyNoDraftSupportMessageBoxHandler(final AsyncCallback<PersonalDraft> callback, final boolean fireEvents) {
		return new TractionMessageBox.Handler() {
			@Override
			public final boolean onClick(TractionMessageBox msgbox, int buttonIndex) {
				if (buttonIndex == 1) {
					// Button 1 ("Discard Changes")
					fm.cancel(getCancelNoDraftCallback(callback, fireEvents));
				} else {
					if (callback != null) {
						callback.onFailure(null);
					}
				}
				return true;
			}
		};
	}

	/**
	 * Handler for cancel on dirty-from-draft or dirty-normal.
	 */
	private final TractionMessageBox.Handler getCancelDirtyMessageBoxHandler(final AsyncCallback<PersonalDraft> callback, final boolean fireEvents) {
		return new TractionMessageBox.Handler() {

			@Override
			public final boolean onClick(TractionMessageBox msgbox, int buttonIndex) {
				if (buttonIndex == 1) {
					// Button 1 ("Discard This Work in Progress")
					fm.cancel(getCancelDeleteDraftCallback(callback, fireEvents));
				} else {
					// button 0 ("Finish Later") "Save Updated Work in Progress"
					saveDraft(callback);
				}
				return true;
			}

		};
	}

	/**
	 * Index 0 closes without any server call and hands the existing draft back to the caller.
	 */
	private final TractionMessageBox.Handler getCancelCleanFromDraftMessageBoxHandler(final AsyncCallback<PersonalDraft> callback, final boolean fireEvents) {
		return new TractionMessageBox.Handler() {

			@Override
			public final boolean onClick(TractionMessageBox msgbox, int buttonIndex) {
				if (buttonIndex == 1) {
					// Button 1 ("Discard This Work in Progress")
					fm.cancel(getCancelDeleteDraftCallback(callback, fireEvents));
				} else {
					// button 0 ("Close and Keep This Work in Progress")
					justClose();
				}
				return true;
			}

			private final void justClose() {
				shutdown();

				if (callback != null) {
					callback.onSuccess(getCommon().getDraft());
				}

				if (fireEvents) {
					fireFormEvent(StandardEventType.FORM_CLOSE);
				}
			}

		};
	}

	/**
	 * Both outcomes shut the form down and, when fireEvents is set, announce DRAFT_DELETE. Only
	 * success fires FORM_CLOSE.
	 */
	private final AsyncCallback<PersonalDraft> getCancelDeleteDraftCallback(final AsyncCallback<PersonalDraft> callback, final boolean fireEvents) {
		return new AsyncCallback<PersonalDraft>() {

			private final void onSuccessOrFailure() {
				if (fireEvents) {
					fireDraftEvent(StandardEventType.DRAFT_DELETE, fm.getCommon().getDraft());
				}
				shutdown();
			}

			@Override
			public final void onFailure(Throwable caught) {
				onSuccessOrFailure();

				if (callback != null) {
					callback.onFailure(caught);
				}
			}

			@Override
			public final void onSuccess(PersonalDraft result) {
				onSuccessOrFailure();

				if (callback != null) {
					callback.onSuccess(result);
				}

				if (fireEvents) {
					fireFormEvent(StandardEventType.FORM_CLOSE);
				}
			}
		};
	}

	/**
	 * Both outcomes shut down. FORM_CLOSE is fired only on success and only when fireEvents is
	 * set.
	 */
	private final AsyncCallback<PersonalDraft> getCancelNoDraftCallback(final AsyncCallback<PersonalDraft> callback, final boolean fireEvents) {
		return new AsyncCallback<PersonalDraft>() {

			@Override
			public final void onFailure(Throwable caught) {
				shutdown();

				if (callback != null) {
					callback.onFailure(caught);
				}
			}

			@Override
			public final void onSuccess(PersonalDraft result) {
				shutdown();

				if (callback != null) {
					callback.onSuccess(result);
				}

				if (fireEvents) {
					fireFormEvent(StandardEventType.FORM_CLOSE);
				}
			}
		};
	}

	/**
	 * Cancel any ongoing actual save and don't commit any data here.
	 */
	private final void cancelSilently() {
		fm.cancel(getSilentCancellationCallback());
	}

	/**
	 * The entry is never deleted exactly. With a null edit target no dialog appears and the
	 * callback is never called.
	 */
	public void delete(final AsyncCallback<ViewData> callback) {
		TractionId editTargetId = fm.getCommon().getEditTargetId();
		FormController.showDeleteDialog(editTargetId, false, onConfirmDeleteEntry(editTargetId, callback));
	}

	private final FormController.DeleteConfirmationDialogHandler onConfirmDeleteEntry(final TractionId editTargetId,
			final AsyncCallback<ViewData> callback) {
		return new FormController.DeleteConfirmationDialogHandler(editTargetId, false) {

			@Override
			protected final void onBeforeDelete() {
				// Autosave stops before the request so no draft save runs against an entry that is
				// being deleted.
				stopAutoSave();
				view.toggleStyleName("fm-deleting", true);
				view.setControlsEnabled(false);
			}

			@Override
			protected final AsyncCallback<ViewData> getDeleteEntriesCallback() {
				return FormController.this.getDeleteConfirmationCallback(callback);
			}

		};
	}

	private final AsyncLoadingCallback<ViewData> getDeleteConfirmationCallback(final AsyncCallback<ViewData> callback) {
		// On failure the form reopens: the loading indicator is hidden, the form is unmasked and
		// autosave restarts before the failure is forwarded.
		return new AsyncLoadingCallback<ViewData>() {

			@Override
			public final void onFailure(Throwable caught) {
				ViewEngine.hideLoading();
				view.toggleStyleName("fm-deleting", false);
				view.setControlsEnabled(true);

				startAutoSave();

				// onFailure passed to caller.
				if (callback != null) {
					callback.onFailure(caught);
				}
			}

			@Override
			public final void onSuccess(ViewData result) {
				// Calls the inherited no-argument onSuccess before the controller's own cleanup.
				onSuccess();

				// The form's pending state is cancelled and the controller shuts down before
				// FORM_CLOSE, then the caller's callback runs last.
				cancelSilently();

				shutdown();

				view.toggleStyleName("fm-deleting", false);
				view.setControlsEnabled(true);

				fireFormEvent(StandardEventType.FORM_CLOSE);

				// User-specified onSuccess
				if (callback != null) {
					callback.onSuccess(result);
				}
			}

		};
	}

	/**
	 * A null draft fires nothing and returns true. The event state holds only the draft id.
	 */
	private boolean fireDraftEvent(StandardEventType type, PersonalDraft draft) {
		if (draft != null) {
			Options state = new Options();
			state.setString("id", draft.id);
			return Proteus.fireEvent(type, state);
		}

		return true;
	}

	private boolean fireFormEvent(StandardEventType type) {
		return fireFormEvent(type, null);
	}

	/**
	 * Errors are logged and the method then returns true. No caller in this class uses the return
	 * value.
	 */
	private boolean fireFormEvent(StandardEventType type, FormResult result) {
		try {
			return Proteus.fireEvent(type, getFormEventState(type, result));
		} catch (Exception e) {
			GwtUtil.logError(e, "Failed to fire form event " + type);
		}
		return true;
	}

	/**
	 * Builds the event payload: the form name, the editor id, the form properties, the edit target
	 * when there is one, and the form state. A result adds "resultProperties" and puts its errors
	 * under the key "resultErors".
	 */
	private final JavaScriptObject getFormEventState(StandardEventType type, FormResult result) {
		JSONObject obj = new JSONObject();
		obj.put("form", new JSONString((String) fm.getProperties().get("form")));
		obj.put("formId", new JSONString(getCommon().getEditor().getId()));
		obj.put("formProperties", fm.getPropertiesAsJSONObject());

		TractionId editTarget = getCommon().getEditTargetId();
		if (editTarget != null) {
			obj.put("editTarget", editTarget.asJSONObject());
		}

		obj.put("formState", getForm().getStateAsJSONObject());

		if (result != null) {
			if (result.properties != null) {
				obj.put("resultProperties", Options.create(result.properties).getJSONObject());
			}
			if (result.errors != null) {
				obj.put("resultErors", Options.create(result.errors).getJSONObject());
			}
		}

		return obj.getJavaScriptObject();
	}

	/**
	 * If building the state or firing throws, the error is logged here and the handler is never
	 * called.
	 */
	private final void fireFormEventAsync(StandardEventType type, AsyncEventResultHandler handler) {
		try {
			Proteus.fireEventAsync(type, getFormEventState(type, null), handler);
		} catch (Exception e) {
			GwtUtil.logError(e, "Failed to fire async form event " + type);
		}
	}

	/**
	 * FORM_LOAD is fired here rather than in the constructor, so listeners see a rendered form.
	 */
	public final void onRender() {
		fireFormEvent(StandardEventType.FORM_LOAD);
	}

	/**
	 * Stop autosave for this FormController.
	 */
	private final void stopAutoSave() {
		// Safe to call repeatedly. After the first call autoSave is null and later calls do
		// nothing.
		if (autoSave != null) {
			autoSave.stop();
			autoSave = null;
		}
	}

	private final void startAutoSave() {
		// Does nothing when the form does not support autosave. An existing AutoSaver is reused
		// and restarted.
		if (getCommon().isAutoSaveSupported()) {
			if (autoSave == null) {
				autoSave = new AutoSaver();
			}
			autoSave.start();
		}
	}

	private final void toggleFormSaving(boolean saving) {
		// Does nothing when the view is not live, so autosave is neither stopped nor started then.
		if (view.isLive()) {
			// Mask or unmask the form.
			view.toggleStyleName("fm-saving", saving);
			view.setControlsEnabled(!saving);

			if (saving) {
				stopAutoSave();
			} else {
				startAutoSave();
			}
		}
	}

	/**
	 * Background autosave cycle for form composers.
	 */
	private final class AutoSaver {

		/**
		 * Set by stop and cleared by start. It is checked both when a tick runs and before
		 * rescheduling.
		 */
		private boolean isDone;

		/**
		 * Read once when the AutoSaver is created. The "frequency" string defaults to "10", with
		 * 10 as the conversion fallback, and is multiplied by 1000, so "10" gives 10000 ms and
		 * "30" gives 30000 ms.
		 */
		private final int autoSaveFrequencyMs = 1000 * NativeTypeConversion.string2int(Options.get("AutoSave").getString("frequency", "10"), 10);

		public AutoSaver() {
		}

		/**
		 * Start the autosaver.
		 */
		public final void start() {
			GwtUtil.consoleInfo("Starting autosave cycle for " + getForm().toDebugString());
			this.isDone = false;
			scheduleNextAutoSave();
		}

		/**
		 * Stop this autosaver.
		 */
		public final void stop() {
			GwtUtil.consoleInfo("Stopping autosave cycle for " + getForm().toDebugString());
			this.isDone = true;
		}

		private final void maybeScheduleNextAutoSave() {
			if (!this.isDone) {
				scheduleNextAutoSave();
			}
		}

		private final void scheduleNextAutoSave() {
			Scheduler.get().scheduleFixedDelay(getAutoSaveRepeatingCommand(), this.autoSaveFrequencyMs);
		}

		private final RepeatingCommand getAutoSaveRepeatingCommand() {
			return new Scheduler.RepeatingCommand() {

				public final boolean execute() {
					if (!AutoSaver.this.isDone) {
						doAutoSave();
					}
					// Returning false makes the scheduler run the command only once. Repetition
					// comes from the explicit rescheduling in doAutoSave and in the callbacks.
					return false;
				}

			};
		}

		protected final void doAutoSave() {
			// Compares against savedValues, the last autosaved values, not the start values. While
			// dirty, the next tick is scheduled from the save callback.
			boolean dirty = hasDirtyValues(getCurrentValues());
			if (dirty) {
				fm.saveDraft(true, getAutoSaveCallback());

			} else if (!this.isDone) {
				scheduleNextAutoSave();
			}
		}

		private final AsyncCallback<SaveDraftResult> getAutoSaveCallback() {
			return new AsyncCallback<SaveDraftResult>() {

				@Override
				public final void onFailure(Throwable t) {
					// A failure is not reported. The next tick simply retries after the normal
					// delay if autosave is still running.
					maybeScheduleNextAutoSave();
				}

				@Override
				public final void onSuccess(SaveDraftResult result) {
					// Updating savedValues makes the next tick compare against what the server
					// just stored, so unchanged forms stop triggering draft saves.
					savedValues = result.values;
					fireDraftEvent(StandardEventType.DRAFT_UPDATE, result.draft);
					maybeScheduleNextAutoSave();
				}

			};
		}

	}

}
