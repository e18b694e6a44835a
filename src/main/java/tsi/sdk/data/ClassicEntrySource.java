/*
 * Connects a form to a journal entry in one of three ways: editing an existing entry (a target
 * id), creating an entry from a template, or creating a fresh entry in a project. On read,
 * getValues goes through classicGetValues and getEntry(null, true) to defaultGetValues, which
 * either applies defaults or copies entry data into form fields with populateForm. On write,
 * setValues goes through classicSetValues and getEntry(values, false) to defaultSetValues, which
 * runs readForm and then one of two submit paths; storeEntryDataInProperties then records the
 * resulting id in the form properties. The effective entry class is shared mutable state: it
 * starts from the configuration and may later be replaced by form values or template defaults, but
 * only when the configuration named no custom class. getNewEntry and loadDraft keep the entry they
 * build, so that getPersonalDraft can later return its draft.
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
import com.bralatix.sdk.data.EntryDataSource;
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
import com.bralatix.sdk.edit.NewNormalContentEntry;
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
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.SequencedSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import tsi.sdk.Context_;
import tsi.sdk.data.entry.DefaultParameters;
import tsi.sdk.data.entry.EntryFormUtil;
import tsi.util.EditContentModificationUtil;

/**
 * The old implementation for the EntryDataSource
 */
@Deprecated
public class ClassicEntrySource extends AbstractDataSource implements EntryDataSource {

	/**
	 * Name of the form property that holds a numeric entry id. getTargetId reads it at the top
	 * level, getTemplateId reads it under the "template" namespace, and storeEntryDataInProperties
	 * writes the submitted id into it when it is empty. When null, all of these lookups are
	 * skipped.
	 */
	protected final String fqidKey;
	/**
	 * Fixed edit target, set only by the second constructor. When null, the target is resolved
	 * from the form property named by fqidKey.
	 */
	protected final TractionId targetId;
	/**
	 * Fixed template, set only by the second constructor. When null, getTemplateId falls back to
	 * the "template" namespace of the form properties.
	 */
	protected final TractionId templateId;
	protected final List<LabelNameBucket> labelBuckets;
	/**
	 * Buckets used by ReferenceGrouper_ to map relationships to form fields, both in readForm and
	 * in populateForm.
	 */
	protected final List<ReferenceBucket> referenceBuckets;

	/**
	 * Not final, because applyDefaultsForTemplate, getNewEntry and getNewEntryFromTemplate may
	 * reassign it. It drives the draft type, the display texts and the class set on newly built
	 * entries.
	 */
	private EntryClass effectiveEntryClass;
	/**
	 * True when the configuration already named a non-default class. In that case the form values
	 * and template defaults never replace effectiveEntryClass.
	 */
	private final boolean customTypeComesFromConfiguration;

	/**
	 * Source of the fallback title and content, content_prepend, content_append and
	 * separate_reclassify_from_post.
	 */
	protected final GetProperty config;

	private final Set<String> customKeys;

    /**
     * Last entry built by getNewEntry or loadDraft. It stays null until one of them runs.
     */
    private NewContentEntry newEntry;

    /**
     * Shared by both constructors, so that the starting class and customTypeComesFromConfiguration
     * are derived the same way.
     */
    private static final EntryClass getInitEffectiveEntryClass(GetProperty entrySourceConfig) {
    	return DefaultParameters.getEffectiveEntryClass(entrySourceConfig);
    }

	/**
	 * Builds a source from a form definition with no fixed target or template, so both are
	 * resolved later from the form properties through fqidKey.
	 */
	public ClassicEntrySource(Context context, Configuration sourceFactoryConfig, GetProperty entrySourceConfig, String fqidKey, FormDefinition definition) {
		super(context, sourceFactoryConfig, definition);
		config = entrySourceConfig;
		this.fqidKey = fqidKey;
		this.targetId = null;
		this.templateId = null;
		this.labelBuckets = definition.getLabelNameBuckets();
		this.referenceBuckets = definition.getReferenceBuckets();
		this.effectiveEntryClass = getInitEffectiveEntryClass(entrySourceConfig);
		// Computed once from the starting class, so later reassignments of effectiveEntryClass
		// leave this flag unchanged.
		this.customTypeComesFromConfiguration = !effectiveEntryClass.isDefault();
		this.customKeys = null;
	}

	/**
	 * Builds a source with explicit ids and buckets. No definition is passed to the superclass,
	 * and customKeys, when given, supplies the field names.
	 */
	public ClassicEntrySource(Context context, Configuration sourceFactoryConfig, GetProperty entrySourceConfig, String fqidKey, TractionId targetId, TractionId templateId, List<ReferenceBucket> referenceBuckets, Set<String> customKeys) {
		super(context, sourceFactoryConfig, null);
		config = entrySourceConfig;
		this.fqidKey = fqidKey;
		this.targetId = targetId;
		this.templateId = templateId;
		this.labelBuckets = null;
		this.referenceBuckets = referenceBuckets;
		this.effectiveEntryClass = getInitEffectiveEntryClass(entrySourceConfig);
		this.customTypeComesFromConfiguration = !effectiveEntryClass.isDefault();
		this.customKeys = customKeys;
	}

