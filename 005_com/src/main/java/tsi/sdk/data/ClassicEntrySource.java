/*
 * Binds an HTML-style form to an entry that is being created, created from a template or edited.
 * It reads the form into that entry and submits it, or fills the form from an existing or new
 * entry for display. Every path first calls getEntry, which picks the edit target, then the
 * template, then a plain new entry in project context. On submit, readForm copies the form into
 * the entry, the entry is submitted, and labels are added or reclassified. The new entry's id,
 * link and start date are then written back into the form properties. The mutable
 * effectiveEntryClass is shared state: form values and templates may replace it unless
 * configuration fixed a custom type at construction.
 */
package tsi.sdk.data;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.CustomLabelAction;
import com.bralatix.sdk.CustomLabelActionExecuteException;
import com.bralatix.sdk.CustomLabelActionSet;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.EntryOutOfRangeException;
import com.bralatix.sdk.Journal;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.UnrecognizedLabelException;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.data.LabelGrouper;
import com.bralatix.sdk.data.LabelNameBucket;
import com.bralatix.sdk.data.ReferenceBucket;
import com.bralatix.sdk.data.ReferenceGrouper;
import com.bralatix.sdk.edit.ClassicMutableAutomaticAttachmentCaptureOptions;
import com.bralatix.sdk.edit.NamingCollisionException;
import com.bralatix.sdk.edit.NewContentEntry;
import com.bralatix.sdk.edit.NewEdit;
import com.bralatix.sdk.edit.NewEntry;
import com.bralatix.sdk.edit.NewSingleReclassify;
import com.bralatix.sdk.edit.NoLabelChangesException;
import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.edit.PersonalDraftType;
import com.bralatix.sdk.edit.RequestedTemplate;
import com.bralatix.sdk.edit.SubmitException;
import com.bralatix.sdk.file.FileData;
import com.bralatix.sdk.form.EditFormParser;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.ComplexPropertyList;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.props.SimplePropertyNameMapper;
import com.bralatix.sdk.util.ActivityUtil;
import com.bralatix.sdk.util.DateFormats;
import com.bralatix.sdk.util.DateUtil;
import com.bralatix.sdk.util.FileUtil;
import com.bralatix.sdk.util.ThreadLocalData;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;
import core.traction.journal.atom.Project_;
import core.traction.journal.draft.EntryPersonalDraftType;
import core.traction.sdk.edit.NewEdit_;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import tsi.sdk.Context_;
import tsi.sdk.data.entry.DefaultParameters;
import tsi.sdk.data.entry.EntryFormUtil;
import tsi.util.EditContentModificationUtil;

@Deprecated
public class ClassicEntrySource extends AbstractDataSource {
  
  /**
   * Form property under which the numeric id of the target entry is read and written; the template
   * id is read under the same key inside the "template" namespace. Null disables both lookups.
   */
  protected final String fqidKey;
  protected final TractionId targetId;
  protected final TractionId templateId;
  
  /**
   * Null when built by the id-based constructor, which has no form definition.
   */
  protected final List<LabelNameBucket> labelBuckets;
  protected final List<ReferenceBucket> referenceBuckets;

  /**
   * Starts from configuration and is replaced by form values or template defaults only while
   * customTypeComesFromConfiguration is false. Draft type, display texts and getCreatesEntryClass
   * all read its current value.
   */
  private EntryClass effectiveEntryClass;
  /**
   * Fixed at construction: true when configuration names a non-default entry class, which then
   * blocks every later override of effectiveEntryClass.
   */
  private final boolean customTypeComesFromConfiguration;
  
  protected final GetProperty config;

  /**
   * Field names reported by getFieldNames when not null; otherwise the superclass names are used.
   */
  private final Set<String> customKeys;

  private static final EntryClass getInitEffectiveEntryClass(GetProperty entrySourceConfig) {
    return DefaultParameters.getEffectiveEntryClass(entrySourceConfig);
  }

  /**
   * Definition-driven form with no fixed ids: target and template ids come only from form
   * properties through fqidKey, and bucket lists come from the definition.
   */
  public ClassicEntrySource(Context context, Configuration sourceFactoryConfig,
                            GetProperty entrySourceConfig, String fqidKey,
                            FormDefinition definition) {
    super(context, sourceFactoryConfig, definition);
    this.config = entrySourceConfig;
    this.fqidKey = fqidKey;
    this.targetId = null;
    this.templateId = null;
    this.labelBuckets = definition.getLabelNameBuckets();
    this.referenceBuckets = definition.getReferenceBuckets();
    this.effectiveEntryClass = getInitEffectiveEntryClass(entrySourceConfig);
    this.customTypeComesFromConfiguration = !effectiveEntryClass.isDefault();
    this.customKeys = null;
  }

  /**
   * Form with explicitly given target and template ids and reference buckets. The superclass gets
   * no definition, so labelBuckets stays null and customKeys supplies the field names.
   */
  public ClassicEntrySource(Context context, Configuration sourceFactoryConfig,
                            GetProperty entrySourceConfig, String fqidKey, TractionId targetId,
                            TractionId templateId,
      List<ReferenceBucket> referenceBuckets,
      Set<String> customKeys) {
    super(context, sourceFactoryConfig, null);
    this.config = entrySourceConfig;
    this.fqidKey = fqidKey;
    this.targetId = targetId;
    this.templateId = templateId;
    this.labelBuckets = null;
    this.referenceBuckets = referenceBuckets;
    this.effectiveEntryClass = getInitEffectiveEntryClass(entrySourceConfig);
    this.customTypeComesFromConfiguration = !effectiveEntryClass.isDefault();
    this.customKeys = customKeys;
  }
  
