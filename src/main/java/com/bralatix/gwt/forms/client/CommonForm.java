/*
 * Holds one form's settings parsed from its attributes, its tab ordering, its personal-draft state
 * and the edit data exposed through an Editor, and forwards save, template, draft and cancel
 * requests to the forms service. It also republishes field value changes on the global event bus.
 * When a changed field has dependents, it first fetches their new values from the server and
 * updates them. Call order matters: fields are registered with addField before
 * setupValueChangeListeners, and the stage must reach READY through finishBuilding then
 * finishRendering before any change is handled.
 */
package com.bralatix.gwt.forms.client;

import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.bralatix.gwt.file.client.FileDrop;
import com.bralatix.gwt.forms.client.event.FieldChangeEventData;
import com.bralatix.gwt.forms.client.event.FormResultEvent;
import com.bralatix.gwt.forms.client.event.PublishedFieldValueChangeEvent;
import com.bralatix.gwt.forms.client.fields.AttachmentsField;
import com.bralatix.gwt.forms.client.fields.AutoSaveStatus;
import com.bralatix.gwt.forms.client.fields.ChildrenField;
import com.bralatix.gwt.forms.client.fields.Field;
import com.bralatix.gwt.forms.client.fields.FormControls;
import com.bralatix.gwt.forms.client.fields.NamesField;
import com.bralatix.gwt.forms.client.fields.ProjectField;
import com.bralatix.gwt.forms.client.fields.RelationshipsField;
import com.bralatix.gwt.forms.client.fields.SectionsField;
import com.bralatix.gwt.forms.client.rpc.CancelFormDataResult;
import com.bralatix.gwt.forms.client.rpc.ClientSaveDraftResult;
import com.bralatix.gwt.forms.client.rpc.FormsServiceAsync;
import com.bralatix.gwt.forms.client.rpc.FormsServiceFactory;
import com.bralatix.gwt.forms.client.rpc.SaveDraftResult;
import com.bralatix.gwt.forms.client.rpc.SetFormDataResult;
import com.bralatix.gwt.forms.client.rpc.UpdatedFormData;
import com.bralatix.gwt.traction.client.Editor;
import com.bralatix.gwt.traction.client.Global;
import com.bralatix.gwt.traction.client.PersonalDraft;
import com.bralatix.gwt.traction.client.Project;
import com.bralatix.gwt.traction.client.TractionId;
import com.bralatix.gwt.traction.client.User;
import com.bralatix.gwt.traction.client.i18n;
import com.bralatix.gwt.traction.client.js.AttachmentsEditData;
import com.bralatix.gwt.traction.client.js.ChildrenEditData;
import com.bralatix.gwt.traction.client.js.NamesEditData;
import com.bralatix.gwt.traction.client.js.RelationshipsEditData;
import com.bralatix.gwt.traction.client.js.SectionsEditData;
import com.bralatix.gwt.traction.client.props.GetProperty;
import com.bralatix.gwt.traction.client.props.ParseProperty;
import com.bralatix.gwt.traction.client.rpc.AsyncSuccessCallback;
import com.bralatix.gwt.traction.client.util.GwtUtil;
import com.bralatix.gwt.view.client.ViewEngine;

import java.util.ArrayList;
import java.util.HashMap;

public final class CommonForm
{
	private static final int TAB_INDEX_BASE = 1000;
	/**
	 * Step between automatically assigned tab indexes, so successive getNextTabIndex calls
	 * starting from 1000 return 1000, 1010, 1020.
	 */
	private static final int TAB_INDEX_INCR = 10;

	/**
	 * Key in the raw properties map; its value adds the CSS class "fm-form-<value>" to the form in
	 * the constructor.
	 */
	public static final String PROP_NAME_FORM = "form";
	public static final String PROP_NAME_ON_SAVE_MODE = "onsave";

	/**
	 * Lifecycle: BUILDING at construction, RENDERING after finishBuilding, READY after
	 * finishRendering. UPDATING and RESETTING temporarily leave READY, and only READY lets the
	 * value-change handler act, so field events fired in any other stage are not republished.
	 */
	private enum Stage
	{
		BUILDING, RENDERING, READY, UPDATING, RESETTING;

