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
import com.bralatix.gwt.forms.client.rpc.FormResult;
import com.bralatix.gwt.forms.client.rpc.FormsServiceAsync;
import com.bralatix.gwt.forms.client.rpc.FormsServiceFactory;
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

/** Form utilities shared by different layouts */
public class CommonForm {

  /**
   * Fields without an explicit tabindex are numbered from 1000 upward, so they follow any small
   * hand-written tabindex values in the layout.
   */
  private static final int TAB_INDEX_BASE = 1000;
  /**
   * Each auto-assigned field takes a step of 10, leaving room for up to nine hand-numbered fields
   * between two neighbours.
   */
  private static final int TAB_INDEX_INCR = 10;

  /** Property name containing the form name */
  public static final String PROP_NAME_FORM = "form";
  /** Property name containing 'onsave' handler information */
  public static final String PROP_NAME_ON_SAVE_MODE = "onsave";

  /** The current processing stage */
  private enum Stage {
    /** In the process of building the form. */
    BUILDING,
    /** In the process of rendering the initial form.  Dependent field updates will NOT be
     * acknowledged. */
    RENDERING,
    /** The form is all set and dependent field updates will be acknowledged. */
    READY,
    /** In the process of updating data.  Dependent field updates will NOT be
     * acknowledged. */
    UPDATING,
    /** In the process of resetting data.  Dependent field updates will NOT be acknowledged. */
    RESETTING;
    /** Convenience: is it okay to acknowledge dependent field updates? */
    public final boolean isReady() {
      return this == READY;
    }
  }

  /** Returns the server form engine */
  private static final FormsServiceAsync forms() {
    return FormsServiceFactory.getFormsService();
  }

  /**
   * Is save draft allowed for the current user?  A user is NOT allowed to save draft if they are
   * not logged in.
   */
  private static final boolean isSaveDraftAllowed() {
    final User user = ViewEngine.getUser();
    if (user == null) {
      return false;
    }
    if (user.isNamedAccount()) {
      return true;
    }
    return false;
  }

  /** Field to be focused; may be null */
  private Field<?> focusField = null;

  /** The current processing stage */
  private Stage stage;

  /** The tab index of the next field to render */
  private int nextTabIndex = TAB_INDEX_BASE;

  /** The base tab index to append to the next field to render */
  private int baseTabIndex = 0;

  /** The form's on-screen prefix/pretty title */
  private final String title;

  /** The form's style class name */
  private String className;

  /** The form's width */
  private final String width;

  /** The default save button text */
  private final String saveButtonText;

  /** The default cancel button text */
  private final String cancelButtonText;

  /** The default preview button text */
  private final String previewButtonText;

  /** The project field */
  private ProjectField projectField;

  /** The attachments field */
  private AttachmentsEditData attachmentsEditData;

  /** The relationship field */
  private RelationshipsEditData relationshipsEditData;

  /** The children field */
  private ChildrenEditData childrenEditData;

  /** The sections field */
  private SectionsEditData sectionsEditData;

  /** The names field */
  private NamesField namesField;

  /** The persistent form's ID; set lazily by the editor returned from #getEditor() */
  private String editorFormId;

  /** The form's filedrop; lazily set by #getFileDrop() */
  private FileDrop filedrop;

  /** Non-null if we are editing a personal draft; null if a new entry or an entry edit */
  private PersonalDraft draft;

  /** True if we loaded from, but did not yet save changes to, a draft */
  private boolean fromDraft;

  /** The auto saved status display; may be null */
  private AutoSaveStatus autoSaveStatus;

  /**
   * If non-null, current entry edit dialog is editing the entry with matching fully qualified ID
   * associated with this form.
   */
  private final TractionId editTargetId;

  /** If non-null, then one entry is to be re-classified with the current dialog */
  private TractionId singleReclassificationTargetId;

  /** The form control actions handler; may be null */
  private FormControls.Handler formControlsHandler;

  /* config options */
  private final boolean isDeleteSupported;
  private final boolean isSaveDraftSupported;
  private final boolean isAutoSaveSupported;
  private final boolean isTemplatesSupported;
  private final boolean isConfirmCancelSupported;