  @Override
  public Set<String> getFieldNames() {
    if (customKeys != null) {
      return customKeys;
    } else {
      return super.getFieldNames();
    }
  }
  
  @Override
  public void getValues(Map<String, String> defaultValues, GetPutProperty formStore) throws
      TractionRuntimeException {
    classicGetValues(defaultValues, formStore);
  }

  /**
   * Builds the entry in read mode, so a plain new entry comes back null and defaultGetValues falls
   * back to defaults. Entry lookup failures are rethrown unchecked.
   */
  protected final void classicGetValues(Map<String, String> defaultValues,
      GetPutProperty formStore) throws TractionRuntimeException {
    try {
      NewContentEntry entry = getEntry(null, true);
      defaultGetValues(defaultValues, formStore, entry);
      
    } catch (EntryOutOfRangeException | AuthenticationException e) {
      throw new TractionRuntimeException(e);
    }
  }

  @Override
  public void setValues(GetProperty values, GetPutProperty errors) {
    classicSetValues(values, errors);
  }
  
  /**
   * Builds a writable entry from the form values merged with defaults, cookies and preferences,
   * then copies the stored form into it. Nothing is submitted.
   */
  public final NewContentEntry getNewContentEntry(Map<String, String> defaultValues,
      GetPutProperty formStore) throws AuthenticationException, JournalException,
      NamingCollisionException {
    final NewContentEntry entry = getEntry(
        EntryFormUtil.getFormValuesWithDefaults(getFormDefinition().getFormProperties().toReadOnly(),
        defaultValues, getCookieValues(), getPreferenceValues().toReadOnly(), formStore),
        false);
    readForm(formStore, entry);
    return entry;
  }

  /**
   * The draft's properties act as both the entry source values and the form data passed to
   * readForm.
   */
  public final NewContentEntry loadDraft(PersonalDraft sdkDraft)
      throws AuthenticationException, JournalException {
    final NewContentEntry entry = getEntry(sdkDraft, false);
    readForm(sdkDraft, entry);
    return entry;
  }

  /**
   * Cookie and preference values are stored before the entry is built, so they are kept even when
   * creation fails. When creation fails, the error is saved into errors and nothing is submitted.
   */
  protected final void classicSetValues(GetProperty values, GetPutProperty errors) {
    
    setCookieValues(values);
    setPreferenceValues(values);
    
    NewContentEntry entry;
    try {
      entry = getEntry(values, false);
    } catch (AuthenticationException | EntryOutOfRangeException e) {
      Debug.logError(e, this + " failed to create a NewEntry");
      saveError(e, errors);
      return;
    }
    try {
      defaultSetValues(values, errors, entry);
    } catch (Exception e) {
      // The helper decides whether the failure ends processing. If it returns false, execution
      // continues and the activity is completed and the result stored as on success.
      if (EntryFormUtil.defaultSetValuesException(this, entry, e, errors)) 
        return;
    }
    ActivityUtil.completeActivity(context, entry);
    // Writes the submitted entry's id, URL and start date back into the form properties.
    storeEntryDataInProperties(context, entry.getResult(), true);
    
  }
  
  /**
   * Deletes the uploaded temporary attachments and cancels the activity of the abandoned form.
   */
  @Override
  public void cleanupCanceled(GetProperty values) {
    EditFormParser.EditFormDataForSubmission formdata = 
        AbstractEntrySource.getClassicEditFormData(this, values);
    FileUtil.deleteTemporaryFiles(context, formdata.attachments);
    ActivityUtil.cancelActivity(context, formdata);
  }
  
  /**
   * Form fields for the entry are read from the "edit" prefix of the values.
   */
  protected final EditFormParser.EditFormDataForSubmission getEditFormData(GetProperty values) {
    return new EditFormParser.EditFormDataForSubmission(context, values.getPrefix("edit"));
  }
  
  @Override
  public String getDraftDisplayTitle(GetProperty values) {
    EditFormParser.EditFormDataForSubmission formdata = getEditFormData(values);
    String fromFormData = StringUtils.trimToNull(formdata.title);
    // A blank title, or one beginning with "[[" or ending with "]]" (for example "[[Title]]"), is
    // treated as unset, and a generic edit or new-entry text is shown instead.
    if (fromFormData == null || fromFormData.startsWith("[[") || fromFormData.endsWith("]]")) {
     if (this.getTargetId() != null) {
       return getEditEntryText();
     } else {
       return getNewEntryText();
     }
    } else {
      return fromFormData;
    }
  }
  
  @Override
  public PersonalDraftType getDraftType(GetProperty values) {
    // Custom entry classes get their own draft type; all others share the default one.
    if (!effectiveEntryClass.isDefault()) {
      return EntryPersonalDraftType.forEntryClass(effectiveEntryClass);
    }
    return EntryPersonalDraftType.getDefaultInstance();
  }