		public final boolean isReady()
		{
			if (this == READY) {
				return true;
			}
			return false;
		}
	}

	/**
	 * Wraps the caller's callback, which may be null, so that each successful save also fires a
	 * FormResultEvent flagged as a template save or not; failures reach only the caller and fire
	 * no event.
	 */
	private static final class SetFormDataCallback implements AsyncCallback<SetFormDataResult>
	{
		private final AsyncCallback<SetFormDataResult> callback;
		private final boolean isTemplate;

		private SetFormDataCallback(AsyncCallback<SetFormDataResult> callback, boolean isTemplate)
		{
			this.callback = callback;
			this.isTemplate = isTemplate;
		}

		@Override
		public void onSuccess(SetFormDataResult result)
		{
			if (callback != null) {
				callback.onSuccess(result);
			}

			// Fired after the caller's callback has run, so the caller has handled the result
			// before event listeners see it.
			Global.events.fireEvent(new FormResultEvent(result, isTemplate));
		}

		@Override
		public void onFailure(Throwable caught)
		{
			if (callback != null) {
				callback.onFailure(caught);
			}
		}
	}

	/**
	 * Looked up through the factory on every call; the class keeps no service reference of its
	 * own.
	 */
	private static final FormsServiceAsync forms()
	{
		return FormsServiceFactory.getFormsService();
	}

	/**
	 * Drafts need a current user that is a named account; with no user or any other user this
	 * returns false, and the constructor then turns savedraft and autosave off whatever the
	 * attributes say.
	 */
	private final static boolean isSaveDraftAllowed()
	{
		final User user = ViewEngine.getUser();

		if (user == null) {
			return false;
		}

		if (user.isNamedAccount()) {
			return true;
		}

		return false;
	}

	/**
	 * Not static because both outcomes update the enclosing form's draft and autoSaveStatus; it
	 * keeps the submitted values so the success result can be rebuilt with them.
	 */
	private final class SaveDraftDataCallback implements AsyncCallback<SaveDraftResult>
	{
		private final com.bralatix.gwt.forms.client.Form fm;
		private final boolean isAutoSave;
		private final AsyncCallback<SaveDraftResult> callback;
		private final HashMap<String, String> values;

		private SaveDraftDataCallback(com.bralatix.gwt.forms.client.Form fm, boolean isAutoSave, AsyncCallback<SaveDraftResult> callback, HashMap<String, String> values)
		{
			this.fm = fm;
			this.isAutoSave = isAutoSave;
			this.callback = callback;
			this.values = values;
		}

		@Override
		public final void onSuccess(SaveDraftResult result)
		{
			// Replaces the server result with a ClientSaveDraftResult built from it and the
			// submitted values; everything below, including the caller's callback, receives this
			// wrapped object.
			result = new ClientSaveDraftResult(result, values);

			// Stores the returned draft as the current one and clears loadedFromDraft, so later
			// saves and cancels pass this draft to the server.
			setSavedDraft(result.saved);

			GwtUtil.consoleInfo("Successfully saved personal draft " + result.saved.id + " (" + result.saved.displayTitle + ") for " + fm.toDebugString());

			if (autoSaveStatus != null) {
				autoSaveStatus.setSavedFeedback(isAutoSave, result.saved);
			}

			if (callback != null) {
				callback.onSuccess(result);
			}
		}

		@Override
		public void onFailure(Throwable caught)
		{
			GwtUtil.logError(caught, "Failed to save personal draft for " + fm.toDebugString());

			if (autoSaveStatus != null) {
				autoSaveStatus.setError(isAutoSave, caught);
			}

			if (callback != null) {
				callback.onFailure(caught);
			}
		}
	}