  /** All fields in this form, by {name attribute (field name alias) -> Field instance} */
  private final HashMap<String, Field<?>> fields = new HashMap<String, Field<?>>();

  /**
   * Map of dependent field names by field name alias; if a key maps to a non-null list, that
   * field's value change requires a server update of all the specified field names.  See also
   * {@link #updateDependentData(Form, Field, ArrayList)}.
   */
  private HashMap<String, ArrayList<String>> valueDependencies = new HashMap<String, ArrayList<String>>();

  /**
   * Ctor
   *
   * @param properties required properties of the form that can only be set upon creation
   * @param props properties of the form that can be set before creation
   * @param editTargetId if this is an entry edit form; null otherwise
   * @param hasErasePermissionForTarget do we have permission to erase the target entry if an entry
   *        edit form
   * @param singleReclassificationTargetId if this is a re-classification form, the ID of the single
   *          entry to re-classify; null otherwise
   */
  public CommonForm(HashMap<String, String> properties, GetProperty props,
      TractionId editTargetId, boolean hasErasePermissionForTarget,
      TractionId singleReclassificationTargetId) {
    this.title = ParseProperty.asString(props, "title", "Set title= attribute of &lt;form&gt;");
    this.className = ParseProperty.asString(props, "class", null);
    this.width = ParseProperty.asString(props, "width", null);
    boolean isSaveDraftAllowed = isSaveDraftAllowed();
    // Saving drafts needs a named account; the "savedraft" property can only switch it off, never
    // force it on for a user who is not logged in.
    this.isSaveDraftSupported = isSaveDraftAllowed
      && ParseProperty.asBoolean(props, "savedraft", true);
    // Auto save depends on draft saving, so turning off "savedraft" or lacking a named account
    // also turns off auto save, whatever "autosave" says.
    this.isAutoSaveSupported = isSaveDraftSupported
      && ParseProperty.asBoolean(props, "autosave", true);
    this.isTemplatesSupported = ParseProperty.asBoolean(props, "templates", false);
    this.isConfirmCancelSupported = ParseProperty.asBoolean(props, "confirmcancel", true);
    this.saveButtonText = ParseProperty.asString(props, "save", i18n.core.Save());
    this.cancelButtonText = ParseProperty.asString(props, "cancel", i18n.core.Cancel());
    this.previewButtonText = ParseProperty.asString(props, "preview", i18n.core.Preview());
    this.editTargetId = editTargetId;
    this.singleReclassificationTargetId = singleReclassificationTargetId;
    // Delete needs both the erase permission and the "delete" property; isDeleteSupported() also
    // checks the edit target and the draft on each call.
    this.isDeleteSupported = hasErasePermissionForTarget && ParseProperty.asBoolean(props, "delete", true);
    // A "form" property adds a per-form style class; for example, form "bug" with class "wide"
    // gives "wide fm-form-bug".
    String form = properties.get(PROP_NAME_FORM);
    if (form != null) {
      if (className != null) {
        className += " fm-form-" + form;
      } else {
        className = "fm-form-" + form;
      }
    }
    // Value change events are ignored until finishRendering() moves the stage to READY.
    this.stage = Stage.BUILDING;
  }

  /** Returns the title */
  public String getTitle() { return title; }

  /** Returns the form's CSS style class name */
  public String getClassName() {
    return className;
  }

  /** Returns the edit mode style class name */
  public String getEditModeClassName() {
    return getEditTargetId() == null ? "fm-new": "fm-edit";
  }

  /** Returns the form's width; may be null */
  public String getWidth() { return width; }

  /**
   * Is dialog deletion supported?  Depends on {@link #getEditTargetId()} and the current draft,
   * do NOT cache!
   */
  public boolean isDeleteSupported() {
    // Deleting is offered only for an existing entry and never while a personal draft is being
    // edited; both can change after construction, so this is worked out on every call.
    return isDeleteSupported && editTargetId != null && draft == null;
  }

  /** Is save draft supported? This cannot change value after building the form */
  public boolean isSaveDraftSupported() { return isSaveDraftSupported; }

  /** Is auto save supported? This cannot change value after building the form */
  public boolean isAutoSaveSupported() { return isAutoSaveSupported; }