  /**
   * Lists the paths of uploaded temporary files still held by the form. Attachments that refer to
   * files already stored are skipped, as are files without a resource path.
   */
  @Override
  public final List<String> getTempFilePaths(GetProperty values) {
    EditFormParser.EditFormDataForSubmission formdata = getEditFormData(values);
    formdata.prepareFileData(true, EditFormParser.NULL_NEW_ENTRY_PROVIDER, context);
    if (formdata.attachments == null) {
      return Collections.emptyList();
    }
    return formdata.attachments.stream()
        .filter(fileData -> !fileData.isReferenceToPersistedFile())
        .map(FileData::getFileResourcePath)
        .filter(Objects::nonNull)
        .collect(Collectors.toList());
  }

  @Override
  public Map<String, String> getUpdatedDependentValues(GetProperty currentValues,
                                                       String modifiedKey) {
    // No field here has values that depend on another field.
    return Collections.emptyMap();
  }

  /**
   * An id given at construction wins. Otherwise the numeric id is read from form properties under
   * fqidKey, where -1 (also the default when missing) means no target.
   */
  protected TractionId getTargetId() {
    if (targetId != null) {
      return targetId;
    }
    if (fqidKey != null) {
      long fqid = SimpleProperties.loadLong(formProperties().toReadOnly(), fqidKey, -1);
      if (fqid != -1) {
        return Engine.atoms.getEntryId(fqid);
      }
    }
    return null;
  }
  
  /**
   * The "exact" form property asks for the edit to use the exact stored version; it defaults to
   * false.
   */
  protected boolean getUseExactVersion() {
    return SimpleProperties.loadBoolean(formProperties().toReadOnly(), "exact", false);
  }

  protected TractionId getTemplateId() {
    if (templateId != null) {
      return templateId;
    }
    if (fqidKey != null) {
      // Same lookup as getTargetId, but inside the "template" namespace of the form properties.
      long fqid = SimpleProperties.loadLong(formProperties().toReadOnly().getNamespace("template"), fqidKey, -1);
      if (fqid != -1) {
        return Engine.atoms.getEntryId(fqid);
      }
    }
    return null;
  }
  
  protected final void defaultGetValues(Map<String, String> defaultValues, GetPutProperty formStore,
      NewContentEntry entry) {
    // A null entry means there is nothing to copy from, which is the case for a plain new entry in
    // read mode, so only defaults are applied.
    if (entry == null) {
      applyDefaults(defaultValues, formStore);
    } else {
      populateForm(defaultValues, formStore, entry);
    }
  }

  /**
   * Each part is copied only when the form provides it, so values already on the entry, for
   * example from a template or an edit, survive absent fields.
   */
  protected final void readForm(GetProperty values, NewContentEntry entry) {
    boolean didSetTitle = false;
    boolean didSetContent = false;
    final EditFormParser.EditFormDataForSubmission formData = getEditFormData(values);
    if (StringUtils.isNotEmpty(formData.title)) {
      entry.setTitle(formData.title);
      didSetTitle = true;
    }
    // Wraps the form content with the configured prepend and append text before it is stored.
    String content = getContent(formData, entry);
    if (content != null) {
      entry.setContent(content);
      didSetContent = true;
    }
    formData.prepareFileData(true, EditFormParser.getExistingNewContentEntryProvider(entry), context);
    if (formData.attachments != null) {
      entry.setAttachments(formData.attachments);
    }
    if (formData.childrenEncoded != null) {
      entry.setChildrenEncoded(formData.childrenEncoded);
    }
    if (formData.sectionsEncoded != null) {
      entry.setSectionsEncoded(formData.sectionsEncoded);
    }
    GetPutProperty auxstore = entry.getProperties();
    // The "_class" property is excluded so form properties cannot set the entry class directly;
    // the class is chosen through effectiveEntryClass instead.
    auxstore.copyFrom(formData.entryProperties, ImmutableSet.of("_class"));
    
    TractionId templateId = getTemplateId();
    if (templateId != null) {
      // Runs after the form copy. With force false, the template may change the entry class only
      // if the values name a type or class.
      applyDefaultsForTemplate(entry, values, false, templateId);
    }
    
    // a new entry takes its project from the form field when one is given
    for (String key : getFieldNames()) {
      String edit_key = SimplePropertyNameMapper.ns("edit", key);
      // The project is only taken from the form for new entries. An edit keeps the project of the
      // entry it changes.
      if (edit_key.equals("edit_project") && !(entry instanceof NewEdit)) {
        String project = values.getProperty(key);
        if (project != null) {
          entry.setProject(Engine.atoms.getProjectFromIdOrName(project));
        }
      }
    }
    // Templates get no relationships from the reference buckets. Other entries have their current
    // relationships merged with the bucket fields and the parsed form relationships.
    if (!entry.isTemplate()) {
      ReferenceGrouper refgrouper =
          new ReferenceGrouper_(context, referenceBuckets, entry.getProject());
      entry.setRelationships(refgrouper.getNewRelationships(values,
          this::getFormFieldNamespaceForReferenceBucket, entry.getRelationships(), formData.relationships));
    }
    // Configured default title and content are used only when the form supplied none.
    if (!didSetTitle) {
      String defaultTitle = SimpleProperties.loadString(config, "title", null);
      if (defaultTitle != null) {
        entry.setTitle(defaultTitle);
      }
    }
    if (!didSetContent) {
      // check default content specified in configuration
      String defaultContent = SimpleProperties.loadString(config, "content", null);
      if (defaultContent != null) {
        entry.setContent(defaultContent);
      }
    }
    
    entry.setContentFormat(formData.format);
    if (formData.attachurls != null) {
      ClassicMutableAutomaticAttachmentCaptureOptions options =
          new ClassicMutableAutomaticAttachmentCaptureOptions();
      options.setURIs(formData.attachurls);
      entry.setAutomaticAttachmentCaptureOptions(options);
    }
  }
  