	/**
	 * Next automatic tab index: advanced by 10 on each getNextTabIndex call and moved past any
	 * explicit tabindex by setCurrentTabIndex.
	 */
	private int nextTabIndex = 1000;
	/**
	 * Offset added to every tab index assigned in applyTabIndex; set by setBaseTabIndex and read
	 * back by getBoostTabIndex.
	 */
	private int baseTabIndex = 0;
	private Field<?> focusField = null;
	private final String title;
	/** Don't make final; we use per-form classes for styling */
	private String className;
	private final String width;
	private final String saveButtonText;
	private final String cancelButtonText;
	private final String previewButtonText;
	private ProjectField projectField;
	private AttachmentsEditData attachmentsEditData;
	private RelationshipsEditData relationshipsEditData;
	private ChildrenEditData childrenEditData;
	private SectionsEditData sectionsEditData;
	private NamesField namesField;
	private String editorFormId;
	private FileDrop filedrop;
	/**
	 * Current personal draft, null until one is set or saved; it is passed to every server call
	 * that accepts a draft.
	 */
	private PersonalDraft draft;
	private boolean loadedFromDraft;
	private AutoSaveStatus autoSaveStatus;
	private final TractionId editTargetId;
	private TractionId singleReclassificationTargetId;
	private FormControls.Handler formControlsHandler;

	private final boolean isDeleteSupported;
	private final boolean isSaveDraftSupported;
	private final boolean isAutoSaveSupported;
	private final boolean isTemplatesSupported;
	private final boolean isConfirmCancelSupported;
	/**
	 * Registered fields keyed by name; a second field with the same name replaces the first, so
	 * only the last one gets listeners and dependent updates.
	 */
	private final HashMap<String,Field<?>> fields = new HashMap<String,Field<?>>();
	private Stage stage;
	/**
	 * Maps a field name to the names of fields whose values the server recomputes when it changes;
	 * replaced as a whole by setupValueChangeListeners.
	 */
	private HashMap<String, ArrayList<String>> valueDependencies = new HashMap<String,ArrayList<String>>();

	/**
	 * Reads the form attributes from props; the raw properties map is used only for the "form"
	 * key. Draft saving needs isSaveDraftAllowed and savedraft (default true), autosave also needs
	 * draft saving, and delete needs erase permission on the target plus delete (default true).
	 */
	public CommonForm(HashMap<String, String> properties, GetProperty props, TractionId editTargetId, boolean hasErasePermissionForTarget, TractionId singleReclassificationTargetId)
	{
		this.title = ParseProperty.asString(props, "title", "Set title= attribute of &lt;form&gt;");
		this.className = ParseProperty.asString(props, "class", null);
		this.width = ParseProperty.asString(props, "width", null);

		final boolean isSaveDraftAllowed = isSaveDraftAllowed();

		this.isSaveDraftSupported = (isSaveDraftAllowed && ParseProperty.asBoolean(props, "savedraft", true));
		this.isAutoSaveSupported = (isSaveDraftSupported && ParseProperty.asBoolean(props, "autosave", true));
		this.isTemplatesSupported = ParseProperty.asBoolean(props, "templates", false);

		this.isConfirmCancelSupported = ParseProperty.asBoolean(props, "confirmcancel", true);

		this.saveButtonText = ParseProperty.asString(props, "save", i18n.core.Save());
		this.cancelButtonText = ParseProperty.asString(props, "cancel", i18n.core.Cancel());
		this.previewButtonText = ParseProperty.asString(props, "preview", i18n.core.Preview());

		this.editTargetId = editTargetId;
		this.singleReclassificationTargetId = singleReclassificationTargetId;
		this.isDeleteSupported = (hasErasePermissionForTarget && ParseProperty.asBoolean(props, "delete", true));

		// Example: class="wide" with form "task" gives "wide fm-form-task"; with no class
		// attribute it gives "fm-form-task".
		final String form = properties.get(PROP_NAME_FORM);
		if (form != null) {
			if (className != null) {
				className = (className + " fm-form-" + form);
			}
			else {
				className = "fm-form-" + form;
			}
		}

		this.stage = Stage.BUILDING;
	}

	public String getTitle()
	{
		return title;
	}

	public String getClassName()
	{
		return className;
	}