  /** Is templates supported? This cannot change value after building the form */
  public boolean isTemplatesSupported() { return isTemplatesSupported; }

  /** Is a confirmation required for cancelled dialogs? This cannot change value after building the form */
  public boolean isConfirmCancelSupported() { return isConfirmCancelSupported; }

  /** Returns the default save form button text */
  public String getSaveButtonText() { return saveButtonText; }

  /** Returns the default cancel form button text */
  public String getCancelButtonText() { return cancelButtonText; }

  /** Returns the artifact preview form button text */
  public String getPreviewButtonText() { return previewButtonText; }

  /** Returns the form's filedrop; lazily created */
  public FileDrop getFileDrop() {
    if (filedrop == null) {
      filedrop = new FileDrop();
    }
    return filedrop;
  }

  /** Returns the next tab index to use; call only once per field */
  public final int getNextTabIndex() {
    // Each call uses up one slot; a second call for the same field would skip a tab position.
    int ret = nextTabIndex;
    nextTabIndex += TAB_INDEX_INCR;
    return ret;
  }

  /** Manually sets the tab index of the last field to render */
  public final void setCurrentTabIndex(int tabIndex) {
    // After a field with an explicit tabindex, auto numbering carries on just past it; for
    // example, tabindex 3 makes the next automatic field 13.
    nextTabIndex = tabIndex + TAB_INDEX_INCR;
  }

  /** Sets the base tab index */
  public final void setBaseTabIndex(int boostTabIndex) {
    this.baseTabIndex = boostTabIndex;
  }

  /** Returns the base tab index */
  public final int getBoostTabIndex() {
    return baseTabIndex;
  }

  /** Applies the next tab index to the field */
  public final void applyTabIndex(GetProperty attributes, Field<?> field) {
    // A tabindex of -1 is treated as absent, so a field cannot ask for -1 explicitly.
    int tabIndex = ParseProperty.asInteger(attributes, "tabindex", -1);
    if (tabIndex != -1) {
      // The base index is added only when the field is rendered; the stored counter does not
      // include it, so changing the base later does not shift the sequence.
      field.setTabIndex(tabIndex + baseTabIndex);
      setCurrentTabIndex(tabIndex);
    } else {
      field.setTabIndex(getNextTabIndex() + baseTabIndex);
    }
  }

  /** Adds another field to the form */
  public final void addField(Field<?> field) {
    // Fields are keyed by name, so a second field with the same name replaces the first in
    // dependency lookups.
    fields.put(field.getName(), field);
  }

  /** Sets the field that is to receive browser focus once the form is rendered; may be null */
  public void setFocusField(Field<?> focusField) {
    this.focusField = focusField;
  }

  /** Focus the appropriate field now that the dialog is all set up */
  public void focus() {
    if (focusField != null) {
      focusField.focus();
    }
  }

  /**
   * If non-null, this form is editing a personal draft; null if a new entry or an entry edit.
   */
  public PersonalDraft getDraft() { return draft; }

  /**
   * Is this entry a unsaved modified personal draft loaded from the server?
   * <p>
   * Does NOT consider cancelled drafts; to ask if there is a current draft, call {@link #getDraft()}
   * and make sure that returns non-null.
   */
  public boolean originatedFromLoadedDraft() {
    return fromDraft;
  }

  /**
   * Set current draft and record that it originated from a server draft.
   * CALL ONLY ONCE IMMEDIATELY AFTER CREATING FORM.
   */
  public void setSourceDraft(PersonalDraft draft) {
    // The draft is set before the flag, so the flag follows whether the given draft is null.
    setDraft(draft);
    if (draft == null) {
      this.fromDraft = false;
    } else {
      this.fromDraft = true;
    }
  }

  /** Clears the draft loaded */
  public void clearDraft() {
    // Clearing the draft also clears fromDraft; setDraft(null) alone would leave the flag as it
    // was.
    this.fromDraft = false;
    this.draft = null;
  }

  /** Sets the personal draft; may be null */
  public void setDraft(PersonalDraft draft) {
    this.draft = draft;
  }