  /**
   * Fills the form store from the entry. Each field name key is mapped to "edit_" + key and
   * matched to a part of the entry; for example, key "property_status" reads entry property
   * "status".
   */
  public final void populateForm(Map<String, String> defaultValues, GetPutProperty formStore,
      NewContentEntry entry) {
    GetProperty entryProperties = entry.getProperties().toReadOnly();
    for (String key : this.getFieldNames()) {
      String edit_key = "edit_" + key;
      
      if (edit_key.equals("edit_content")) {
        formStore.putProperty(key, getContent(entry));
        
      } else if (edit_key.equals("edit_title")) {
        formStore.putProperty(key, entry.getTitle());
        
      } else if (edit_key.equals("edit_project")) {
        Project proj = entry.getProject();
        if (proj != null)
          formStore.putProperty(key, String.valueOf(proj.getId()));
        
      } else if (edit_key.startsWith("edit_property_")) {
        String noprefix = edit_key.substring("edit_property_".length());
        formStore.putProperty(key, entryProperties.getProperty(noprefix));
        
      } else if (edit_key.equals("edit_attachments")) {
        List<FileData> attachments = entry.getAttachments();
        formStore.putProperty(key,
            ComplexPropertyList.getSerializationFromList(attachments));
        // Besides the serialized list, the count and the next attachment number are stored so
        // further attachments can be numbered.
        formStore.putProperty(key + "_count", String.valueOf(attachments.size()));
        formStore.putProperty(key + "_next_number", String.valueOf(entry.getNextAttachmentNumber()));
        
      } else if (edit_key.equals("edit_children")) {
        formStore.putProperty(key + "_encoded", entry.getChildrenEncoded());
        formStore.putProperty(key + "_count", String.valueOf(entry.getChildrenCount()));
   
      } else if (edit_key.equals("edit_sections")) {
        formStore.putProperty(key + "_encoded", entry.getSectionsEncoded());
        formStore.putProperty(key + "_count", String.valueOf(entry.getSectionsCount()));
      }
    }
    
    // Group relationships into reference buckets
    ReferenceGrouper refgrouper =
        new ReferenceGrouper_(context, referenceBuckets, entry.getProject());
    refgrouper.addRelationships(entry.getRelationships(), formStore);
    
    // is this a template
    TractionId templateId = getTemplateId();
    // Labels are grouped from the template when there is one, else from the edited entry in the
    // journal. A brand-new entry groups the labels already set on it.
    if (templateId != null) {
      GetProperty defaultValuesGetProp = null;
      if (defaultValues != null) {
        defaultValuesGetProp = SimpleProperties.asGetProperty(defaultValues);
      }
      applyDefaultsForTemplate(entry, defaultValuesGetProp, true, templateId);
      groupLabels(formStore, templateId);

    } else {
      TractionId editId = getTargetId();
      if (editId != null) {
        groupLabels(formStore, editId);

      } else {
        getLabelGrouper(entry.getProject()).addLabels(entry.getLabelNames(), formStore, this::getFormFieldNamespaceForLabelNameBucket);
      }
    }
    if (entry instanceof NewEdit) {
      EntryFormUtil.addWarningsForEdit((NewEdit) entry, formStore);
    }
  }

  /**
   * Reads the labels of the stored entry with this id and sorts them into the form's label
   * buckets. Invalid ids are ignored, and any failure is only logged, so the form still renders
   * without grouped labels.
   */
  private final void groupLabels(GetPutProperty store, TractionId id) {
    if (!id.isValid())
      return;
    try {
      LabelGrouper grouper = new LabelGrouper_(context,
          AbstractEntrySource.getLabelNameBucketsForGrouper(definition), id.getProject());
      Entry entryInJournal =
          context.getJournal().getEntry(id.getOriginal(), context.getDefaultJournalRequest());
      groupLabels(store, grouper, grouper.getLabelsFromEntry(entryInJournal, this));
    } catch (Exception e) {
      Debug.logError(e, "label grouping failed");
    }
  }
  
  private final void groupLabels(GetPutProperty store, LabelGrouper grouper,
      Collection<LabelName> labelNames) {
    try {
      if (this.getFieldNames().contains("todo")) {
        store.putProperty("todo", hasTodo(labelNames) ? "f" : "t");
        removeTodoAndDoneLabels(labelNames);
      }
      grouper.addLabels(labelNames, store, this::getFormFieldNamespaceForLabelNameBucket);
    } catch (Exception e) {
      Debug.logWarning(Debug.forms, e, "Label grouping failed");
    }
  }
  