	public final String getEditModeClassName()
	{
		if (isEdit()) {
			return "fm-edit";
		}
		else {
			return "fm-new";
		}
	}

	public String getWidth()
	{
		return width;
	}

	/**
	 * Delete is offered only when editing an existing target, delete is enabled, and there is
	 * either no draft or a draft that is not persisted.
	 */
	public boolean isDeleteSupported()
	{
		return (isDeleteSupported && (editTargetId != null) && ((draft == null) || (!draft.persisted)));
	}

	public boolean isSaveDraftSupported()
	{
		return isSaveDraftSupported;
	}

	public boolean isAutoSaveSupported()
	{
		return isAutoSaveSupported;
	}

	public boolean isTemplatesSupported()
	{
		return isTemplatesSupported;
	}

	public boolean isConfirmCancelSupported()
	{
		return isConfirmCancelSupported;
	}

	public String getSaveButtonText()
	{
		return saveButtonText;
	}

	public String getCancelButtonText()
	{
		return cancelButtonText;
	}

	public String getPreviewButtonText()
	{
		return previewButtonText;
	}

	/**
	 * Creates a single FileDrop on first request and returns the same one afterwards.
	 */
	public FileDrop getFileDrop()
	{
		if (filedrop == null) {
			filedrop = new FileDrop();
		}

		return filedrop;
	}

	/**
	 * Returns the current value, then advances it: from 1000 this returns 1000 and leaves 1010 for
	 * the next call.
	 */
	public final int getNextTabIndex()
	{
		final int ret = nextTabIndex;
		nextTabIndex += TAB_INDEX_INCR;
		return ret;
	}

	/**
	 * Makes automatic numbering continue after an explicit index: after tabindex 5 the next
	 * automatic index is 15.
	 */
	public final void setCurrentTabIndex(int tabIndex)
	{
		nextTabIndex = tabIndex + TAB_INDEX_INCR;
	}

	public final void setBaseTabIndex(int boostTabIndex)
	{
		this.baseTabIndex = boostTabIndex;
	}

	public final int getBoostTabIndex()
	{
		return baseTabIndex;
	}

	/**
	 * An explicit tabindex attribute (-1 means absent) is used as given plus the base, and later
	 * automatic indexes follow it. Example: base 100 and tabindex 5 give this field 105; the next
	 * field without tabindex gets 15 + 100 = 115.
	 */
	public final void applyTabIndex(GetProperty attributes, Field<?> field)
	{
		final int tabIndex = ParseProperty.asInteger(attributes, "tabindex", -1);
		if (tabIndex != -1) {
			field.setTabIndex(tabIndex + baseTabIndex);
			setCurrentTabIndex(tabIndex);
		}
		else {
			field.setTabIndex(getNextTabIndex() + baseTabIndex);
		}
	}

	/**
	 * Only fields registered before setupValueChangeListeners get the change handler.
	 */
	public final void addField(Field<?> field)
	{
		fields.put(field.getName(), field);
	}

	public void setFocusField(Field<?> focusField)
	{
		this.focusField = focusField;
	}

	public void focus()
	{
		focus(false);
	}

	/**
	 * Does nothing when no focus field has been set.
	 */
	public void focus(boolean preventScroll)
	{
		if (focusField != null) {
			focusField.focus(preventScroll);
		}
	}

	public PersonalDraft getDraft()
	{
		return draft;
	}

	public boolean originatedFromLoadedDraft()
	{
		return loadedFromDraft;
	}

	/**
	 * loadedFromDraft becomes true only for a non-null draft marked persisted; null or an
	 * unpersisted draft clears it.
	 */
	public void setWorkingDraft(PersonalDraft draft)
	{
		this.draft = draft;

		if ((draft != null) && (draft.persisted)) {
			loadedFromDraft = true;
		}
		else {
			loadedFromDraft = false;
		}
	}

	/**
	 * Always clears loadedFromDraft, so a draft this form has saved itself does not count as one
	 * it was opened from.
	 */
	public void setSavedDraft(PersonalDraft draft)
	{
		this.draft = draft;
		this.loadedFromDraft = false;
	}