  /** Returns the auto save status */
  public AutoSaveStatus getAutoSaveStatus() { return autoSaveStatus; }

  /** Sets the auto save status; may be null */
  public void setAutoSaveStatus(AutoSaveStatus autoSaveStatus) {
    this.autoSaveStatus = autoSaveStatus;
  }

  /** Sets the control handler; may be null */
  public void setFormControlsHandler(FormControls.Handler formControlsHandler) {
    this.formControlsHandler = formControlsHandler;
  }

  /** Sets the project field; may be null */
  public void setProjectField(ProjectField projectField) {
    this.projectField = projectField;
  }

  /** Sets the attachments field */
  public void setAttachmentsField(AttachmentsField<?> attachmentsField) {
    this.attachmentsEditData = attachmentsField.getAttachments();
  }

  /** Sets the relationship field */
  public void setRelationshipsField(RelationshipsField relationshipsField) {
    this.relationshipsEditData = relationshipsField.getWidget().getValue();
  }

  /** Sets the children field */
  public void setChildrenField(ChildrenField childrenField) {
    this.childrenEditData = childrenField.getWidget().getValue();
  }

  /** Sets the sections field */
  public void setSectionsField(SectionsField sectionsField) {
    this.sectionsEditData = sectionsField.getWidget().getValue();
  }

  /** Sets the names field; may be null */
  public void setNamesField(NamesField namesField) {
    this.namesField = namesField;
  }

  /** Returns the editor for this form */
  public Editor getEditor() {
    return new Editor() {

      @Override
      public String getId() {
        if (editorFormId == null) {
          // The ID is created on first request and kept in the form's field, so every editor
          // returned by getEditor() for this form shares the same ID.
          editorFormId = DOM.createUniqueId();
        }
        return editorFormId;
      }

      @Override
      public Project getProject() {
        // The project is read through the field on every call, so it reflects the current
        // selection rather than a copy.
        return projectField == null ? null: projectField.getProject();
      }

      @Override
      public TractionId getEditTargetId() {
        return editTargetId;
      }

      @Override
      public TractionId getSingleReclassificationTargetId() {
        return singleReclassificationTargetId;
      }

      @Override
      public AttachmentsEditData getAttachmentsEditData() {
        return attachmentsEditData;
      }

      @Override
      public RelationshipsEditData getRelationshipsEditData() {
        return relationshipsEditData;
      }

      @Override
      public ChildrenEditData getChildrenEditData() {
        return childrenEditData;
      }

      @Override
      public SectionsEditData getSectionsEditData() {
        return sectionsEditData;
      }

      @Override
      public void updateNamesData(NamesEditData newData, boolean fromDialog) {
        if (namesField != null) {
          namesField.updateNamesEditData(newData, fromDialog);
        }
      }

      @Override
      public FormControls.Handler getFormControlsHandler() {
        return formControlsHandler;
      }
    };

  }

  /** Returns the target of an entry edit dialog; null if this form is NOT an entry edit */
  public TractionId getEditTargetId() {
    return editTargetId;
  }

  /** Saves the form's data as a new entry, BUT does NOT close the dialog */
  public void save(final Form fm, AsyncCallback<FormResult> callback) {
    HashMap<String, String> values = new HashMap<String, String>();
    fm.submit(values);
    forms().setFormData(fm.getProperties(), values, getDraft(),
      wrapWithFormResultEvent(callback, false));
  }

  /** Saves the form's data as a template artifact */
  public void saveTemplate(final Form fm, AsyncCallback<FormResult> callback) {
    final HashMap<String, String> values = new HashMap<String, String>();
    fm.submit(values);
    // The form's properties are copied first so that the "createTemplate" flag does not stay on
    // the form's own map and affect later saves.
    HashMap<String, String> properties = new HashMap<String, String>(fm.getProperties());
    properties.put("createTemplate", "true");
    forms().setFormData(properties, values, getDraft(),
      wrapWithFormResultEvent(callback, true));
  }