  /**
   * Defaults run in this order: the project, tags, configured form defaults, caller defaults,
   * cookies, then preferences. Each later step writes into the store after the earlier ones.
   */
  protected void applyDefaults(Map<String, String> defaultValues, GetPutProperty store) {
    Project project = getProject(null);
    if (project != null) {
      store.putProperty("project", String.valueOf(project.getId()));
    }
    applyTags(formProperties().toReadOnly().getNamespace("tags"), store);
    applyDefaultValues(formPropertyDefaults().toReadOnly(), store);
    applyDefaultValues(defaultValues, store);
    applyCookieValues(store);
    applyPreferenceValues(store, formProperties().toReadOnly());
  }

  /**
   * Put the tag names into label buckets with a label grouper, restricted to the
   * project given by the projid property if there is one.
   *
   * @param tagsProps where to get the tags and target project
   * @param store     where to put the grouped tags
   */
  protected void applyTags(GetProperty tagsProps, GetPutProperty store) {
    // The tags spec is the namespace's own value, read with a null key; a missing or
    // whitespace-only spec adds nothing.
    String tagsSpec = tagsProps.getProperty(null);
    if (tagsSpec == null || tagsSpec.matches("\\s*"))
      return;
    // A missing or unparsable "projid" becomes -1. A project that is not valid is dropped, so tag
    // parsing is then not limited to one project.
    Project currentProject =
        context.getSdkFactory().createProject(context,
            NativeTypeConversion.stringToInt(tagsProps.getProperty("projid"), -1));
    if (!currentProject.isValid())
      currentProject = null;
    try {
      LabelGrouper grouper = new LabelGrouper_(context,
          AbstractEntrySource.getLabelNameBucketsForGrouper(definition), currentProject);
      // Unrecognized tag names abort the whole grouping; the exception is only printed to the
      // debug log.
      LabelName[] labelNames =
          context.getRapidSelector().parseLabelNames(tagsSpec, currentProject);
      ArrayList<LabelName> labelNamesList = new ArrayList<LabelName>(labelNames.length);
      labelNamesList.addAll(Arrays.asList(labelNames));
      groupLabels(store, grouper, labelNamesList);
    } catch (UnrecognizedLabelException e) {
      e.printStackTrace(Debug.log);
    }
  }
  
  /**
   * With force true (used when populating the form), the class is recomputed even when neither the
   * type name nor the class name is given. With force false, it is only recomputed when one of
   * them is set.
   */
  protected void applyDefaultsForTemplate(NewContentEntry entry, GetProperty defaultValues,
      boolean force, TractionId usingTemplateId) {
    if (overrideCustomEntryTypeFromTemplate(usingTemplateId)) {
      GetProperty defaultsLoc = getDefaultsLocator(defaultValues);
      String customTypeName =
          SimpleProperties.loadString(defaultsLoc, "edit_custom_entry_type", null);
      String className = SimpleProperties.loadString(defaultsLoc, "edit_property__class", null);
      if (force || (customTypeName != null || className != null)) {
        effectiveEntryClass = DefaultParameters.getEffectiveEntryClass(customTypeName, className);
        entry.setEntryClass(effectiveEntryClass);
      }
    }
  }
  
  /**
   * True only when a template is used, the "superimpose_on_template" form property is true
   * ("edit_superimpose_on_template".substring(5) drops "edit_"), and configuration did not fix a
   * custom type.
   */
  private final boolean overrideCustomEntryTypeFromTemplate(TractionId usingTemplateId) {
    if (usingTemplateId == null) {
      return false;
    }
    if (!SimpleProperties.loadBoolean(formProperties().toReadOnly(), "edit_superimpose_on_template".substring(5), false)) {
      return false;
    }
    if (customTypeComesFromConfiguration) {
      return false;
    }
    return true;
  }
  
  /**
   * Caller values are looked up first, with configured form defaults as the fallback; with no
   * caller values only the configured defaults are used.
   */
  private final GetProperty getDefaultsLocator(GetProperty defaultValues) {
    GetProperty fromFormProperties = formPropertyDefaults().toReadOnly();
    
    if (defaultValues == null) {
      return fromFormProperties;
    }
    return defaultValues.withDefaults(fromFormProperties);
  }
  
  /**
   * Collaborator for grouper. Override if you have system labels that mean
   * something special and shouldn't be placed in category buckets
   */
  protected void removeTodoAndDoneLabels(Collection<LabelName> labelNames) {
    labelNames.removeIf(LabelName::isToDo);
    labelNames.removeIf(LabelName::isDone);
  }