	public void resetDraft(PersonalDraft resetDraft)
	{
		loadedFromDraft = false;
		this.draft = resetDraft;
	}

	public AutoSaveStatus getAutoSaveStatus()
	{
		return autoSaveStatus;
	}

	public void setAutoSaveStatus(AutoSaveStatus autoSaveStatus)
	{
		this.autoSaveStatus = autoSaveStatus;
	}

	public void setFormControlsHandler(FormControls.Handler formControlsHandler)
	{
		this.formControlsHandler = formControlsHandler;
	}

	public void setProjectField(ProjectField projectField)
	{
		this.projectField = projectField;
	}

	/**
	 * The edit-data object is captured when this is called, not read from the field on each Editor
	 * request.
	 */
	public void setAttachmentsField(AttachmentsField<?> attachmentsField)
	{
		this.attachmentsEditData = attachmentsField.getAttachments();
	}

	public void setRelationshipsField(RelationshipsField relationshipsField)
	{
		this.relationshipsEditData = relationshipsField.getWidget().getValue();
	}

	public void setChildrenField(ChildrenField childrenField)
	{
		this.childrenEditData = childrenField.getWidget().getValue();
	}

	public void setSectionsField(SectionsField sectionsField)
	{
		this.sectionsEditData = sectionsField.getWidget().getValue();
	}

	public void setNamesField(NamesField namesField)
	{
		this.namesField = namesField;
	}

	/**
	 * Each call returns a new Editor that reads this form's fields at request time, so later
	 * setters are visible through editors created earlier. getId creates a unique DOM id on first
	 * use and shares it across all editors of this form.
	 */
	public Editor getEditor()
	{
		return new Editor() {
			@Override
			public String getId()
			{
				if (editorFormId == null) {
					editorFormId = DOM.createUniqueId();
				}

				return editorFormId;
			}

			@Override
			public Project getProject()
			{
				return (projectField == null ? null : projectField.getProject());
			}

			@Override
			public TractionId getEditTargetId()
			{
				return editTargetId;
			}

			@Override
			public TractionId getSingleReclassificationTargetId()
			{
				return singleReclassificationTargetId;
			}

			@Override
			public AttachmentsEditData getAttachmentsEditData()
			{
				return attachmentsEditData;
			}

			@Override
			public RelationshipsEditData getRelationshipsEditData()
			{
				return relationshipsEditData;
			}

			@Override
			public ChildrenEditData getChildrenEditData()
			{
				return childrenEditData;
			}

			@Override
			public SectionsEditData getSectionsEditData()
			{
				return sectionsEditData;
			}

			@Override
			public void updateNamesData(NamesEditData newData, boolean fromDialog)
			{
				if (namesField != null) {
					namesField.updateNamesEditData(newData, fromDialog);
				}
			}

			@Override
			public FormControls.Handler getFormControlsHandler()
			{
				return formControlsHandler;
			}
		};
	}

	public final TractionId getEditTargetId()
	{
		return editTargetId;
	}

	public final boolean isEdit()
	{
		if (editTargetId == null) {
			return false;
		}
		else {
			return true;
		}
	}

	/**
	 * Collects the current values into a fresh map with fm.submit and sends them with the form
	 * properties, the current draft and the resetting flag; the result goes through
	 * SetFormDataCallback.
	 */
	public void save(com.bralatix.gwt.forms.client.Form fm, boolean resetting, AsyncCallback<SetFormDataResult> callback)
	{
		final HashMap<String, String> values = new HashMap<String, String>();
		fm.submit(values);

		forms().setFormData(fm.getProperties(), values, draft, resetting, new SetFormDataCallback(callback, false));
	}

	public void saveTemplate(com.bralatix.gwt.forms.client.Form fm, boolean resetting, AsyncCallback<SetFormDataResult> callback)
	{
		final HashMap<String, String> values = new HashMap<String, String>();
		fm.submit(values);

		// Copies the properties so that adding createTemplate leaves the form's own map unchanged.
		HashMap<String, String> properties = new HashMap<String, String>(fm.getProperties());
		properties.put("createTemplate", "true");

		forms().setFormData(properties, values, draft, resetting, new SetFormDataCallback(callback, true));
	}


