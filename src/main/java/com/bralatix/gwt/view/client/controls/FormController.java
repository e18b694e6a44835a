/*
 * Manages one Form's editing lifecycle: saving (after an asynchronous before-save event that
 * listeners may veto), saving a draft, cancelling with a dialog chosen by whether the form changed
 * and came from a draft, deleting the edit target, and a periodic draft autosave. Changes are
 * detected by submitting the form into a fresh map and comparing it with two baselines:
 * startValues for cancel and savedValues for autosave. Each operation stops autosave and disables
 * the view first, restores both on failure, and calls shutdown on success, which unregisters the
 * form and detaches the view. Outcomes are broadcast as Proteus form and draft events carrying
 * JSON state.
 */
package com.bralatix.gwt.view.client.controls;

import com.google.gwt.core.client.GWT;
import com.google.gwt.core.client.JavaScriptObject;
import com.google.gwt.core.client.Scheduler;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONString;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.bralatix.gwt.dialogs.client.ui.TractionMessageBox;
import com.bralatix.gwt.forms.client.CommonForm;
import com.bralatix.gwt.forms.client.Form;
import com.bralatix.gwt.forms.client.FormRegistry;
import com.bralatix.gwt.forms.client.rpc.CancelFormDataResult;
import com.bralatix.gwt.forms.client.rpc.SaveDraftResult;
import com.bralatix.gwt.forms.client.rpc.SetFormDataResult;
import com.bralatix.gwt.traction.client.Options;
import com.bralatix.gwt.traction.client.PersonalDraft;
import com.bralatix.gwt.traction.client.Proteus;
import com.bralatix.gwt.traction.client.TractionId;
import com.bralatix.gwt.traction.client.i18n;
import com.bralatix.gwt.traction.client.i18nMsg;
import com.bralatix.gwt.traction.client.props.NativeTypeConversion;
import com.bralatix.gwt.traction.client.util.GwtUtil;
import com.bralatix.gwt.view.client.rpc.AsyncLoadingCallback;
import com.bralatix.gwt.view.client.rpc.Deletion;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.gwt.view.client.rpc.ViewServiceFactory;

import java.util.HashMap;

public class FormController {
	
	/**
	 * Callbacks used to show busy state. isLive gates the UI updates in toggleFormSaving and in
	 * SetFormDataCallback.onSuccess, while the draft and delete paths call the view without
	 * checking it.
	 */
	public static interface View {
		void setControlsEnabled(boolean enabled);
		void toggleStyleName(String style, boolean on);
		void setup(FormController controller);
		void shutdown(FormController controller);
		boolean isLive();
	}
	
	/**
	 * With a null target this only logs: no dialog is shown and the handler is never called.
	 * Delete is button index 0 and Cancel is index 1; the integer passed to buttons, esc and enter
	 * all name index 1.
	 */
	public static final void showDeleteDialog(
				TractionId targetId, 
				boolean exact, 
				DeleteConfirmationDialogHandler handler
	) {
		if (targetId == null) {
			GWT.log("No target for this delete operation.");
		}
		else {
			TractionMessageBox.create(true)
				.title(i18n.core.gwtctrl_delete_confirm_dialog_heading())
				.styleName("fm-delete-dialog")
				.msg(getDeleteDialogMessage(targetId, exact))
				.buttons(new String[] {i18n.core.Delete(), i18n.core.Cancel()}, 1)
				.esc(1)
				.enter(1)
				.handler(handler)
				.showModal();
		}
	}
	
	/**
	 * Builds HTML joined by "<br>". The non-exact message adds the history line between the main
	 * line and the undo line, so it has three lines against two.
	 */
	private static final String getDeleteDialogMessage(TractionId targetId, boolean exact) {
		if (exact) {
			return 
				i18nMsg.core.gwtctrl_delete_exact_confirm_dialog_message(targetId.getName())
				+"<br>"
				+i18n.core.gwtctrl_delete_confirm_dialog_undo_message();
		}
		else {
			return i18nMsg.core.gwtctrl_delete_confirm_dialog_message(targetId.getName())
				+"<br>"
				+i18n.core.gwtctrl_delete_confirm_dialog_history_message()
				+"<br>"
				+i18n.core.gwtctrl_delete_confirm_dialog_undo_message();
		}
	}
	