  protected static final boolean hasTodo(Collection<LabelName> labelNames) {
    for (LabelName l : labelNames) {
      if (l.isToDo()) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * Extends the lists of labels to remove or add with the labels the given custom
   * label action would remove from or add to the entry, each added only once.
   * @param context in which the action is understood
   * @param entry that is involved in the reclassification
   * @param action that will edit the entry
   * @param removes is a list of labels that we intend to remove. That list will get the ones that will be removed by the action.
   * @param adds is a list of labels that we intend to add. That list will get the ones that will be added by the action.
   */
  protected static final void applyActionToEntry(Context context, Entry entry, CustomLabelAction action, ArrayList<LabelName> removes, ArrayList<LabelName> adds) {
    try {
      // Only the first title item, index 0, of the reclassification is read. If the action fails,
      // the error is logged and the lists stay unchanged.
      NewSingleReclassify reclassification = action.getReclassification(entry, entry.getTitleItem());
      LabelName[] removed = reclassification.getRemovedLabels(0);
      LabelName[] added = reclassification.getAddedLabels(0);
      addUnique(removed, removes);
      addUnique(added, adds);
    } catch (CustomLabelActionExecuteException e) {
      Debug.logError(e, "custom label action failed for " + action);
    }
  }
  
  /**
   * Helper for {@link #applyActionToEntry}.
   * 
   * @param array of labels to add
   * @param list of labels to contain them
   */
  protected static void addUnique(LabelName[] array, ArrayList<LabelName> list) {
    // Uses list.contains, so equality follows LabelName.equals and each call costs a scan of the
    // list.
    for (LabelName l : array) {
      if (!list.contains(l)) {
        list.add(l);
      }
    }
  }
  
  /**
   * @param context in which the action is understood
   * @param entry for the action to run on
   * @param values where to look for the todo field
   * @param removes is a list of labels that we intend to remove. That list will get the ones that will be removed by the action.
   * @param adds is a list of labels that we intend to add. That list will get the ones that will be added by the action.
   */
  protected void applyCustomAction(Context_ context, Entry entry, GetProperty values,
      ArrayList<LabelName> removes, ArrayList<LabelName> adds) {
    if (this.getFieldNames().contains("todo")) {
      boolean isDone = SimpleProperties.loadBoolean(values, "todo", false);
      CustomLabelActionSet actions = context.getJournal()
          .getJournalProperties().getCustomLabelActionSet(context);
      CustomLabelAction action = isDone ? actions.getDoneAction() : actions.getTodoAction();
      applyActionToEntry(context, entry, action, removes, adds);
    }
  }
  
  protected final void defaultSetValues(GetProperty values, GetPutProperty errors,
      NewContentEntry entry) throws SubmitException {
    
    // getNewEntry returns null when no project can be found, so this check stops submission of a
    // form lacking project information.
    if (entry == null) {
      throw new ConfigurationException(
          "Your form does not have enough information to allow the server to set up an entry or update. It may be missing a \"project\" (space) field.");
    }
    
    readForm(values, entry);
    
    // New entries are submitted together with their labels unless configured to
    // reclassify separately after posting; edits are always reclassified afterwards.
    if (!(entry instanceof NewEdit)
        && !SimpleProperties.loadBoolean(config, "separate_reclassify_from_post", false)) {
      submitEntryWithLabels(values, entry);
    } else {
      submitEntryAndReclassify(values, entry);
    }
  }

  /**
   * @return public user-visible text for 'new_entry'
   */
  protected final String getNewEntryText() {
    if (!effectiveEntryClass.isDefault()) {
      return i18n.core("New_object", new String[]{SimpleProperties.loadString(effectiveEntryClass.getConfiguration(), "object_single_text",
          effectiveEntryClass.getDisplayName())});
    }
    return i18n.core("gwtrpc_new_entry");
  }

  /**
   * @return public user-visible text for 'edit_entry'
   */
  protected final String getEditEntryText() {
    if (!effectiveEntryClass.isDefault()) {
      return i18n.core("Edit_object", new String[]{SimpleProperties.loadString(effectiveEntryClass.getConfiguration(), "object_single_indefinite_text", 
          i18n.core("object_single__default"))});
    }
    return i18n.core("gwtrpc_edit_entry");
  }
  
  /**
   * Works out the label changes relative to the project entry id returned by getEntryId(0). Only
   * the additions are put on the entry, appended in rapid-selector format to the labels it already
   * has, before the single submit.
   */
  private TractionId submitEntryWithLabels(GetProperty values, NewContentEntry entry) throws 
  SubmitException {
    Project_ project = (Project_)entry.getProject();
    TractionId baseId = project.getEntryId(0);
    ArrayList<LabelName> removes = new ArrayList<LabelName>();
    ArrayList<LabelName> adds = new ArrayList<LabelName>();

    determineLabelsForReclassify(values, baseId, removes, adds);
    
    if (!adds.isEmpty()) {
      // entry may already have labels set
      List<String> labels = entry.getLabels();
      ArrayList<String> newlabels = new ArrayList<String>(labels);
      for (LabelName a : adds) {
        newlabels.add(a.getRapidSelectorFormat(project));
      }
      entry.setLabels(newlabels);
    }
    
    // Submission errors propagate as SubmitException, so no success is logged on failure.
    TractionId id = entry.submit();
    logNewEntry(entry, id);
    return id;
  }

  private final void logNewEntry(NewContentEntry entry, TractionId id) {
    Debug.logInfo("Successfully submitted " + entry + " received via forms interface.");
  }
  
  /**
   * Submits first so the new id exists, then computes label changes against the stored entry and
   * applies them in one reclassification. Reclassify failures are only logged, so the submitted
   * entry stays and its id is still returned.
   */
  private TractionId submitEntryAndReclassify(GetProperty values, NewContentEntry entry) throws 
    SubmitException {
    TractionId id = entry.submit();
    logNewEntry(entry, id);
    
    // apply any changes to labels that may occur
    ArrayList<LabelName> removes = new ArrayList<LabelName>();
    ArrayList<LabelName> adds = new ArrayList<LabelName>();
    
    determineLabelsForReclassify(values, id, removes, adds);

    if (!adds.isEmpty() || !removes.isEmpty()) {
      try {
        NewSingleReclassify recat =
            context.getSdkFactory().createNewSingleReclassify(id, context);
        for (LabelName r : removes)
          recat.remove(0, r);
        for (LabelName a : adds)
          recat.add(0, a);
        recat.submit();
      } catch (NoLabelChangesException e) {
        Debug.logWarning(Debug.forms, e, "No label changes to be performed?");
      } catch (Exception e) {
        Debug.logWarning(Debug.forms, e, "Label changes failed");
      }
    }
    return id;
  }

  /**
   * Given info from the form about labels to add or remove, edit those lists with any values for the
   * action. Do not just completely override the values in caller specified lists.
   * @param values from the form where some of these fields can be found
   * @param baseId to build filter upon
   * @param removes is a place to store labels that are intended for removal
   * @param adds is a place to store labels that are intended for addition
   */
  protected void determineLabelsForReclassify(GetProperty values, 
      TractionId baseId, ArrayList<LabelName> removes, ArrayList<LabelName> adds) {
    try {
      LabelGrouper grouper = new LabelGrouper_(context,
          AbstractEntrySource.getLabelNameBucketsForGrouper(definition), 
          baseId.getProject());
      Entry entryInJournal = Engine.meta.getEntryInfo(baseId.getOriginal().getFqid()).getEntry(context.jreq());
      Collection<LabelName> labelNames = grouper.getLabelsFromEntry(entryInJournal, this);
      grouper.computeReclassify(labelNames, values, this::getFormFieldNamespaceForLabelNameBucket, removes, adds);
      applyCustomAction(context, entryInJournal, values, removes, adds);
    } catch (Exception e) {
      Debug.logWarning(Debug.forms, e, "Failed to determine labels for reclassify operation");
    }
  }

  protected void storeEntryDataInProperties(Context context, TractionId id, boolean addStartDate) {
    // The id is written under fqidKey only if none is stored yet, so an existing target id in the
    // form is never replaced.
    if (fqidKey != null && formProperties().getProperty(fqidKey) == null) {
      formProperties().putProperty(fqidKey, String.valueOf(id.getFqid()));
    }
    
    formProperties().putProperty("new_entry_id", id.getOriginal().toString());
    formProperties().putProperty("new_entry_url", context.getUrl().getUrlGenerator().singleEntry(id.getOriginal()));
        
    // The start date comes from the stored entry's class configuration and properties in the
    // thread's time zone. Lookup failures are logged and leave "new_entry_sdate" unset.
    if (addStartDate) {
      try {
        Journal journal = context.getJournal();
        Entry entry = journal.getEntry(id, context.getDefaultJournalRequest());
        
        EntryClass entryClass = entry.getEntryClass();
        Date startDate = DateUtil.getLocalStartTime(entryClass.getConfiguration(),
            entry.getProperties(), ThreadLocalData.getTimeZone());
        
        if (startDate != null) {
          formProperties().putProperty("new_entry_sdate",
              DateFormats.getUrlDateFormat().format(startDate));
        }
        
      } catch (AuthenticationException | JournalException e) {
        Debug.logWarning(Debug.forms, e, "Unable to set start date from "
            + "new entry " + id );
      }
    }
  }

  /**
   * The context argument is ignored; this class's own context is used.
   */
  @Deprecated
  protected NewContentEntry getEntry(Context context, GetProperty values, boolean forGetValue)
      throws EntryOutOfRangeException, AuthenticationException {
    return getEntry(values, forGetValue);
  }
  
  /**
   * Target id first gives an edit, then a template id gives an entry from the template, otherwise
   * a plain new entry. Because of that order, a form carrying both ids edits the target.
   */
  protected NewContentEntry getEntry(GetProperty values, boolean forGetValue)
      throws EntryOutOfRangeException, AuthenticationException {
    TractionId id = getTargetId();
    if (id != null) {
      return getNewEdit(context, values, forGetValue, id, getUseExactVersion());
    }
    
    TractionId templateId = getTemplateId();
    if (templateId != null) {
      return getNewEntryFromTemplate(context, values, forGetValue, templateId);
    }
    
    return getNewEntry(context, values, forGetValue);
  }
  
  protected final NewContentEntry getNewEntry(Context context, GetProperty values,
      boolean forGetValue) throws AuthenticationException {
    // In read mode there is no existing entry to show, so null is returned and the caller applies
    // defaults instead.
    if (forGetValue) {
      return null;
    }
    
    Project_ project = getProject(values);
    if (project != null) {

      NewEntry entry = context.getSdkFactory().createNewEntry(project, context);
      // Unless configuration fixed the type, the form's "custom_entry_type" or "property__class"
      // ("edit_property_".substring(5) gives "property_", plus "_class") replaces
      // effectiveEntryClass. The field keeps that value for later calls.
      if (!customTypeComesFromConfiguration && values != null) {
        String customTypeName = values.getProperty("custom_entry_type");
        String className = values.getProperty("edit_property_".substring(5) + "_class");
        if (customTypeName != null || className != null) {
          effectiveEntryClass = DefaultParameters.getEffectiveEntryClass(customTypeName, className);
        }
      }
      entry.setEntryClass(effectiveEntryClass);
      return entry;
    }

    return null;
  }
  
  protected final NewEdit getNewEdit(Context context, GetProperty values, boolean forGetValue,
      TractionId id, boolean useExact) throws AuthenticationException {
    NewContentEntry.ContentFormat contentFormat =
        context.getUser().getUserPreferences(context).getDefaultContentFormat();
    // Read mode gets an edit object built only for reading the entry. Otherwise an editable edit
    // is made through the SDK factory; both use the user's default content format.
    if (forGetValue) {
      return NewEdit_.createEditForRead(context, context.getUser(), id, contentFormat, useExact);
    } else {
      return context.getSdkFactory().createNewEntryEdit(id, context, contentFormat, useExact);
    }
  }

  protected final NewEntry getNewEntryFromTemplate(Context context, GetProperty values,
      boolean forGetValue, TractionId templateId) throws AuthenticationException {
    NewContentEntry.ContentFormat contentFormat =
        context.getUser().getUserPreferences(context).getDefaultContentFormat();
    // Same class override as getNewEntry. When loading the template fails, the error is logged and
    // null is returned, which defaultSetValues then reports as a configuration error.
    try {
      NewEntry entry = context.getSdkFactory().createNewEntryFromEntry(getProject(values),
          context, RequestedTemplate.getInstance(templateId, false, contentFormat));
      
      if (!customTypeComesFromConfiguration && values != null) {
        String customTypeName = values.getProperty("custom_entry_type");
        String className = values.getProperty("edit_property_".substring(5) + "_class");
        if (customTypeName != null || className != null) {
          effectiveEntryClass = DefaultParameters.getEffectiveEntryClass(customTypeName, className);
        }
      }
      entry.setEntryClass(effectiveEntryClass);
      return entry;
    } catch (JournalException e) {
      Debug.logWarning(Debug.forms, e, "Failed to load entry from template");
    }
    return null;
  }

  /**
   * Tries the values' "project" (id or name) first, then the configured default "proj", then the
   * numeric default "projid", where -1 means none. Returns null when none resolves.
   */
  public Project_ getProject(GetProperty values) {
    Project_ project = null;
    if (values != null) {
      // determine project
      String proj = SimpleProperties.loadString(values, "project", null);
      if (proj != null) {
        project = Engine.atoms.getProjectFromIdOrName(proj);
      } 
    }
    if (project == null) {
      String proj = SimpleProperties.loadString(formPropertyDefaults().toReadOnly(), "proj");
      if (proj != null) {
        project = Engine.atoms.getProjectFromIdOrName(proj);
        
      } else {
        int projid = SimpleProperties.loadInt(formPropertyDefaults().toReadOnly(), "projid", -1);
        if (projid != -1) {
          project = Engine.atoms.getProject(projid);
        }
      }
    }
    return project;
  }
  
  /**
   * Removes the configured prepend and append text for display, the reverse of
   * getContent(formdata, entry). Blank content is returned unchanged.
   */
  protected String getContent(NewContentEntry entry) {
    String content = entry.getContent();
    if (StringUtils.isBlank(content))
      return content;
    
    // strip off configured prepended and appended content
    String prependContent = SimpleProperties.loadString(config, "content_prepend");
    if (prependContent != null) {
      content = getContentWithoutPrepend(content, prependContent);
    }
    
    String appendContent = SimpleProperties.loadString(config, "content_append");
    if (appendContent != null) {
      content = getContentWithoutAppend(content, appendContent);
    }
    return content;
  }

  /**
   * Adds the configured prepend and append text around the form content. The entry's existing
   * content is passed along to the helper, and a null form content may still produce a value here.
   */
  protected String getContent(EditFormParser.EditFormDataForSubmission formdata,
      NewContentEntry entry) {
    String content = formdata.content;
    
    // prepend content global setting
    String prependContent = SimpleProperties.loadString(config, "content_prepend");
    if (prependContent != null) {
      content = getContentWithPrepend(entry.getContent(), content, prependContent);
    }
    
    String appendContent = SimpleProperties.loadString(config, "content_append");
    if (appendContent != null) {
      content = getContentWithAppend(entry.getContent(), content, appendContent);
    }
    return content;
  }

  protected final String getContentWithoutPrepend(String content, String prependContent) {
    return EditContentModificationUtil.getContentWithoutPrepend(content, prependContent);
  }

  protected final String getContentWithoutAppend(String content, String appendContent) {
    return EditContentModificationUtil.getContentWithoutAppend(content, appendContent);
  }
  
  protected final String getContentWithPrepend(String existingContent,
                                               String newContent,
                                               String prependContent) {
    return EditContentModificationUtil.getContentWithPrepend(
        existingContent, newContent, prependContent);
  }
  
  protected final String getContentWithAppend(String existingContent,
                                              String newContent,
                                              String appendContent) {
    return EditContentModificationUtil.getContentWithAppend(
        existingContent, newContent, appendContent);
  }
  
  /**
   * Returns the class in effect now, which may differ from the configured one after form values or
   * a template changed it.
   */
  public EntryClass getCreatesEntryClass() {
    return effectiveEntryClass;
  }

  /**
   * Fills the form store from the entry's label names first, then from the entry itself, with no
   * caller defaults.
   */
  public void populateFormForClassicSaveDraft(NewEntry entry, HashMap<String, String> formValues) {
    GetPutProperty formStore = SimpleProperties.asGetPutProperty(formValues);
    GetProperty baseValues = SimpleProperties.emptyGetProperty();
    EntryFormUtil.setLabelNameFields(getContext(), entry, formProperties().toReadOnly(), this,
        baseValues, formStore);
    populateForm(new HashMap<>(), formStore, entry);
  }

}