	/**
	 * Marks the status as saving before the request. With no draft yet it sends a new
	 * PersonalDraft, and SaveDraftDataCallback then stores the returned draft and updates the
	 * status.
	 */
	public void saveDraft(com.bralatix.gwt.forms.client.Form fm, boolean resetting, boolean isAutoSave, AsyncCallback<SaveDraftResult> callback)
	{
		final HashMap<String, String> values = new HashMap<String, String>();
		fm.submit(values);

		if (autoSaveStatus != null) {
			autoSaveStatus.setSaving(isAutoSave);
		}

		final PersonalDraft useDraft;
		if (draft == null) {
			useDraft = new PersonalDraft();
		}
		else {
			useDraft = draft;
		}

		forms().saveDraftData(fm.getDraftProperties(), values, useDraft, resetting, new SaveDraftDataCallback(fm, isAutoSave, callback, values));
	}

	/**
	 * There are three paths, with discardDraft taking precedence. discardDraft sends the current
	 * values and draft to cancelFormData. Resetting alone calls resetFormData with only the
	 * properties and leaves the draft alone. Otherwise no server call is made: a non-null callback
	 * gets an empty CancelFormDataResult, and a null callback means nothing happens.
	 */
	public void cancel(Form fm, boolean discardDraft, boolean resetting, AsyncCallback<CancelFormDataResult> callback)
	{
		// The local copy shadows the field with the same value; it is used only for logging and
		// the cancel request.
		final PersonalDraft draft = getDraft();
		if (discardDraft) {
			if (draft == null) {
				GwtUtil.consoleDebug("Discarding form data (no draft)");
			}
			else {
				GwtUtil.consoleDebug("Discarding form data, and draft " + draft.id);
			}

			final HashMap<String, String> values = new HashMap<String, String>();
			fm.submit(values);

			forms().cancelFormData(fm.getProperties(), values, draft, resetting, callback);
		}
		else if (resetting) {
			if (draft == null) {
				GwtUtil.consoleDebug("Resetting form data (no draft)");
			}
			else {
				GwtUtil.consoleDebug("Restting form data; preserving draft " + draft.id);
			}

			forms().resetFormData(fm.getProperties(), callback);
		}
		else {
			if (callback != null) {
				if (draft == null) {
					GwtUtil.consoleDebug("Closing form (no draft)");
				}
				else {
					GwtUtil.consoleDebug("Closing form; preserving draft " + draft.id);
				}

				callback.onSuccess(new CancelFormDataResult());
			}
		}
	}

	/**
	 * Replaces the dependency map and attaches one shared handler to every field registered so
	 * far. Fields added later get no handler, and a second call attaches another handler to each
	 * field.
	 */
	public final void setupValueChangeListeners(Form form, HashMap<String,ArrayList<String>> valueDependencies)
	{
		this.valueDependencies = valueDependencies;

		final ValueChangeHandler<FieldChangeEventData> handler = createValueChangeHandler(form);

		for (final Field<?> field : fields.values()) {
			field.addValueChangeHandler(handler);
		}
	}

	public void finishBuilding()
	{
		this.stage = Stage.RENDERING;
	}

	public void finishRendering()
	{
		this.stage = Stage.READY;
	}

	public void startResetting()
	{
		this.stage = Stage.RESETTING;
	}

	public void finishResetting()
	{
		this.stage = Stage.READY;
	}

	public void startUpdating()
	{
		this.stage = Stage.UPDATING;
	}

	public void finishUpdating()
	{
		this.stage = Stage.READY;
	}

	public String getStage()
	{
		return stage.name();
	}

	/**
	 * The handler ignores every event unless the stage is READY.
	 */
	private final ValueChangeHandler<FieldChangeEventData> createValueChangeHandler(final com.bralatix.gwt.forms.client.Form form)
	{
		return new ValueChangeHandler<FieldChangeEventData>() {
			public final void onValueChange(ValueChangeEvent<FieldChangeEventData> event)
			{
				if (! stage.isReady()) {
					return;
				}

				onFieldValueChange(form, event);
			}

			@Override
			public final String toString()
			{
				return "ValueChangeHandler for fields in " + String.valueOf(form);
			}
		};
	}