	/**
	 * The explicit customKeys take priority over the inherited field set.
	 */
	@Override
	public Set<String> getFieldNames() {
		if (customKeys != null) {
			return customKeys;
		}
		return super.getFieldNames();
	}

	@Override
	public void getValues(Map<String, String> defaultValues, GetPutProperty formStore) throws TractionRuntimeException{
		classicGetValues(defaultValues, formStore);
	}

	/**
	 * Deletes the temporary uploaded files and cancels the activity for an abandoned form. It
	 * parses the values with AbstractEntrySource.getClassicEditFormData instead of
	 * getEditFormData.
	 */
	@Override
	public void cleanupCanceled(GetProperty values) {
		EditFormParser.EditFormDataForSubmission formdata = AbstractEntrySource.getClassicEditFormData(this, values);
		FileUtil.deleteTemporaryFiles(ctx, formdata.attachments);
		ActivityUtil.cancelActivity(ctx, formdata);
	}

	/**
	 * Prefers the trimmed submitted title, unless it starts with "[[" or ends with "]]". Otherwise
	 * it falls back to generic edit or new text, depending on whether a target id resolves. For
	 * example, "  Notes " gives "Notes", while an empty title or "[[x" falls through to the
	 * fallback.
	 */
	@Override
	public String getDraftDisplayTitle(GetProperty values) {
		EditFormParser.EditFormDataForSubmission formdata = getEditFormData(values);
		String fromFormData = StringUtils.trimToNull(formdata.title);
		if (fromFormData != null && !fromFormData.startsWith("[[") && !fromFormData.endsWith("]]")) {
			return fromFormData;
		}
		if (getTargetId() != null) {
			return getEditEntryText();
		}
		return getNewEntryText();
	}

	/**
	 * A custom effective class gets a draft type for that class. The default class gets the
	 * default draft type.
	 */
	@Override
	public PersonalDraftType getDraftType(GetProperty values) {
		if (!effectiveEntryClass.isDefault()) {
			return EntryPersonalDraftType.forEntryClass(effectiveEntryClass);
		}
		return EntryPersonalDraftType.getDefaultInstance();
	}

	/**
	 * Ignores formValues. The result is non-null only after getNewEntry or loadDraft has built a
	 * NewNormalContentEntry.
	 */
	@Override
	public PersonalDraft getPersonalDraft(GetProperty formValues) {
		if(newEntry instanceof NewNormalContentEntry newNormal) {
			return newNormal.getPersonalDraft();
		}
		return null;
	}

	/**
	 * Prepares the file data with a provider that supplies no entry. It then keeps only
	 * attachments that are not already persisted and drops null paths. With no attachments at all,
	 * it returns an empty list.
	 */
	@Override
	public final List<String> getTempFilePaths(GetProperty values) {
		EditFormParser.EditFormDataForSubmission formdata = getEditFormData(values);
		formdata.prepareFileData(true, EditFormParser.NULL_NEW_ENTRY_PROVIDER, ctx);
		if (formdata.attachments == null) {
			return Collections.emptyList();
		}
		return formdata.attachments.stream()
				.filter(fileData -> !fileData.isReferenceToPersistedFile())
				.map(FileData::getFileResourcePath)
				.filter(Objects::nonNull)
				.collect(Collectors.toList());
	}

	/**
	 * No field depends on another here, so the map is always empty.
	 */
	@Override
	public Map<String, String> getUpdatedDependentValues(GetProperty currentValues, String modifiedKey) {
		return Collections.emptyMap();
	}