  private AsyncCallback<FormResult> wrapWithFormResultEvent(final AsyncCallback<FormResult> callback,
      final boolean isTemplate) {
    return new AsyncCallback<FormResult>() {

      @Override
      public void onSuccess(FormResult result) {
        if (callback != null) {
          // The caller's callback runs before FormResultEvent is fired, so listeners see any state
          // the caller set up; on failure no event is fired.
          callback.onSuccess(result);
        }
        Global.events.fireEvent(new FormResultEvent(result, isTemplate));
      }

      @Override
      public void onFailure(Throwable caught) {
        if (callback != null) {
          callback.onFailure(caught);
        }
      }

    };
  }

  /** Saves the form's data as a personal draft */
  public void saveDraft(final Form fm, final boolean isAutoSave,
      AsyncCallback<SaveDraftResult> callback) {
    HashMap<String, String> values = new HashMap<String, String>();
    fm.submit(values);
    // The status display is marked as saving before the request goes out so the user sees progress
    // during the round trip.
    if (autoSaveStatus != null) {
      autoSaveStatus.setSaving(isAutoSave);
    }
    PersonalDraft draft = getDraft();
    // With no current draft, a new one is created; the server's reply then becomes the form's
    // draft through setDraft, so later saves update that draft.
    if (draft == null) {
      draft = new PersonalDraft();
    }
    draft.autoSave = isAutoSave;
    forms().saveDraftData(fm.getDraftProperties(), values, draft,
      new AsyncCallback<PersonalDraft>() {

        @Override
        public void onSuccess(PersonalDraft result) {
          setDraft(result);
          fromDraft = false;
          GwtUtil.consoleInfo("Successfully saved personal draft " + result.id + " ("
            + result.displayTitle + ") for " + fm.toDebugString());
          if (autoSaveStatus != null) {
            autoSaveStatus.setSavedFeedback(isAutoSave, result);
          }
          if (callback != null) {
            // The values sent to the server are passed back with the saved draft.
            callback.onSuccess(new SaveDraftResult(result, values));
          }
        }

        @Override
        public void onFailure(Throwable caught) {
          GwtUtil.logError(caught, "Failed to save personal draft for " + fm.toDebugString());
          if (autoSaveStatus != null) {
            autoSaveStatus.setError(isAutoSave, caught);
          }
          if (callback != null) {
            callback.onFailure(caught);
          }
        }
      });
  }

  /** Notify the server that the current personal draft was cancelled */
  public void cancel(Form fm, AsyncCallback<PersonalDraft> callback) {
    HashMap<String, String> values = new HashMap<String, String>();
    fm.submit(values);
    forms().cancelFormData(fm.getProperties(), values, getDraft(), callback);
  }

  /** Sets up listeners for field value change events */
  public final void setupValueChangeListeners(final Form form,
      HashMap<String, ArrayList<String>> valueDependencies) {
    // This replaces the dependency map given at construction; only fields already added through
    // addField get the handler, so call this after all fields are built.
    this.valueDependencies = valueDependencies;
    ValueChangeHandler<FieldChangeEventData> handler = createValueChangeHandler(form);
    for (Field<?> field : fields.values()) {
      field.addValueChangeHandler(handler);
    }
  }

  /** Call after building all but before rendering any fields */
  public void finishBuilding() {
    stage = Stage.RENDERING;
  }

  /** Call after rendering all fields */
  public void finishRendering() {
    stage = Stage.READY;
  }

  /** Call before resetting any fields */
  public void startResetting() {
    stage = Stage.RESETTING;
  }

  /** Call after resetting all fields */
  public void finishResetting() {
    stage = Stage.READY;
  }

  /** Call before updating any fields */
  public void startUpdating() {
    stage = Stage.UPDATING;
  }

  /** Call after updating all fields */
  public void finishUpdating() {
    stage = Stage.READY;
  }

  /** Returns the current stage in string form for use in i.e. unit tests */
  public String getStage() {
    return stage.name();
  }

  /** Creates the value change handler for field events in the given form */
  private final ValueChangeHandler<FieldChangeEventData> createValueChangeHandler(final Form form) {
    return new ValueChangeHandler<FieldChangeEventData>() {
      @Override
      public final void onValueChange(ValueChangeEvent<FieldChangeEventData> event) {
        // Changes made while building, rendering, updating or resetting are dropped; this stops
        // dependent updates from starting more server requests.
        if (!stage.isReady()) {
          return;
        }
        onFieldValueChange(form, event);
      }

      @Override
      public final String toString() {
        return "ValueChangeHandler for fields in " + String.valueOf(form);
      }
    };
  }