	private final AsyncCallback<UpdatedFormData> createDependentValueChangeCallback(final com.bralatix.gwt.forms.client.Form form, final Field<?> field, final ArrayList<String> dependentFieldNames)
	{
		return new AsyncSuccessCallback<UpdatedFormData>() {
			@Override
			public final void onSuccess(UpdatedFormData updatedValues)
			{
				onDependentValueChangeResponseHandler(form, field, dependentFieldNames, updatedValues);
			}
		};
	}

	/**
	 * A field with no dependency entry is published at once on its own; otherwise publication
	 * waits for the server response.
	 */
	private final void onFieldValueChange(final com.bralatix.gwt.forms.client.Form form, ValueChangeEvent<FieldChangeEventData> event)
	{
		final Field<?> changedField = event.getValue().getField();
		final ArrayList<String> dependentFieldNames = getDependentFieldNames(changedField);

		if (dependentFieldNames == null) {
			publishValueChangeEvent(form, changedField);
		}
		else {
			// One or more dependent fields' values may change based on the new
			// value for the changed field.  Fetch updated values; when they come
			// back, refresh the fields with updated data and re-publish the change event
			updateDependentData(form, changedField, dependentFieldNames);
		}
	}

	/**
	 * Sends all current values, the draft and the changed field's name, so the server can compute
	 * the dependents from the whole form state.
	 */
	private final void updateDependentData(final com.bralatix.gwt.forms.client.Form form, final Field<?> changedField, final ArrayList<String> dependentFieldNames)
	{
		final HashMap<String, String> currentValues = new HashMap<String,String>();
		form.submit(currentValues);

		forms().getUpdatedDependentData(form.getProperties(), currentValues, getDraft(), changedField.getName(),
				createDependentValueChangeCallback(form, changedField, dependentFieldNames));
	}

	/**
	 * Switching to UPDATING makes the handler ignore change events raised by the dependent
	 * updates, so they start no further server round trips. The finally block returns to READY
	 * even if an update throws. Names with no registered field are skipped, and the published list
	 * has the changed field first, then the updated dependents in the listed order.
	 */
	private final void onDependentValueChangeResponseHandler(final com.bralatix.gwt.forms.client.Form form, final Field<?> changedField, final ArrayList<String> dependentFieldNames, UpdatedFormData updatedValues)
	{
		startUpdating();
		final ArrayList<Field<?>> changedFields = new ArrayList<Field<?>>();
		changedFields.add(changedField);

		try {
			for (final String dependentFieldName : dependentFieldNames) {
				final Field<?> dependentField = fields.get(dependentFieldName);

				if (dependentField != null) {
					dependentField.update(updatedValues);
					changedFields.add(dependentField);
				}
			}
		}
		finally {
			finishUpdating();
		}

		publishValueChangeEvent(form, changedFields);
	}

	private final void publishValueChangeEvent(final com.bralatix.gwt.forms.client.Form form, final Field<?> changedField)
	{
		final ArrayList<Field<?>> list = new ArrayList<Field<?>>();
		list.add(changedField);
		publishValueChangeEvent(form, list);
	}

	/**
	 * Every publication is a single PublishedFieldValueChangeEvent on the global bus carrying all
	 * fields that changed together.
	 */
	private final void publishValueChangeEvent(final com.bralatix.gwt.forms.client.Form form, final ArrayList<Field<?>> changedFields)
	{
		Global.events.fireEvent(PublishedFieldValueChangeEvent.createInstance(form, changedFields));
	}

	/**
	 * Returns null when the field has no entry; an empty list still takes the server path in
	 * onFieldValueChange.
	 */
	private final ArrayList<String> getDependentFieldNames(Field<?> field)
	{
		return valueDependencies.get(field.getName());
	}
}