	/**
	 * Passes forGetValue true, so the plain new-entry path yields null and defaults are applied,
	 * while an edit yields a read-only edit. Checked lookup failures are wrapped in
	 * TractionRuntimeException.
	 */
	protected final void classicGetValues(Map<String, String> defaultValues, GetPutProperty formStore)
			throws TractionRuntimeException{
		try {
			NewContentEntry entry = getEntry(null,true);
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
	 * Merges the form properties, caller defaults, cookies, preferences and formStore into the
	 * values used to build the entry, so the project and custom type can come from any of them.
	 * Only formStore is then read into the entry.
	 */
	@Override
	public final NewContentEntry getNewEntry(Map<String, String> defaultValues, GetPutProperty formStore)
			throws AuthenticationException, JournalException, NamingCollisionException {

		NewContentEntry entry = getEntry(
				EntryFormUtil.getFormValuesWithDefaults(getFormDefinition().getFormProperties().toReadOnly(),
				defaultValues, getCookieValues(), getPreferenceValues().toReadOnly(), formStore),
				false);
		// Remembering the entry here is what lets getPersonalDraft return its draft later.
		readForm(formStore, entry);
		newEntry = entry;
		return entry;
	}

	@Override
	public EntryClass getCreatesEntryClass() {
		return effectiveEntryClass;
	}

	/**
	 * The draft serves as the value source both for building the entry and for reading the form
	 * into it.
	 */
	@Override
	public final NewContentEntry loadDraft(PersonalDraft sdkDraft) 
	throws AuthenticationException, JournalException {
		NewContentEntry entry = getEntry(sdkDraft,false);
		readForm(sdkDraft,entry);
		newEntry = entry;
		return entry;
	}
	
	/**
	 * This is used to generate a form that
	 * can be passed back to the form infrastructure for actually saving the draft.
	 */
	public void populateFormForClassicSaveDraft(NewEntry entry, HashMap<String,String> formValues) {
		// Label fields are written first against empty base values. populateForm then fills the
		// remaining fields into the same map, with no caller defaults.
		GetPutProperty formStore = SimpleProperties.asGetPutProperty(formValues);
		GetProperty baseValues = SimpleProperties.emptyGetProperty(); 
		EntryFormUtil.setLabelNameFields(getContext(), entry, formProperties().toReadOnly(), this, baseValues, formStore);
		populateForm(new HashMap<String,String>(), formStore, entry);
	}
	
	/**
	 * Cookie and preference values are stored before the entry is built, so they are saved even
	 * when building fails.
	 */
	protected final void classicSetValues(GetProperty values, GetPutProperty errors) {
		setCookieValues(values);
		setPreferenceValues(values);
		NewContentEntry entry;
		// A build failure is logged and reported through saveError, and the method returns before
		// anything is submitted.
		try {
			entry = getEntry(values, false);
		} catch (AuthenticationException | EntryOutOfRangeException e) {
			Debug.logError(e, this + " failed to create a NewEntry");
			saveError(e, errors);
			return;
		}
		
		// Any exception from reading or submitting goes to
		// EntryFormUtil.defaultSetValuesException. When that returns true, processing stops here.
		try{
	    	defaultSetValues(values, errors, entry);
	    }
	    catch( Exception e){
	    	if(EntryFormUtil.defaultSetValuesException(this, entry, e, errors)){
	    		return;
	    	}
	    }
		// Reached after a successful submit, and also when the exception handler returned false.
		// entry.getResult() supplies the id that is stored.
		ActivityUtil.completeActivity(ctx, entry);
		storeEntryDataInProperties(ctx, entry.getResult(), true);
	}

	/**
	 * Only values under the "edit" prefix are parsed.
	 */
	protected final EditFormParser.EditFormDataForSubmission getEditFormData(GetProperty values){
		return new EditFormParser.EditFormDataForSubmission(ctx, values.getPrefix("edit"));
	}

	/**
	 * The fixed targetId wins. Otherwise the form property is read as a long, with -1 meaning
	 * absent. For example, a stored 42 becomes Engine.atoms.getEntryId(42), and a missing value
	 * gives null, which sends getEntry down the template or new-entry path.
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
	 * Reads the form property "exact", which defaults to false and is passed to the edit builders
	 * as useExact.
	 */
	protected boolean getUseExactVersion() {
		return SimpleProperties.loadBoolean(formProperties().toReadOnly(), "exact", false);
	}

	/**
	 * Same lookup as getTargetId, but under the "template" namespace of the form properties.
	 */
	protected TractionId getTemplateId() {
		if (templateId != null) {
			return templateId;
		}
		if (fqidKey != null) {
			long fqid = SimpleProperties.loadLong(formProperties().toReadOnly().getNamespace("template"), fqidKey, -1);
			if (fqid != -1) {
				return Engine.atoms.getEntryId(fqid);
			}
		}
		return null;
	}

	/**
	 * A null entry means there is no entry to read from (a new entry on read), so defaults fill
	 * the form instead.
	 */
	protected final void defaultGetValues(Map<String, String> defaultValues, GetPutProperty formStore, NewContentEntry entry) {
		if (entry == null) {
			applyDefaults(defaultValues, formStore);
		} else {
			populateForm(defaultValues, formStore, entry);
		}
	}
	protected final void readForm(GetProperty values, NewContentEntry entry) {
		// These flags record whether the form supplied a title or content, so that the configured
		// fallbacks only fill gaps.
		boolean didSetTitle = false;
		boolean didSetContent = false;
	
		EditFormParser.EditFormDataForSubmission formData = getEditFormData(values);
		
		// An empty or null submitted title leaves the entry's title untouched.
		if (StringUtils.isNotEmpty(formData.title)) {
			entry.setTitle(formData.title);
			didSetTitle = true;
		}
		// The submitted content may be wrapped with the configured prepend and append text. A null
		// result leaves the entry's content unchanged.
		String content = getContent(formData, entry);
		if (content != null) {
			entry.setContent(content);
			didSetContent = true;
		}
		
		// Resolves the uploaded file data against this entry before the attachments are read from
		// formData.
		formData.prepareFileData(true, EditFormParser.getExistingNewContentEntryProvider(entry), ctx);
		if( formData.attachments != null ){
			entry.setAttachments(formData.attachments);
		}
		if( formData.childrenEncoded != null ){
			entry.setChildrenEncoded(formData.childrenEncoded);
		}
		if( formData.sectionsEncoded != null ){
			entry.setSectionsEncoded(formData.sectionsEncoded);
		}
		
		// Copies the submitted entry properties, with "_class" singled out in the copy. The entry
		// class is handled separately through setEntryClass.
		GetPutProperty auxstore = entry.getProperties();
		auxstore.copyFrom(formData.entryProperties,  ImmutableSet.of("_class"));

		// force is false here, so the class changes only when the defaults name a custom type or a
		// "_class" property.
		TractionId templateId = getTemplateId();
		if (templateId != null) {
			applyDefaultsForTemplate(entry, values,false,templateId);
		}
		// A project field is honoured only for new entries, so an edit keeps its existing project.
		// The raw key is looked up in values, and the project is resolved by id or name.
		for (String key : getFieldNames()) {
			String edit_key = SimplePropertyNameMapper.ns("edit", key);
			if (edit_key.equals("edit_project") && !(entry instanceof NewEdit)) {
				String project = values.getProperty(key);
				if (project != null) {
					entry.setProject(Engine.atoms.getProjectFromIdOrName(project));
				}
			}
		}
		// Runs after the project loop because the grouper is built for the entry's project. It
		// merges the form values with the existing relationships and with the parsed
		// formData.relationships. Templates are skipped.
		if (!entry.isTemplate() ) {
			ReferenceGrouper refgrouper = new ReferenceGrouper_(ctx, referenceBuckets, entry.getProject());
			entry.setRelationships(refgrouper.getNewRelationships(values, this::getFormFieldNamespaceForReferenceBucket, entry.getRelationships(), formData.relationships));
		}
		
		// Fallback title from the configuration, used only when the form gave none.
		if (!didSetTitle) {
			String defaultTitle = SimpleProperties.loadString(config, "title", null);
			if (defaultTitle != null) {
				entry.setTitle(defaultTitle);
			}
		}
		if (!didSetContent) {
			String defaultContent = SimpleProperties.loadString(config, "content", null);
			if (defaultContent != null) {
				entry.setContent(defaultContent);
			}
		}
		
		entry.setContentFormat(formData.format);
		
		// Submitted attachment URLs become automatic capture options on the entry.
		if (formData.attachurls != null) {
			ClassicMutableAutomaticAttachmentCaptureOptions options = new ClassicMutableAutomaticAttachmentCaptureOptions();
			options.setURIs(formData.attachurls);
			entry.setAutomaticAttachmentCaptureOptions(options);
		}
	}

	/**
	 * Sets form values from an entry. This usually only happens in edit mode.
	 * @param defaultValues
	 * @param formStore
	 * @param entry
	 */
	public final void populateForm(Map<String, String> defaultValues, GetPutProperty formStore, NewContentEntry entry) {
		// Read-only view of the entry properties, used to fill "property_" fields.
		GetProperty entryProperties = entry.getProperties().toReadOnly();
		// Each field name is prefixed with "edit_" and dispatched on. For example,
		// "property_color" becomes "edit_property_color" and reads the entry property "color".
		// Names that match no branch write nothing.
		for (String key : getFieldNames()) {
			String edit_key = "edit_"+key;
			if (edit_key.equals("edit_content")) {
				formStore.putProperty(key, getContent(entry));
			} else if (edit_key.equals("edit_title")) {
				formStore.putProperty(key, entry.getTitle());
			} else if (edit_key.equals("edit_project")) {
				Project proj = entry.getProject();
				if (proj != null) {
					formStore.putProperty(key, String.valueOf(proj.getId()));
				}
			} else if (edit_key.startsWith("edit_property_")) {
				String noprefix = edit_key.substring("edit_property_".length());
				formStore.putProperty(key, entryProperties.getProperty(noprefix));
			} else if (edit_key.equals("edit_attachments")) {
				// Writes the serialized attachment list together with its count and the next
				// attachment number. For example, three attachments give attachments_count "3".
				List<FileData> attachments = entry.getAttachments();
				formStore.putProperty(key, ComplexPropertyList.getSerializationFromList(attachments));
				formStore.putProperty(key+"_count", String.valueOf(attachments.size()));
				formStore.putProperty(key+"_next_number", String.valueOf(entry.getNextAttachmentNumber()));
			} else if (edit_key.equals("edit_children")) {
				formStore.putProperty(key+"_encoded", entry.getChildrenEncoded());
				formStore.putProperty(key+"_count", String.valueOf(entry.getChildrenCount()));
			} else if (edit_key.equals("edit_sections")) {
				formStore.putProperty(key+"_encoded", entry.getSectionsEncoded());
				formStore.putProperty(key+"_count", String.valueOf(entry.getSectionsCount()));
			}
		}
		
		// Relationships are written for every entry, whether new, edited or from a template.
		ReferenceGrouper refgrouper = new ReferenceGrouper_(ctx, referenceBuckets, entry.getProject());
		refgrouper.addRelationships(entry.getRelationships(), formStore);
		
		// Labels come from the template entry when there is a template, with the template defaults
		// forced. Otherwise they come from the journal entry being edited, or from the new entry's
		// own label names.
		TractionId templateId = getTemplateId();
		if (templateId != null) {

            // A null defaultValues is passed through, and getDefaultsLocator then uses only the
            // form-property defaults.
            GetProperty defaultValuesGetProp = null;
			if(defaultValues != null) {
				defaultValuesGetProp = SimpleProperties.asGetProperty(defaultValues);
			}
			applyDefaultsForTemplate(entry, defaultValuesGetProp,true,templateId);
			groupLabels(formStore, templateId);
		} else {
			TractionId editId = getTargetId();
			if (editId != null) {
				groupLabels(formStore, editId);
			} else {
				getLabelGrouper(entry.getProject()).addLabels(entry.getLabelNames(), formStore, this::getFormFieldNamespaceForLabelNameBucket);
			}
		}
		// Only edits receive the edit warnings.
		if (entry instanceof NewEdit) {
			EntryFormUtil.addWarningsForEdit((NewEdit)entry, formStore);
		}
		
	}
	/**
	 * Skips invalid ids. It loads the original entry from the journal and groups its labels into
	 * the form. Any failure is logged rather than thrown, so the form still fills its other
	 * fields.
	 */
	private final void groupLabels(GetPutProperty store, TractionId id) {
		if (!id.isValid()) {
			return;
		}
		try {
			LabelGrouper grouper = new LabelGrouper_(ctx, AbstractEntrySource.getLabelNameBucketsForGrouper(definition), id.getProject());
			Entry entryInJournal = ctx.getJournal().getEntry(id.getOriginal(), ctx.getDefaultJournalRequest());
			groupLabels(store, grouper, grouper.getLabelsFromEntry(entryInJournal, this));
		} catch (Exception e) {
			Debug.logError(e, "label grouping failed");
		}
	}
	private final void groupLabels(GetPutProperty store, LabelGrouper grouper, Collection<? extends LabelName> labels) {
		try {
			if (getFieldNames().contains("todo")) {
				store.putProperty("todo", hasTodo(labels) ? "f" : "t");
				removeTodoAndDoneLabels(labels);
			}
			grouper.addLabels(labels, store, this::getFormFieldNamespaceForLabelNameBucket);
		} catch (Exception e) {
			Debug.logWarning(Debug.forms, e, "Label grouping failed");
		}
	}
	/**
	 * Writes into one store in this order: project, tags, form-property defaults, caller defaults,
	 * cookies, then preferences.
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
	 * The tag specification is the unnamed property of the "tags" namespace, and a blank value
	 * adds nothing. The "projid" value defaults to -1. An invalid project is treated as null, and
	 * unrecognized labels are only printed to the debug log.
	 */
	protected void applyTags(GetProperty tagsProps, GetPutProperty store) {
		String tagsSpec = tagsProps.getProperty(null);
		if (tagsSpec == null || tagsSpec.matches("\\s*")) {
			return;
		}
		Project currentProject = ctx.getSdkFactory().createProject(NativeTypeConversion.stringToInt(tagsProps.getProperty("projid"),-1));
		if (!currentProject.isValid()) {
			currentProject = null;
		}
		try {
			LabelGrouper grouper = new LabelGrouper_(ctx, AbstractEntrySource.getLabelNameBucketsForGrouper(definition), currentProject);
			groupLabels(store, grouper, ctx.getRapidSelector().parseLabelNames(tagsSpec, currentProject));
		} catch (UnrecognizedLabelException e) {
			e.printStackTrace(Debug.log);
		}
	}
	/**
	 * Acts only when overrideCustomEntryTypeFromTemplate allows it. With force true, as in
	 * populateForm, the class is always recomputed. With force false, as in readForm, it is
	 * recomputed only when the defaults name a custom type or a "_class" property.
	 */
	protected void applyDefaultsForTemplate(NewContentEntry entry, 
			GetProperty defaultValues,
			boolean force,
			TractionId usingTemplateId) {
			if (overrideCustomEntryTypeFromTemplate(usingTemplateId)) {
				GetProperty defaultsLoc = getDefaultsLocator(defaultValues);
				String customTypeName = SimpleProperties.loadString(defaultsLoc, "edit_custom_entry_type", null);
				String className = SimpleProperties.loadString(defaultsLoc, "edit_property__class", null);
				if (force || customTypeName != null || className != null) {
					effectiveEntryClass = DefaultParameters.getEffectiveEntryClass(customTypeName, className);
					entry.setEntryClass(effectiveEntryClass);
				}
			}		
	}

	/**
	 * All three conditions must hold: a template id is present, the form property
	 * "superimpose_on_template" is true, and the configuration did not fix the class.
	 * "edit_superimpose_on_template".substring(5) drops the five characters of "edit_".
	 */
	private final boolean overrideCustomEntryTypeFromTemplate(TractionId usingTemplateId){
		if(usingTemplateId == null){
			return false;
		}
		if(!SimpleProperties.loadBoolean(formProperties().toReadOnly(), "edit_superimpose_on_template".substring(5), false)){
			return false;
		}
		if(customTypeComesFromConfiguration){
			return false;
		}
		return true;
	}

	/**
	 * The caller's defaults, with the form-property defaults behind them as fallback.
	 */
	private final GetProperty getDefaultsLocator(GetProperty defaultValues){
		GetProperty fromFormProperties = formPropertyDefaults().toReadOnly();
		if(defaultValues == null){
			return fromFormProperties;
		}
		return defaultValues.withDefaults(fromFormProperties);
	}

	/**
	 * Requires a mutable collection, because both label kinds are removed in place.
	 */
	protected void removeTodoAndDoneLabels(Collection<? extends LabelName> labels) {
		labels.removeIf(LabelName::isToDo);
		labels.removeIf(LabelName::isDone);
	}
	protected static final boolean hasTodo(Collection<? extends LabelName> labels) {
		for (LabelName l:labels) {
			if (l.isToDo()) {
				return true;
			}
		}
		return false;
	}
	/**
	 * Asks the action how it would reclassify the entry, and merges the labels it removes and adds
	 * at index 0 into the given lists without duplicates. A failing action is logged, and the
	 * lists are left unchanged.
	 */
	protected static final void applyActionToEntry(Context context, Entry entry, CustomLabelAction action, ArrayList<LabelName> removes, ArrayList<LabelName> adds) {
		try {
			NewSingleReclassify reclassification = action.getReclassification(entry, entry.getTitleItem());
			SequencedSet<? extends LabelName> removed = reclassification.getRemovedLabels(0);
			SequencedSet<? extends LabelName> added = reclassification.getAddedLabels(0);
			addUnique(removed, removes);
			addUnique(added, adds);
		}
		catch (CustomLabelActionExecuteException e) {
			Debug.logError(e, "custom label action failed for "+action);
		}
	}
	/**
	 * Appends only labels the list does not already contain, keeping the order of first
	 * appearance. For example, list [A] with labels [A, B] becomes [A, B].
	 */
	protected static void addUnique(SequencedSet<? extends LabelName> labels, ArrayList<LabelName> list) {
		for(LabelName label : labels){
			if(!list.contains(label)){
				list.add(label);
			}
		}
	}

	protected void applyCustomAction(Context_ context, Entry entry, GetProperty values, ArrayList<LabelName> removes, ArrayList<LabelName> adds) {
		if (getFieldNames().contains("todo")) {
			boolean isDone = SimpleProperties.loadBoolean(values, "todo", false);
			CustomLabelActionSet actions = context.getJournal().getJournalProperties().getCustomLabelActionSet(context);
			CustomLabelAction action;
			if (isDone) {
				action = actions.getDoneAction();
			} else {
				action = actions.getTodoAction();
			}
			applyActionToEntry(context, entry,action, removes, adds);
		}
	}

    /**
     * A null entry, which the new-entry path returns when no project resolves, raises
     * ConfigurationException. Edits, or the configuration flag separate_reclassify_from_post,
     * submit first and then reclassify. Otherwise the added labels are folded into the new entry
     * before its single submit.
     */
    protected final void defaultSetValues(GetProperty values, GetPutProperty errors, NewContentEntry entry)
    throws SubmitException {
    	if(entry == null){
    		throw new ConfigurationException("Your form does not have enough information to allow the server to set up an entry or update. It may be missing a \"project\" (space) field.");
    	}
    	readForm(values,entry);

		if (entry instanceof NewEdit || SimpleProperties.loadBoolean(config, "separate_reclassify_from_post", false)) {
			submitEntryAndReclassify(values, entry);
		} else {
			submitEntryWithLabels(values, entry);
		}
    }
    /**
     * A custom class uses its "object_single_text", falling back to its display name.
     */
    protected final String getNewEntryText() {
        if(!effectiveEntryClass.isDefault()){
        	return i18n.core("New_object", new String[] {SimpleProperties.loadString(effectiveEntryClass.getConfiguration(), "object_single_text", effectiveEntryClass.getDisplayName())});
        } else{
        	return i18n.core("gwtrpc_new_entry");
        }
    }
    /**
     * A custom class uses its "object_single_indefinite_text", falling back to the core default
     * object text.
     */
    protected final String getEditEntryText() {
        if(!effectiveEntryClass.isDefault()){
        	return i18n.core("Edit_object", new String[] {SimpleProperties.loadString(effectiveEntryClass.getConfiguration(), "object_single_indefinite_text", i18n.core("object_single__default"))});
        } else{
        	return i18n.core("gwtrpc_edit_entry");
        }
    }
    /**
     * The entry does not exist yet, so the form labels are compared against the entry at
     * project.getEntryId(0). Only the computed additions are applied, converted to rapid-selector
     * strings relative to the project.
     */
    private TractionId submitEntryWithLabels(GetProperty values, NewContentEntry entry) throws SubmitException {
		Project_ project = (Project_) entry.getProject();
		TractionId baseId = project.getEntryId(0);
		ArrayList<LabelName> removes = new ArrayList<LabelName>();
		ArrayList<LabelName> adds = new ArrayList<LabelName>();
		determineLabelsForReclassify(values, baseId, removes, adds);
		
		if (!adds.isEmpty()) {
			List<String> labels = entry.getLabels();
			ArrayList<String> newlabels = new ArrayList<String>(labels);
			for (LabelName a:adds) {
				newlabels.add(a.getRapidSelectorFormat(project));
			}
			entry.setLabels(newlabels);
		}
		
		TractionId id = entry.submit();
		logNewEntry(entry, id);
		return id;
    }
	/**
	 * The message names the entry only; id is not included.
	 */
	private final void logNewEntry(NewContentEntry entry, TractionId id){
		Debug.logInfo("Successfully submitted " + entry + " received via forms interface.");
	}
    /*
     * Submits the entry first, then applies the label changes with a separate NewSingleReclassify
     */
    private TractionId submitEntryAndReclassify(GetProperty values, NewContentEntry entry) throws SubmitException {
		// Submits first, so the label comparison below runs against the stored entry's labels.
		// Label failures are only logged, and the id is still returned.
		TractionId id = entry.submit();
		logNewEntry(entry, id);
		
		
		ArrayList<LabelName> removes = new ArrayList<LabelName>();
		ArrayList<LabelName> adds = new ArrayList<LabelName>();
		determineLabelsForReclassify(values, id, removes, adds);
		
		// Skips the reclassify when nothing changed. Removals are queued before additions on index
		// 0.
		if (!adds.isEmpty() || !removes.isEmpty()) {
			try {
				NewSingleReclassify recat = ctx.getSdkFactory().createNewSingleReclassify(id);
				for (LabelName r:removes) {
					recat.remove(0, r);
				}
				for (LabelName a:adds) {
					recat.add(0, a);
				}
				recat.submit();
			}
			catch (NoLabelChangesException e) {
				Debug.logWarning(Debug.forms, e, "No label changes to be performed?");
			}
			catch (Exception e) {
				Debug.logWarning(Debug.forms, e, "Label changes failed");
			}
		}
		return id;
    }
	protected void determineLabelsForReclassify(GetProperty values, TractionId baseId, ArrayList<LabelName> removes, ArrayList<LabelName> adds) {
    	try {
	    	LabelGrouper grouper = new LabelGrouper_(ctx, AbstractEntrySource.getLabelNameBucketsForGrouper(definition), baseId.getProject());
			Entry entryInJournal = Engine.meta.getEntryInfo(baseId.getOriginal().getFqid()).getEntry(ctx.jreq());
			Collection<LabelName> labelNames = grouper.getLabelsFromEntry(entryInJournal, this);
			grouper.computeReclassify(labelNames, values, this::getFormFieldNamespaceForLabelNameBucket, removes, adds);
			applyCustomAction(ctx, entryInJournal, values, removes, adds);
    	} catch (Exception e) {
    		Debug.logWarning(Debug.forms, e, "Failed to determine labels for reclassify operation");
    	}
	}
	/**
	 * fqidKey is written only when it is still empty, so an existing value is kept. The id and URL
	 * are always written. When requested, the start date is formatted with the URL date format in
	 * the thread's time zone.
	 */
	protected void storeEntryDataInProperties(Context context, TractionId id, boolean addStartDate){
		if (fqidKey != null && formProperties().getProperty(fqidKey) == null){
			formProperties().putProperty(fqidKey, String.valueOf(id.getFqid()));
		}
		formProperties().putProperty("new_entry_id", id.getOriginal().toString());
		formProperties().putProperty("new_entry_url", context.getUrl().getUrlGenerator().singleEntry(id.getOriginal()));
		if (addStartDate) {
			try {
				Journal journal = context.getJournal();
				Entry entry = journal.getEntry(id, context.getDefaultJournalRequest());
				EntryClass entryClass = entry.getEntryClass();
				Date startDate = DateUtil.getLocalStartTime(entryClass.getConfiguration(), entry.getProperties(), ThreadLocalData.getTimeZone());
				
				if (startDate != null) {
					formProperties().putProperty("new_entry_sdate", DateFormats.getUrlDateFormat().format(startDate));
				}
			} catch (AuthenticationException | JournalException e) {
				Debug.logWarning(Debug.forms, e, "Unable to set start date from new entry "+id);
			}
		}
	}
	/**
	 * Priority is target, then template, then a fresh entry. For example, a form with both a
	 * target id and a template id produces an edit.
	 */
	protected NewContentEntry getEntry(GetProperty values,boolean forGetValue) 
	throws EntryOutOfRangeException, AuthenticationException {
		TractionId id = getTargetId();
		if (id != null) {
			return getNewEdit(values, forGetValue, id, getUseExactVersion());
		}
		else {
			TractionId templateId = getTemplateId();
			if (templateId != null) {
				return getNewEntryFromTemplate(values, forGetValue, templateId);
			}
			else {
				return getNewEntry(ctx, values, forGetValue);
			}
		}
	}
	/**
	 * Returns null on read and when no project resolves. "edit_property_".substring(5) + "_class"
	 * yields "property__class", which is checked together with "custom_entry_type" to override the
	 * class.
	 */
	protected final NewContentEntry getNewEntry(Context context, GetProperty values, boolean forGetValue) 
	throws AuthenticationException {
		if(forGetValue){
			return null;
		}
		Project_ project = getProject(values);
		if (project != null) {
			NewEntry entry = context.getSdkFactory().createNewEntry(project);
			if (!customTypeComesFromConfiguration && values != null) {
				String customTypeName = values.getProperty("custom_entry_type");
				String className = values.getProperty("edit_property_".substring(5)+"_class");
				if (customTypeName != null || className != null) {
					effectiveEntryClass = DefaultParameters.getEffectiveEntryClass(customTypeName, className);
				}
			}
			entry.setEntryClass(effectiveEntryClass);
			return entry;
		}
		else {
			return null;
		}
	}
	
	/**
	 * The content format comes from the user's preferences. The read path builds a read-only edit
	 * through NewEdit_ instead of a submittable edit.
	 */
	protected final NewEdit getNewEdit(GetProperty values,boolean forGetValue, TractionId id, boolean useExact) 
	throws AuthenticationException {
		NewContentEntry.ContentFormat contentFormat = ctx.getPersonal().getPreferences().getDefaultContentFormat();
		if(forGetValue) {			
			return NewEdit_.createEditForRead(ctx, id, contentFormat, useExact);
		}
		return ctx.sdkFactory().createNewEntryEdit(id, contentFormat, useExact);
	}
	
	/**
	 * forGetValue does not change what is built here. A journal failure is logged, and null is
	 * returned.
	 */
	protected final NewEntry getNewEntryFromTemplate(GetProperty values,boolean forGetValue, TractionId templateId) 
	throws AuthenticationException {
		NewContentEntry.ContentFormat contentFormat = ctx.getPersonal().getPreferences().getDefaultContentFormat();
		try {
			NewEntry entry = ctx.getSdkFactory().createNewEntryFromEntry(getProject(values), 
			RequestedTemplate.getInstance(templateId, false, contentFormat));
			if (!customTypeComesFromConfiguration && values != null) {
				String customTypeName = values.getProperty("custom_entry_type");
				String className = values.getProperty("edit_property_".substring(5)+"_class");
				if (customTypeName != null || className != null) {
					effectiveEntryClass = DefaultParameters.getEffectiveEntryClass(customTypeName, className);
				}
			}
			entry.setEntryClass(effectiveEntryClass);
			return entry;
		}
		catch (JournalException e) {
			Debug.logWarning(Debug.forms, e, "Failed to load entry from template");
			return null;
		}
	}

	/**
	 * Looks in the values' "project" first, then the defaults' "proj", then the numeric "projid".
	 * "projid" is consulted only when "proj" is absent. For example, with no "proj" and projid 7,
	 * it calls Engine.atoms.getProject(7).
	 */
	public Project_ getProject(GetProperty values) {
		Project_ project = null;
		if (values != null) {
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
	 * Strips the configured prepend text, then the configured append text, so the form shows only
	 * the user's own text. Blank content is returned unchanged.
	 */
	protected String getContent(NewContentEntry entry){
		String content =  entry.getContent();
		if (StringUtils.isBlank(content)){
			return content;					    
		}
		
		//remove the prepended text if it is present
		String prependContent = SimpleProperties.loadString(config,"content_prepend");
		if(prependContent != null){
			content = getContentWithoutPrepend(content,prependContent);
		}
		
		//remove the appended text if it is present
		String appendContent = SimpleProperties.loadString(config,"content_append");
		if(appendContent != null){
			content = getContentWithoutAppend(content,appendContent);
		}

		return content;
	}
	
    /**
     * The reverse of getContent(entry): it wraps the submitted content with the configured text,
     * taking the entry's existing content into account. The prepend is applied first, and the
     * append is then applied to that result.
     */
    protected String getContent(EditFormParser.EditFormDataForSubmission formdata, NewContentEntry entry){
		String content =  formdata.content;
				
		String prependContent = SimpleProperties.loadString(config,"content_prepend");
		if(prependContent != null){
			content = getContentWithPrepend(entry.getContent(),content,prependContent);
		}
		
		String appendContent = SimpleProperties.loadString(config,"content_append");
		if(appendContent != null){
			content = getContentWithAppend(entry.getContent(),content,appendContent);
		}

		return content;
	}
    
    /**
     * These four helpers delegate directly to EditContentModificationUtil, so subclasses share its
     * prepend and append handling.
     */
    protected final String getContentWithoutPrepend(String content,String prependContent){
    	return EditContentModificationUtil.getContentWithoutPrepend(content, prependContent);
    }
    
    protected final String getContentWithoutAppend(String content,String appendContent){
    	return EditContentModificationUtil.getContentWithoutAppend(content, appendContent);
    }
    
    protected final String getContentWithPrepend(String existingContent,String newContent,String prependContent){
    	return EditContentModificationUtil.getContentWithPrepend(existingContent, newContent, prependContent);
    }
    
    protected final String getContentWithAppend(String existingContent,String newContent,String appendContent){
    	return EditContentModificationUtil.getContentWithAppend(existingContent, newContent, appendContent);
    }
}