  /** Creates a callback to update all dependent field names for the given form, field, and names */
  private final AsyncCallback<UpdatedFormData> createDependentValueChangeCallback(final Form form,
      final Field<?> field, final ArrayList<String> dependentFieldNames) {
    return new AsyncSuccessCallback<UpdatedFormData>() {
      @Override
      public final void onSuccess(UpdatedFormData updatedValues) {
        onDependentValueChangeResponseHandler(form, field, dependentFieldNames, updatedValues);
      }
    };
  }

  /** Handle field value change event */
  private final void onFieldValueChange(Form form, ValueChangeEvent<FieldChangeEventData> event) {
    Field<?> changedField = event.getValue().getField();
    ArrayList<String> dependentFieldNames = getDependentFieldNames(changedField);
    // Fields with no dependents publish right away; fields with dependents publish only after the
    // server reply has been applied.
    if (dependentFieldNames == null) {
      publishValueChangeEvent(form, changedField);
    } else {
      updateDependentData(form, changedField, dependentFieldNames);
    }
  }

  /**
   * Updates the dependent field names of changedField in form, gathering them asynchronously
   * from the server.
   */
  private final void updateDependentData(Form form, Field<?> changedField,
      ArrayList<String> dependentFieldNames) {
    HashMap<String, String> currentValues = new HashMap<String, String>();
    // All current form values are sent so the server can work out dependent values from the whole
    // form, not just the changed field.
    form.submit(currentValues);
    forms().getUpdatedDependentData(form.getProperties(), currentValues, changedField.getName(),
        createDependentValueChangeCallback(form, changedField, dependentFieldNames));
  }

  /**
   * Update all dependent field names of field in form with the given updated data.
   * Called asynchronously with the server's response to
   * {@link #updateDependentData(Form, Field, ArrayList)}.
   * @param form non-null form of field
   * @param changedField the field that changed and caused this update event
   * @param dependentFieldNames non-null list of dependent field names to update
   * @param updatedValues non-null response payload
   */
  private final void onDependentValueChangeResponseHandler(final Form form,
      Field<?> changedField, ArrayList<String> dependentFieldNames,
      UpdatedFormData updatedValues) {
    // The stage is UPDATING while dependents are written, so their own change events do not start
    // more dependency requests.
    startUpdating();
    ArrayList<Field<?>> changedFields = new ArrayList<Field<?>>();
    changedFields.add(changedField);
    try {
      for (String dependentFieldName : dependentFieldNames) {
        Field<?> dependentField = fields.get(dependentFieldName);
        // Dependent names with no matching field are skipped without error.
        if (dependentField != null) {
          dependentField.update(updatedValues);
          changedFields.add(dependentField);
        }
      }
    } finally {
      // The stage goes back to READY even if an update throws, so later user changes are still
      // handled.
      finishUpdating();
    }
    // One event covers the changed field and each dependent field that was updated, and it is
    // published only after every update has been made.
    publishValueChangeEvent(form, changedFields);
  }

  /** Publishes a value change event for the given changed field in the given form */
  private final void
    publishValueChangeEvent(Form form, Field<?> changedField) {
    final ArrayList<Field<?>> list = new ArrayList<Field<?>>();
    list.add(changedField);
    publishValueChangeEvent(form, list);
  }

  /**
   * Publishes a value change event for the given changed fields in the given form.  All fields will
   * be FULLY UPDATED when this function is called, but the fields may have been updated
   * asynchronously.
   */
  private final void
    publishValueChangeEvent(Form form, ArrayList<Field<?>> changedFields) {
    Global.events.fireEvent(PublishedFieldValueChangeEvent.createInstance(form, changedFields));
  }

  /** Returns the combined dependency field names of the name field; returns null if none */
  private final ArrayList<String> getDependentFieldNames(Field<?> field) {
    // A missing key yields null, which means no server round trip is needed for this field.
    return valueDependencies.get(field.getName());
  }

}