	/**
	 * onClick is final so that onBeforeDelete always runs immediately before the deleteEntries
	 * request, and subclasses cannot skip or reorder the two. Any button closes the dialog because
	 * true is returned.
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
			// Index 0 is Delete in the array built by showDeleteDialog; Cancel and any other index
			// do nothing.
			if (buttonIndex == 0) {
				onBeforeDelete();
				ViewServiceFactory.getEditService()
					.deleteEntries(
						Deletion.simpleSingleDeletion(targetId.getFqid(), exact), 
						getDeleteEntriesCallback()
					);
			}
			return true;
		}
		/**
		 * Do any preprocessing before the actual internal delete entries call is made.  This is to allow 
		 * keeping the original onClick(...) method final to guarantee the actual delete call.
		 */
		protected abstract void onBeforeDelete();
		/**
		 * Called once per confirmed click, so subclasses may return a fresh callback each time, as
		 * ConfirmDeleteEntry does.
		 */
		protected abstract AsyncCallback<ViewData> getDeleteEntriesCallback();
	}
	
	private final Form fm;
	private final View view;
	/**
	 * Null whenever autosave is not running; stopAutoSave drops the instance, so a later start
	 * builds a new AutoSaver and rereads the frequency option.
	 */
	private AutoSaver autoSave = null;
	
	/**
	 * Values in the form immediately after its creation.
	 */
	private HashMap<String,String> startValues = null;
	
	/**
	 * Values in the form after a successful save or autosave.
	 */
	private HashMap<String,String> savedValues = null;
	
	/**
	 * The baseline is captured before setup starts autosave, so the first autosave tick compares
	 * against the values the form had on creation.
	 */
	public FormController(Form fm, HashMap<String, String> properties, View handler) {
		this.fm = fm;
		this.view = handler;
		
		// xxx - a problem with this is that this only works as long as the widgets properly implement the getValues
		// function, so it is not the original values that we get, but the values that are returned
		// and have passed through any internal formatting that that field does. Ideally we get
		// the published form values so when we test to see if anything has changed all values
		// are the same apples-to-apples. Consider making a more elegant long run solution that
		// works in terms of the widgets published components that doesn't need the
		// the widget cooperation I mentioned above.
		setBaselineWithCurrentFormValues();
		setup(properties);
	}
	
	/**
	 * Submits the form into a fresh map and makes it both the start and the saved baseline. Only
	 * "content" is trimmed, here and in getCurrentValues.
	 */
	private void setBaselineWithCurrentFormValues() {
		final HashMap<String, String> values = new HashMap<String, String>();
		fm.submit(values);
		
		// Trimming here and in getCurrentValues makes "abc " and "abc" compare equal, so
		// whitespace at the ends of content never marks the form as changed.
		final String content = values.get("content");
		
		if (content != null) {
			values.put("content", content.trim());
		}
		
		// Both fields hold the same map object. This class later replaces savedValues instead of
		// mutating it, so startValues stays intact.
		this.savedValues = values;
		this.startValues = values;
	}
	
	private final void setup(HashMap<String, String> properties) {
		// Autosave starts before registration and before view.setup; shutdown undoes the same
		// three steps.
		startAutoSave();
		FormRegistry.register(fm);
		view.setup(this);
	}
	
	public void stopForLoadTemplate() {
		stopAutoSave();
	}
	
	/**
	 * Re-baselines both maps, so a cancel right after a reset takes a clean path, then resumes
	 * autosave and announces FORM_RESET.
	 */
	public void reset() {
		setBaselineWithCurrentFormValues();
		startAutoSave();
		fireFormEvent(Proteus.StandardEventType.FORM_RESET);
	}

	/**
	 * Reached from the success of every save, draft save and cancel path, from cancel failures,
	 * and after a deletion's follow-up cancel succeeds.
	 */
	public void shutdown() {
		stopAutoSave();
		FormRegistry.unregister(fm);
		view.shutdown(this);
	}

	/**
	 * Returns a new map on each call, with "content" trimmed as in the baseline.
	 */
	public HashMap<String,String> getCurrentValues(){
		final HashMap<String,String> values = new HashMap<String,String>();
		fm.submit(values);
		final String content = values.get("content");
		if (content != null) {
			values.put("content", content.trim());
		}
		return values;
	}

	/**
	 * Returns <code>true</code> if the form has changed since the currently saved state, 
	 * <code>false</code> otherwise.
	 */
	private final boolean hasDirtyValues(HashMap<String, String> values) {
		// HashMap.equals compares every key and value, so an added or removed field counts as
		// dirty as well as a changed one.
		if (values.equals(this.savedValues)) {
			return false;
		}
		return true;
	}
	
	/**
	 * Returns <code>true</code> if the form has changed since it was originally initialized, 
	 * <code>false</code> otherwise.
	 */
	private final boolean hasChangedValues(HashMap<String, String> values) {
		// Measured against the creation-time baseline, so edits already captured by an autosave
		// still count as changed when cancelling.
		if (values.equals(this.startValues)) {
			return false;
		}
		return true;
	}

	public final boolean isValid(Form.Mode mode) {
		return fm.isValid(mode);
	}
	
	public final Form getForm() {
		return this.fm;
	}
	
	public final CommonForm getCommon() {
		return fm.getCommon();
	}
	
	/**
	 * The confirmation disables the view and fires FORM_BEFORE_SAVE; fm.save runs only if no
	 * listener vetoes, and a veto reports onFailure(null) to the callback.
	 */
	public void save(boolean resetting, AsyncCallback<SetFormDataResult> callback) {
		confirmSave().apply(new SaveNormalConfirmationResultHandler(resetting, callback));
	}
	
	private final void saveNormalConfirmed(boolean resetting, AsyncCallback<SetFormDataResult> callback) {
		this.fm.save(resetting, new SetFormDataCallback(callback));
	}

	public void saveTemplate(boolean resetting, AsyncCallback<SetFormDataResult> callback) {
		confirmSave().apply(new SaveTemplateConfirmationResultHandler(resetting, callback));
	}
	
	private final void saveTemplateConfirmed(boolean resetting, AsyncCallback<SetFormDataResult> callback) {
		this.fm.saveTemplate(resetting, new SetFormDataCallback(callback));
	}
	
	/**
	 * Always the asynchronous, event-driven confirmation, which is shared by normal and template
	 * saves.
	 */
	private final SaveConfirmationResult confirmSave() {
		return new AsyncSaveConfirmationResult();
	}
	
	private interface SaveConfirmationResult {
		void apply(SaveConfirmationResultHandler handler);
	}
	
	/**
	 * Applies a fixed decision at once, calling the handler in the same call stack.
	 */
	private static final class SyncSaveConfirmationResult implements SaveConfirmationResult {
		private final boolean confirmed;
		private SyncSaveConfirmationResult(boolean confirmed) {
			this.confirmed = confirmed;
		}
		public final void apply(SaveConfirmationResultHandler handler) {
			if (confirmed) {
				handler.onConfirmed();
			}
			else {
				handler.onVetoed();
			}
		}
	}	
	
	private final class AsyncSaveConfirmationResult implements SaveConfirmationResult {
		@Override
		public final void apply(SaveConfirmationResultHandler handler) {
			// Controls are disabled and autosave is stopped before listeners run, so nothing saves
			// while they decide. WrappedHandler undoes this on veto; SetFormDataCallback undoes it
			// after a confirmed save.
			toggleFormSaving(true);
			fireFormEventAsync(Proteus.StandardEventType.FORM_BEFORE_SAVE, new WrappedHandler(handler));
		}
		/**
		 * onConfirmed leaves the saving state in place because the save that follows still needs
		 * it; only a veto restores the view.
		 */
		private final class WrappedHandler extends Proteus.AsyncEventResultHandler {
			private final Proteus.AsyncEventResultHandler wrapped;
			private WrappedHandler(Proteus.AsyncEventResultHandler wrapped) {
				this.wrapped = wrapped;
			}
			@Override
			public final void onConfirmed() {
				wrapped.onConfirmed();
			}
			@Override
			public final void onVetoed() {
				toggleFormSaving(false);
				GwtUtil.consoleInfo("Form submit vetoed by form-before-save event listener.");
				wrapped.onVetoed();
			}
		}
	}
	
	private abstract static class SaveConfirmationResultHandler extends Proteus.AsyncEventResultHandler {
		protected final boolean resetting;
		protected final AsyncCallback<SetFormDataResult> callback;
		SaveConfirmationResultHandler(boolean resetting, AsyncCallback<SetFormDataResult> callback) {
			this.resetting = resetting;
			this.callback = callback;
		}
		/**
		 * A veto is reported as a failure with a null throwable, so callers' onFailure must accept
		 * null.
		 */
		public final void onVetoed() {
			if (callback != null) {
				callback.onFailure(null);
			}
		}
	}
	
	private final class SaveNormalConfirmationResultHandler extends SaveConfirmationResultHandler {
		private SaveNormalConfirmationResultHandler(boolean resetting, AsyncCallback<SetFormDataResult> callback) {
			super(resetting, callback);
		}
		public final void onConfirmed() {
			saveNormalConfirmed(resetting, callback);
		}
	}
	
	private final class SaveTemplateConfirmationResultHandler extends SaveConfirmationResultHandler {
		private SaveTemplateConfirmationResultHandler(boolean resetting, AsyncCallback<SetFormDataResult> callback) {
			super(resetting, callback);
		}
		public final void onConfirmed() {
			saveTemplateConfirmed(resetting, callback);
		}
	}
	
	/**
	 * onFailure re-enables the view and restarts autosave through toggleFormSaving. onSuccess
	 * clears the style directly, which leaves autosave stopped before shutdown, then fires
	 * DRAFT_DELETE, FORM_SAVE, the caller's callback and FORM_CLOSE, in that order.
	 */
	private final class SetFormDataCallback implements AsyncCallback<SetFormDataResult> {
		private final AsyncCallback<SetFormDataResult> callback;
		private SetFormDataCallback(AsyncCallback<SetFormDataResult> callback) {
			this.callback = callback;
		}
		public final void onFailure(Throwable caught) {
			toggleFormSaving(false);
			if (callback != null) {
				callback.onFailure(caught);
			}
		}
		public final void onSuccess(SetFormDataResult result) {
			if (view.isLive()) {
				view.toggleStyleName("fm-saving", false);
				view.setControlsEnabled(true);
			}
			// The draft is read before shutdown; fireDraftEvent does nothing when the form has no
			// draft.
			fireDraftEvent(Proteus.StandardEventType.DRAFT_DELETE, fm.getCommon().getDraft());
			shutdown();
			fireFormEvent(Proteus.StandardEventType.FORM_SAVE, result);
			if (callback != null) {
				callback.onSuccess(result);
			}
			fireFormEvent(Proteus.StandardEventType.FORM_CLOSE, result);
		}
	}
	
	/**
	 * Passes false as the second flag, where doAutoSave passes true for the same call.
	 */
	public void saveDraft(boolean resetting, AsyncCallback<SaveDraftResult> callback) {
		stopAutoSave();
		view.toggleStyleName("fm-savingdraft", true);
		view.setControlsEnabled(false);
		this.fm.saveDraft(resetting, false, new SaveDraftCallback(callback));
	}
	
	private final class SaveDraftCallback implements AsyncCallback<SaveDraftResult> {
		final AsyncCallback<SaveDraftResult> callback;
		private SaveDraftCallback(AsyncCallback<SaveDraftResult> callback) {
			this.callback = callback;
		}
		/**
		 * The form stays open, so the view is restored and autosave resumes.
		 */
		public final void onFailure(Throwable caught) {
			view.toggleStyleName("fm-savingdraft", false);
			view.setControlsEnabled(true);
			startAutoSave();
			if (callback != null) {
				callback.onFailure(caught);
			}
		}
		/**
		 * Unlike a normal save, the caller's callback runs after FORM_CLOSE here, and DRAFT_UPDATE
		 * carries the draft from the result.
		 */
		public final void onSuccess(SaveDraftResult result) {
			view.toggleStyleName("fm-savingdraft", false);
			view.setControlsEnabled(true);
			fireDraftEvent(Proteus.StandardEventType.DRAFT_UPDATE, result.saved);
			shutdown();
			fireFormEvent(Proteus.StandardEventType.FORM_CLOSE);
			if (callback != null) {
				callback.onSuccess(result);
			}
		}
	}
	
	/**
	 * Chooses among five outcomes. Changed with draft support asks via cancelDirtyFromDraft or
	 * cancelDirtyNormal, depending on whether the form was loaded from a draft. Changed without
	 * draft support goes to cancelDirtyNoDraftSupport. Unchanged from a draft asks whether to keep
	 * it. Unchanged otherwise cancels at once without discarding and without a dialog.
	 */
	public void cancel(
		AsyncCallback<CancelFormDataResult> onCancel, 
		AsyncCallback<SaveDraftResult> onSaveDraft,
		boolean resetting,
		boolean fireEvents
	) {
		// Stopped first so no draft save fires while a dialog is open or the cancel request is in
		// flight.
		stopAutoSave();
		if (hasChangedValues(getCurrentValues())) {// then the contents have modified since they were initialized
			if (getCommon().isSaveDraftSupported()) {
				if (getCommon().originatedFromLoadedDraft()) {
					cancelDirtyFromDraft(onCancel, onSaveDraft, resetting, fireEvents);
				}
				else {
					cancelDirtyNormal(onCancel, onSaveDraft, resetting, fireEvents);
				}
			}
			else {
				// OK, one last ditch effort for the user to get out of things they didn't mean to start
				cancelDirtyNoDraftSupport(onCancel, resetting, fireEvents);
			}
		}
		else {// it's clean (not dirty)
			if (getCommon().originatedFromLoadedDraft()) {
				cancelUnmodifiedDraft(onCancel, resetting, fireEvents);
			}
			else {// it's clean and not from a draft
				fm.cancel(false, resetting, new CancelCallback(onCancel, false, fireEvents));
			}
		}
	}
	
	private final void cancelDirtyFromDraft(
		AsyncCallback<CancelFormDataResult> onCancel, 
		AsyncCallback<SaveDraftResult> onSaveDraft,
		boolean resetting,
		boolean fireEvents
	) {
		// Finish Later is index 0 and the default; Discard is index 1. Both go to
		// CancelDirtyMessageBoxHandler.
		String message = i18n.core.gwtrpc_edit_save_updated_work_in_progress_option_message()
			+"<br>"
			+i18n.core.gwtrpc_general_options_confirmation_question();
		TractionMessageBox.create(i18n.core.gwtrpc_tab_workinprogress(), false)
			.msg(message)
			.buttons(new String[] {i18n.core.Finish_Later(), i18n.core.Discard_This_Work_in_Progress()}, 0) 
			.handler(new CancelDirtyMessageBoxHandler(onCancel, onSaveDraft, resetting, fireEvents))
			.showModal();
	}
	
	/**
	 * Index 1 cancels with discard and draft-delete events. Every other index, including Finish
	 * Later, saves a draft, and that path ends in shutdown only on success.
	 */
	private final class CancelDirtyMessageBoxHandler implements TractionMessageBox.Handler {
		private final AsyncCallback<CancelFormDataResult> onCancel;
		private final AsyncCallback<SaveDraftResult> onSaveDraft;
		private final boolean resetting;
		private final boolean fireEvents;
		private CancelDirtyMessageBoxHandler(
			AsyncCallback<CancelFormDataResult> onCancel, 
			AsyncCallback<SaveDraftResult> onSaveDraft,
			boolean resetting,
			boolean fireEvents
		) {
			this.onCancel = onCancel;
			this.onSaveDraft = onSaveDraft;
			this.resetting = resetting;
			this.fireEvents = fireEvents;
		}
		@Override
		public final boolean onClick(TractionMessageBox msgbox, int buttonIndex) {
			if (buttonIndex == 1) {// discard selected
				fm.cancel(true, resetting, new CancelCallback(onCancel, true, fireEvents));
			}
			else {
				saveDraft(resetting, onSaveDraft);
			}
			return true;
		}
	}
	
	private final void cancelDirtyNormal(
		AsyncCallback<CancelFormDataResult> onCancel, 
		AsyncCallback<SaveDraftResult> onSaveDraft,
		boolean resetting,
		boolean fireEvents
	) {
		String message;
		// A form that already has a draft, for example from a completed autosave, gets the
		// autosaved-draft wording; otherwise it gets the finish-later wording.
		if (fm.getCommon().getDraft() != null) {
			message = i18n.core.gwtrpc_edit_autosaved_draft_message();
		}
		else {
			message = i18n.core.gwtrpc_edit_finish_later_option_message();
		}
		message+= "<br>"+i18n.core.gwtrpc_general_options_confirmation_question();
		
		TractionMessageBox.create(i18n.core.gwtrpc_tab_workinprogress(), false)
			.msg(message)
			.buttons(new String[] {i18n.core.Finish_Later(), i18n.core.Discard_Changes()}, 0) 
			.handler(new CancelDirtyMessageBoxHandler(onCancel, onSaveDraft, resetting, fireEvents))
			.showModal();
	}
	
	private final void cancelDirtyNoDraftSupport(
		AsyncCallback<CancelFormDataResult> callback, 
		boolean resetting,
		boolean fireEvents
	) {
		/*
		 * If confirmation before cancel is supported, then go ahead and ask. Otherwise, you don't have to be
		 * such a dbag about it.
		 */
		TractionMessageBox.Handler boxhandler = new CancelDirtyNoDraftSupportMessageBoxHandler(callback, resetting, fireEvents);
		
		// Keep Editing is index 0 and also the Esc choice.
		if (getCommon().isConfirmCancelSupported()) {
			TractionMessageBox.create(i18n.core.gwtrpc_tab_workinprogress(), false)
				.msg(i18n.core.gwtrpc_edit_confirmation_message_cancel())
				.buttons(new String[] {i18n.core.Keep_Editing(), i18n.core.Discard_Changes()}, 0)
				.esc(0)
				.handler(boxhandler)
				.showModal();
		}
		else {
			// With no confirmation supported, this acts as if Discard were clicked. The handler
			// never reads msgbox, so passing null is harmless.
			boxhandler.onClick(null, 1);
		}
	}
	
	private final class CancelDirtyNoDraftSupportMessageBoxHandler implements TractionMessageBox.Handler {
		private final AsyncCallback<CancelFormDataResult> callback;
		private final boolean resetting;
		private final boolean fireEvents;
		private CancelDirtyNoDraftSupportMessageBoxHandler(
			AsyncCallback<CancelFormDataResult> callback, 
			boolean resetting,
			boolean fireEvents
		) {
			this.callback = callback;
			this.resetting = resetting;
			this.fireEvents = fireEvents;
		}
		@Override
		public final boolean onClick(TractionMessageBox msgbox, int buttonIndex) {
			// Choosing Keep Editing reports onFailure(null) so the caller knows the cancel did not
			// happen; the form is neither shut down nor cancelled.
			if (buttonIndex == 1) {// discard selected
				fm.cancel(true, resetting, new CancelNoDraftCallback(callback, fireEvents));
			}
			else if (callback != null) {
				callback.onFailure(null);
			}
			return true;
		}
	}
	
	/**
	 * Shuts down on both outcomes, because the form is abandoned either way. FORM_CLOSE fires only
	 * on success with fireEvents, and no draft event fires since drafts are unsupported on this
	 * path.
	 */
	private final class CancelNoDraftCallback implements AsyncCallback<CancelFormDataResult> {
		private final AsyncCallback<CancelFormDataResult> callback;
		private final boolean fireEvents;
		private CancelNoDraftCallback(AsyncCallback<CancelFormDataResult> callback, boolean fireEvents) {
			this.callback = callback;
			this.fireEvents = fireEvents;
		}
		public final void onFailure(Throwable caught) {
			shutdown();
			if (callback != null) {
				callback.onFailure(caught);
			}
		}
		public final void onSuccess(CancelFormDataResult result) {
			shutdown();
			if (callback != null) {
				callback.onSuccess(result);
			}
			if (fireEvents) {
				fireFormEvent(Proteus.StandardEventType.FORM_CLOSE);
			}
		}
	}
	
	private final void cancelUnmodifiedDraft(
		AsyncCallback<CancelFormDataResult> onCancel, 
		boolean resetting,
		boolean fireEvents
	) {
		// Index 0 closes and keeps the draft; index 1 discards it.
		String message = i18n.core.gwtrpc_edit_keep_work_in_progress_option_message()
			+"<br>"
			+i18n.core.gwtrpc_general_options_confirmation_question();
		TractionMessageBox.create(i18n.core.gwtrpc_tab_workinprogress(), false)
			.msg(message)
			.buttons(new String[] {i18n.core.Close_and_Keep_This_Work_in_Progress(), i18n.core.Discard_This_Work_in_Progress()}, 0) 
			.handler(new CancelCleanFromDraftMessageBoxHandler(onCancel, resetting, fireEvents))
			.showModal();
	}
	
	private final class CancelCleanFromDraftMessageBoxHandler implements TractionMessageBox.Handler {
		private final AsyncCallback<CancelFormDataResult> onCancel;
		private final boolean resetting;
		private final boolean fireEvents;
		private CancelCleanFromDraftMessageBoxHandler(
			AsyncCallback<CancelFormDataResult> onCancel, 
			boolean resetting,
			boolean fireEvents
		) {
			this.onCancel = onCancel;
			this.resetting = resetting;
			this.fireEvents = fireEvents;
		}
		@Override
		public final boolean onClick(TractionMessageBox msgbox, int buttonIndex) {
			// Only index 1 discards; any other button cancels while keeping the draft, and
			// CancelCallback then fires no draft event.
			boolean discard = buttonIndex == 1;
			fm.cancel(discard, resetting, new CancelCallback(onCancel, discard, fireEvents));
			return true;
		}
	}
	
	/**
	 * Shuts down on both outcomes. FORM_CLOSE fires only on success, and DRAFT_DELETE fires on
	 * either outcome only when discarding and fireEvents are both true.
	 */
	private final class CancelCallback implements AsyncCallback<CancelFormDataResult> {
		private final AsyncCallback<CancelFormDataResult> onCancel;
		private final boolean discarding;
		private final boolean fireEvents;
		private CancelCallback(AsyncCallback<CancelFormDataResult> onCancel, boolean discarding, boolean fireEvents) {
			this.onCancel = onCancel;
			this.discarding = discarding;
			this.fireEvents = fireEvents;
		}
		public final void onFailure(Throwable caught) {
			onSuccessOrFailure();
			if (onCancel != null) {
				onCancel.onFailure(caught);
			}
		}
		public final void onSuccess(CancelFormDataResult result) {
			onSuccessOrFailure();
			if (onCancel != null) {
				onCancel.onSuccess(result);
			}
			if (fireEvents) {
				fireFormEvent(Proteus.StandardEventType.FORM_CLOSE);
			}
		}
		private final void onSuccessOrFailure() {
			// The draft is read before shutdown runs.
			if (discarding && fireEvents) {// then it was a draft that we deleted
				fireDraftEvent(Proteus.StandardEventType.DRAFT_DELETE, fm.getCommon().getDraft());
			}
			shutdown();
		}
	}
	
	/**
	 * A non-exact deletion of the edit target. If that target is null, no dialog appears and the
	 * callback is never called.
	 */
	public void delete(AsyncCallback<ViewData> callback) {
		TractionId editTargetId = fm.getCommon().getEditTargetId();
		DeleteConfirmationDialogHandler handler = new ConfirmDeleteEntry(editTargetId, callback);
		showDeleteDialog(editTargetId, false, handler);
	}
	
	private final class ConfirmDeleteEntry extends DeleteConfirmationDialogHandler {
		private final AsyncCallback<ViewData> callback;
		private ConfirmDeleteEntry(TractionId editTargetId, AsyncCallback<ViewData> callback) {
			super(editTargetId, false);
			this.callback = callback;
		}
		@Override
		protected final void onBeforeDelete() {
			stopAutoSave();
			view.toggleStyleName("fm-deleting", true);
			view.setControlsEnabled(false);
		}
		@Override
		protected final AsyncCallback<ViewData> getDeleteEntriesCallback() {
			// Passes resetting as true to the form cancel that follows a successful deletion.
			return new DeleteConfirmationCallback(callback, true);
		}
	}
	
	/**
	 * On failure the form stays usable, so the view and autosave are restored. On success the
	 * caller hears first, then the form is cancelled with discard so its draft goes too.
	 */
	private final class DeleteConfirmationCallback extends AsyncLoadingCallback<ViewData> {
		private final AsyncCallback<ViewData> callback;
		private final boolean resetting;
		private DeleteConfirmationCallback(AsyncCallback<ViewData> callback, boolean resetting) {
			this.callback = callback;
			this.resetting = resetting;
		}
		@Override
		protected final void onFailureImpl(Throwable caught) {
			view.toggleStyleName("fm-deleting", false);
			view.setControlsEnabled(true);
			startAutoSave();
			if (callback != null) {
				callback.onFailure(caught);
			}
		}
		@Override
		protected final void onSuccessImpl(ViewData result) {
			if (callback != null) {
				callback.onSuccess(result);
			}
			fm.cancel(true, resetting, new CancelationForDeletionCallback());
		}
	}
	
	/**
	 * Runs after the entry is already deleted. Success shuts down and fires FORM_CLOSE; failure
	 * only restores the view and autosave, leaving the form open.
	 */
	private final class CancelationForDeletionCallback extends AsyncLoadingCallback<CancelFormDataResult> {
		@Override
		protected final void onFailureImpl(Throwable caught) {
			onFailureOrSuccess();
			startAutoSave();
		}
		@Override
		protected final void onSuccessImpl(CancelFormDataResult result) {
			shutdown();
			onFailureOrSuccess();
			fireFormEvent(Proteus.StandardEventType.FORM_CLOSE);
		}
		private final void onFailureOrSuccess() {
			view.toggleStyleName("fm-deleting", false);
			view.setControlsEnabled(true);
		}
	}
	
    /**
     * Returns true without firing when draft is null. The event state carries only the draft id.
     */
    private boolean fireDraftEvent(Proteus.StandardEventType type, PersonalDraft draft) {
        boolean good = true;
    	if (draft != null) {
        	Options state = new Options();
        	state.setString("id", draft.id);
        	good = Proteus.fireEvent(type, state);
        }
        return good;
    }
    
    private boolean fireFormEvent(Proteus.StandardEventType type) {
    	return fireFormEvent(type, null);
    }
    
    /**
     * An exception while building the state or firing the event is logged and reported as true,
     * the same value the event call would give for an unvetoed event.
     */
    private boolean fireFormEvent(Proteus.StandardEventType type, SetFormDataResult result) {
    	try {
    		return Proteus.fireEvent(type, getFormEventState(type, result));
    	}
    	catch (Exception e) {
    		GwtUtil.logError(e, "Failed to fire form event "+type);
    		return true;
    	}
    }
    
    private final JavaScriptObject getFormEventState(Proteus.StandardEventType type, SetFormDataResult result) {
        final JSONObject obj = new JSONObject();
        
        // The JSON gives listeners the form name, the editor id, the form properties, the edit
        // target (omitted when null) and the form state.
        obj.put("form", new JSONString(fm.getProperties().get("form")));
        obj.put("formId", new JSONString(getCommon().getEditor().getId()));
        obj.put("formProperties", fm.getPropertiesAsJSONObject());
        
        final TractionId editTarget = getCommon().getEditTargetId();
        if (editTarget != null) {
        	obj.put("editTarget", editTarget.asJSONObject());
        }
        
        obj.put("formState", getForm().getStateAsJSONObject());
        
    	// A non-null result is passed only for the FORM_SAVE and FORM_CLOSE events fired after a
    	// normal or template save succeeds.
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
     * If firing throws, the handler is confirmed, so a broken listener setup lets the save proceed
     * instead of leaving the form disabled.
     */
    private final void fireFormEventAsync(Proteus.StandardEventType type, Proteus.AsyncEventResultHandler handler) {    
    	try {
    		Proteus.fireEventAsync(type, getFormEventState(type, null), handler);
    	}
    	catch (Exception e) {
    		GwtUtil.logError(e, "Failed to fire async form event "+type);
    		handler.onConfirmed();
    	}
    }
    
    /**
     * Fires FORM_LOAD with the same state that the other form events carry.
     */
    public final void onRender() {
    	fireFormEvent(Proteus.StandardEventType.FORM_LOAD);
    }

	private final void stopAutoSave() {
		if (this.autoSave != null) {
			this.autoSave.stop();
			this.autoSave = null;
		}
	}
	
	/**
	 * Does nothing when the form does not support autosave; an existing instance is reused and
	 * restarted.
	 */
	private final void startAutoSave() {
		if (getCommon().isAutoSaveSupported()) {
			if (autoSave == null) {
				autoSave = new AutoSaver();
			}
			autoSave.start();
		}
	}
	
	/**
	 * When the view is not live, nothing happens here, including the autosave stop or restart.
	 */
	private final void toggleFormSaving(boolean saving) {
		if (view.isLive()) {
			view.toggleStyleName("fm-saving", saving);
	        view.setControlsEnabled(!saving);
	        if (saving) {
	        	stopAutoSave();
	        }
	        else {
	        	startAutoSave();
	        }
		}
	}
    
	/**
	 * Chains one-shot timers instead of a repeating one. Each tick runs once, and the next tick is
	 * scheduled only after the check or the draft save finishes, so autosave requests never
	 * overlap. isDone cuts the chain.
	 */
	private final class AutoSaver {
		
	    private boolean isDone;
	    
	    /**
	     * The option is in seconds, read once when the instance is built, with 10 as the fallback.
	     * For example, "30" gives 30 * 1000 = 30000 ms.
	     */
	    private final int autoSaveFrequencyMs = NativeTypeConversion.string2int(
	    		Options.get("AutoSave").getString("frequency", "10"), 
				10
		) * 1000;

	    public AutoSaver() {
	    }
	    
	    public final void start() {
	    	GwtUtil.consoleInfo("Starting autosave cycle for "+getForm().toDebugString());
	        // Resets the stop flag and schedules the first tick one full interval from now.
	        this.isDone = false;
	        scheduleNextAutoSave();
	    }
	    
	    public final void stop() {
	    	GwtUtil.consoleInfo("Stopping autosave cycle for "+getForm().toDebugString());
	        // Sets only the flag. A tick already scheduled still runs but skips the save, and a
	        // save still in flight will not reschedule.
	        this.isDone = true;
	    }
	    
	    private final void maybeScheduleNextAutoSave() {
	        if (!isDone) {
	            scheduleNextAutoSave(); 
	        }
	    }
	    
	    private final void scheduleNextAutoSave() {
	        Scheduler.get().scheduleFixedDelay(
	            getAutoSaveRepeatingCommand(), 
	            autoSaveFrequencyMs
	        );
	    }
	    
	    private final Scheduler.RepeatingCommand getAutoSaveRepeatingCommand() {
	        return new Scheduler.RepeatingCommand() {
	            @Override
	            public final boolean execute() {
	                if (!isDone) {
	                    doAutoSave();
	                }
	                // Returning false ends the fixed-delay repetition after this one run.
	                return false;
	            }
	        };
	    }
	    
	    private final void doAutoSave() {
	        // Compared with savedValues, not startValues. After typing "a" and a successful
	        // autosave, the next tick finds the values equal and sends nothing.
	        if (hasDirtyValues(getCurrentValues())) {
	        	// Scheduling resumes in the save callback, not here, which keeps at most one
	        	// autosave request in flight.
	        	fm.saveDraft(false, true, getAutoSaveCallback());
	        }
	        else {
	        	if (!isDone) {
		            scheduleNextAutoSave();
		        }
	        }
	    }
	    
	    private final AsyncCallback<SaveDraftResult> getAutoSaveCallback() {
	        return new AsyncCallback<SaveDraftResult>() {
	            public final void onFailure(Throwable caught) {
	                // savedValues is left as it was, so the next tick sees the same changes and
	                // retries the save.
	                maybeScheduleNextAutoSave();
	            }
	            public final void onSuccess(SaveDraftResult result) {
	            	// Later ticks compare against these values from the result rather than against
	            	// a fresh submit, so any difference between the two makes the next tick save
	            	// again.
	            	savedValues = result.getSavedValues();
	            	FormController.this.fireDraftEvent(
	                	Proteus.StandardEventType.DRAFT_UPDATE, result.saved
	                );
	                maybeScheduleNextAutoSave();
	            }
	        };
	    }
	}
}
