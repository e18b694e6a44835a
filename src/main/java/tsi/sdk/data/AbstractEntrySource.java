/*
 * Turns form posts into new or edited content entries and fills forms back from such entries, as
 * an abstract data source that subclasses complete. On display, getValues layers form properties,
 * defaults, cookies, preferences and the form store into base values. It then creates a
 * NewContentEntry, reads the form into it through a ValuesSink when allowed, and writes fields
 * back to the store through a ValuesSource. On post, setValues resolves the project, creates a
 * fresh entry, reads the form into it, lets a hook veto, submits through a SubmitStrategy, then
 * completes the activity, copies related entries and calls onSuccessfulSubmission. The newEntry
 * field is only set by getValues, so getPersonalDraft sees a draft only after getValues has run.
 */
package tsi.sdk.data;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.User;
import com.bralatix.sdk.data.DataSourceFactory;
import com.bralatix.sdk.data.EntryDataSource;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.data.FormFactory;
import com.bralatix.sdk.data.ReferenceBucket;
import com.bralatix.sdk.data.ReferenceGrouper;
import com.bralatix.sdk.edit.MailReply;
import com.bralatix.sdk.edit.NamingCollisionException;
import com.bralatix.sdk.edit.NewContentEntry;
import com.bralatix.sdk.edit.NewEdit;
import com.bralatix.sdk.edit.NewNormalContentEntry;
import com.bralatix.sdk.edit.PageNameState;
import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.edit.PersonalDraftType;
import com.bralatix.sdk.file.FileData;
import com.bralatix.sdk.file.IFileData;
import com.bralatix.sdk.form.EditFormParser;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.list.ListContext;
import com.bralatix.sdk.list.StandardListType;
import com.bralatix.sdk.mail.AddressException;
import com.bralatix.sdk.mail.MailConfigurationException;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.ActivityUtil;
import com.bralatix.sdk.util.FileUtil;
import com.bralatix.sdk.util.HtmlUtil;
import com.bralatix.sdk.util.MailUtil;
import com.bralatix.sdk.util.OrderedListUtil;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;
import core.traction.journal.draft.EntryPersonalDraftType;
import core.traction.sdk.edit.RelatedEntryCopier;
import core.traction.sdk.edit.RelatedEntryCopyOperation;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import tsi.config.ConfigurationManager;
import tsi.sdk.Context_;
import tsi.sdk.data.entry.DefaultParameters;
import tsi.sdk.data.entry.EntryFormUtil;
import tsi.sdk.data.entry.EntrySourceOperation;
import tsi.sdk.data.entry.EntrySourceOperationType;
import tsi.sdk.data.entry.NewEntryValuesSink;
import tsi.sdk.data.entry.NewEntryValuesSource;
import tsi.sdk.data.entry.SeparateTagChangesFromMainEntrySubmitStrategy;
import tsi.sdk.data.entry.SubmitStrategy;
import tsi.sdk.data.entry.TagsWithMainEntrySubmitStrategy;

/**
 * Subclasses must implement onSuccessfulSubmission and may override the protected hooks
 * (onNewEntryReadyToSubmit, getRelatedEntryCopySource, onAfterGetValues, the sink and source
 * factories) to change how posts are read and submitted.
 */
public abstract class AbstractEntrySource extends AbstractDataSource implements EntryDataSource {

	/**
	 * Fallback source name returned by getDefaultEntrySourceName when the factory lists sources
	 * but none of them is backed by an EntrySourceFactory.
	 */
	public static final String DEFAULT_SOURCE_NAME_ENTRY = "entry";

  /**
   * Form property whose non-blank value getListContextId returns as is, taking precedence over any
   * worklist property.
   */
  public static final String FORM_DEFINITION_PROP_NAME_LIST_CONTEXT = "listctx";

	/**
	 * Operation, entry class and id key a concrete source is built from; getParameters produces
	 * one from the form definition, or null when no entry source configuration exists.
	 */
	public interface Parameters {
		EntrySourceOperation getOperation();

		EntryClass getEffectiveEntryClass();

		String getFqidKey();
	}

	/**
	 * The value is a project id or name, resolved through Engine.atoms.getProjectFromIdOrName in
	 * getPostProjectFromValues.
	 */
	public static final String PROP_PROJECT = "project";

	public static final String PROP_TITLE = "title";

	public static final String PROP_CONTENT = "content";

	public static final String PROP_ATTACHMENTS = "attachments";

	public static final String PROP_GOAL = "goal";

	public static final String PROP_MILESTONE = "milestone";

	public static final String PROP_TODO = "todo";

	/**
	 * Source property names for entry properties of new entries.
	 */
	public static final String PROP_NAMESPACE_ENTRY_PROPERTY = "property";

	/**
	 * Namespace for explicit properties indicating that a field shouldn't be initialized with template values when creating an entry from a template.
	 */
	public static final String PROP_NAMESPACE_TEMPLATE_IGNORE = "template_ignore_field";

	/**
	 * A special entry property value that stands for {@code null}.
	 */
	public static final String ENTRY_PROPERTY_VALUE_NULL = "%NULL!";

	/**
	 * Marks a task title as a separator request when it is the last character; for example a task
	 * titled "Phase 1:" posted with a list context is submitted as a separator titled "Phase 1".
	 */
	public static final char AUTO_SEPARATOR_TITLE_CHAR = ':';

	/**
	 * Fields that are read into an implicit separator entry.
	 */
	private static final Set<String> USE_SEPARATOR_FORM_KEYS =
			ImmutableSet.of(PROP_PROJECT, PROP_CONTENT, PROP_TITLE, PROP_ATTACHMENTS);

	/**
	 * Returns null whenever getEntrySourceConfiguration finds no usable source, so each caller
	 * below checks for null before using the parameters.
	 */
	public static final Parameters getParameters(Context context, FormDefinition definition) {
		GetProperty entrySourceConfig = getEntrySourceConfiguration(definition);
		if (entrySourceConfig == null)
			return null;

		// The two fixed strings are passed through to DefaultParameters unchanged, together with
		// the form properties of the definition.
		return new DefaultParameters(context, entrySourceConfig, definition.getFormProperties(), "fqid", "exact");
	}

	public static final EntryClass getExpectedEntryClass(Context context, FormDefinition definition) {
		Parameters params = getParameters(context, definition);
		if (params == null)
			return null;
		return params.getEffectiveEntryClass();
	}

	/**
	 * Only operations whose type reports isEdit have an edit target; new entries and other
	 * operations yield null.
	 */
	public static final TractionId getExpectedEditTarget(Context context, FormDefinition definition) {
		Parameters params = getParameters(context, definition);
		if (params == null)
			return null;

		EntrySourceOperation operation = params.getOperation();

    if (operation.getType().isEdit())
      return operation.getTarget().getId();
    else
      return null;
  }
  
  /**
   * Gets the configuration for the entry form factory for the entry source
   */
  public static final GetProperty getEntrySourceConfiguration(FormDefinition definition) {
  	FormFactory formFactory = definition.getFormFactory();
  	Configuration formFactoryConfig = formFactory.getConfiguration();
  	// An empty configured name is turned into null by defaultIfEmpty, so it is treated the same as
  	// a missing one and triggers the default lookup below.
  	String entrySourceName = StringUtils.defaultIfEmpty(
        SimpleProperties.loadString(formFactoryConfig, "source_name_entry", null),
        null);
  	List<String> sourceNames = formFactory.getSources();
  	
  	// Now determine the correct source name to use for the entry source if none was configured
  	if (entrySourceName == null) {
  		// Example: with no configured name and sources ["user", "task"] where only "task" has an
  		// EntrySourceFactory, "task" is chosen.
  		entrySourceName = getDefaultEntrySourceName(sourceNames);
  	}
  	
  	// Guards against a configured or fallback name that is not among the form's sources; with an
  	// empty source list the default is null, contains(null) is false and null is returned.
  	if (!sourceNames.contains(entrySourceName))
  		return null;
  	
  	// Get the configuration for the source
  	return formFactoryConfig.getNamespace(entrySourceName);
  }

	/**
	 * Gets a project supplier for the properties in {@code formValues}. The project is retrieved from this <em>post</em>'s
	 * {@link #PROP_PROJECT} property. If the project doesn't exist or the user doesn't have access to it, this supplies {@code null}.
	 *
	 * @param context the user Context to check access against
	 * @param formValues the form properties to load from
	 * @return the supplier
	 * @see #getPostProjectFromValues(GetProperty)
	 */
	public static final Supplier<Project> getStandardProjectSupplier(Context context, GetProperty formValues) {
		// The project is resolved and the access check repeated on each get() call, not once when
		// the supplier is created; the cast requires the context to be a Context_ instance.
		return () -> {
			Project ret = getPostProjectFromValues(formValues);
			if (ret != null && ((Context_) context).security().checkAccessQ(ret))
				return ret;
			return null;
		};
	}

	/**
	 * Gets a supplier of the target named user account for the specified values.
	 *
	 * @param formProperties the {@link SimpleProperties} instance with the same semantics of a form post for input
	 * @return the supplier
	 * @see UserSourceFactory#getTargetNamedUserAccount(GetProperty)
	 */
	public static final Supplier<User> getStandardUserSupplier(GetProperty formProperties) {
		// Deferred the same way: the named user account is looked up only when get() is called.
		return () -> UserSourceFactory.getTargetNamedUserAccount(formProperties);
	}

	public static boolean hasAutoSeparatorDirective(String title) {
		return StringUtil.endsWith(title, AUTO_SEPARATOR_TITLE_CHAR);
	}

	/**
	 * Configuration namespace of this entry source, read for default title, default content and
	 * the separate_reclassify_from_post flag.
	 */
	protected final GetProperty config;

	protected final EntrySourceOperation operation;

	protected final List<ReferenceBucket> referenceBuckets;

	protected final EntryClass effectiveEntryClass;

	/**
	 * Set by getValues and read by getValuesImpl and getPersonalDraft; getNewEntry and loadDraft
	 * build their own entries and leave this field untouched.
	 */
	protected NewContentEntry newEntry;

	/**
	 * params must not be null because getOperation is called on it, so a null result from
	 * getParameters has to be handled before construction.
	 */
	public AbstractEntrySource(Context context, Configuration sourceFactoryConfig, FormDefinition definition, GetProperty config, Parameters params) {
		super(context, sourceFactoryConfig, definition);

		this.config = config;

		this.operation = params.getOperation();
		this.referenceBuckets = definition.getReferenceBuckets();
		this.effectiveEntryClass = params.getEffectiveEntryClass();
	}

	@Override
	public boolean isReadOnly() {
		return false;
	}

  @Override
  public final void getValues(Map<String, String> defaultValues, GetPutProperty formStore) {
    // Base values are built from a read-only view of the store, while the store itself is passed
    // on so populateForm can write into it.
    GetProperty baseValues = getBaseValues(defaultValues, formStore.toReadOnly());
    try {
	  // Must be assigned before getValuesImpl runs, because that method works on this field rather
	  // than on a parameter.
	  this.newEntry = getNewEntryForGetValues(baseValues);
		getValuesImpl(baseValues, formStore);

    } catch (JournalException | AuthenticationException | NamingCollisionException | MailConfigurationException e) {
			// The checked exceptions of entry creation and mail setup are rethrown wrapped in a
			// MessageException.
			throw new MessageException(e);
    }
  }

	@Override
	public void setValues(GetProperty values, GetPutProperty errors) {
		// Cookie and preference values are saved first, so they are kept even when one of the
		// later steps returns early.
		setCookieValues(values);
		setPreferenceValues(values);

		Project postProject = getPostProjectForSetValues(values);

		// New entries need a resolvable project, while edits carry their own target, so only
		// non-edit operations fail here with a ConfigurationException.
		if (!operation.getType().isEdit() && postProject == null)
			throw new ConfigurationException("This form does not have enough information to allow the server to set up an entry or update. "
			                                 + "It may be missing a \"" + PROP_PROJECT + "\" (space) field.");

	  NewContentEntry entry;
	  try {
	  	// A fresh entry is created for every post; creation failures are logged, recorded in
	  	// errors and end the method before anything is submitted.
	  	entry = EntryFormUtil.createNewEntry(ctx, operation, postProject);

	  } catch (AuthenticationException | JournalException | NamingCollisionException | RuntimeException e) {
	  	Debug.logError(e, this + " failed to create a NewEntry");
	  	saveError(e, errors);
	  	return;
	  }

	  try {
		  // forSubmit is true, which lets getValuesSink choose the separator sink when the post is
		  // an implicit task list separator.
		  readForm(getValuesSink(entry, true, values), getFieldNames(), values);

		  // A false result from the hook stops the post silently before submission; any messages
		  // are the hook's job to put into errors.
		  if (!onNewEntryReadyToSubmit(entry, values, errors)) {
		  	return;
		  }

  		SubmitStrategy submitStrategy = getSubmitStrategy(entry, values);
    	submitStrategy.submit(entry);

    } catch (Exception e) {
    	// When defaultSetValuesException returns false, execution continues with the post-submit
    	// steps below despite the exception.
    	if (EntryFormUtil.defaultSetValuesException(this, entry, e, errors)) {
    		return;
	  	}
    }

    // These steps run in a fixed order after submission: activity completion, logging, related
    // entry copying, then the subclass hook.
    ActivityUtil.completeActivity(ctx, entry);

    logNewEntry(entry);

    copyRelatedEntries(values, entry, errors);
    onSuccessfulSubmission(values, entry, errors);
	}

  @Override
  public String getDraftDisplayTitle(GetProperty values) {
  	// A title derived from the form fields wins; otherwise the operation type supplies a default
  	// title for the effective entry class.
  	String fromFormData = EntryFormUtil.getDraftDisplayTitleFromFormField(ctx, getFieldNames(), values);
  	if (fromFormData != null)
  		return fromFormData;
  	return operation.getType().getDefaultTitle(effectiveEntryClass);
  }
  
  @Override
  public PersonalDraftType getDraftType(GetProperty values) {
  	// Non-default entry classes get a class-specific draft type so drafts stay tied to their
  	// class; the default class shares one instance.
  	if (!effectiveEntryClass.isDefault())
  		return EntryPersonalDraftType.forEntryClass(effectiveEntryClass);
  	return EntryPersonalDraftType.getDefaultInstance();
  }
  
  @Override
  public PersonalDraft getPersonalDraft(GetProperty formValues) {
  	// Returns null until getValues has set newEntry, and also when that entry is not a
  	// NewNormalContentEntry.
  	if (newEntry instanceof NewNormalContentEntry) {
  		NewNormalContentEntry normal = (NewNormalContentEntry) newEntry;
  		return normal.getPersonalDraft();
  	}
	  return null;
  }

  @Override
  public final List<String> getTempFilePaths(GetProperty values) {
  	// Attachments are parsed from the "edit"-prefixed values; only references to temporary files
  	// with a non-null resource path are returned.
  	List<FileData> attachments = getAttachments(values);
  	if (attachments == null)
  		return Collections.<String>emptyList();
  	return attachments.stream()
  	.filter(IFileData::isReferenceToTempFile)
  	.map(FileData::getFileResourcePath)
  	.filter(Objects::nonNull)
  	.collect(Collectors.<String>toList());
  }
  
  /**
   * Gets dependent values as a map of property names to values.
   */
  @Override
  public Map<String, String> getUpdatedDependentValues(GetProperty currentValues, String modifiedFieldName) {
		// Updates are written through the property view into this map, so the returned map holds
		// only the fields populateForm wrote for the dependent field names.
		Map<String, String> ret = new HashMap<String, String>();
  	GetPutProperty updates = SimpleProperties.asGetPutProperty(ret);

  	try {
      // A throwaway entry is built for each call, and the sink is created with forSubmit false and
      // the modified key, so content stays unconverted and a names-dialog change can force the
      // title.
      NewContentEntry entry = EntryFormUtil.createNewEntry(ctx, operation, getPostProjectForGetValues(currentValues));
      readForm(getValuesSink(entry, false, modifiedFieldName), getFieldNames(), currentValues);

      updateDependentFields(entry, currentValues, updates, modifiedFieldName);
      return ret;

  	} catch (JournalException | AuthenticationException | NamingCollisionException | MailConfigurationException e) {
  		throw new TractionRuntimeException(e);
  	}
  }
  
  @Override
  public void cleanupCanceled(GetProperty values) {
  	// Deletes the temporary attachment files of the cancelled form and cancels the operation's
  	// activity; for edits the project passed is null.
  	FileUtil.deleteTemporaryFiles(ctx, getAttachments(values));
  	operation.cancelActivity(ctx, getPostProjectForGetValues(values));
  }
  
  /**
   * Creates the new entry for the given values and reads the form into it.
   */
  @Override
  public final NewContentEntry getNewEntry(Map<String, String> defaultValues, GetPutProperty formStore) throws AuthenticationException, JournalException, NamingCollisionException {
  	// Uses the same base values as getValues but always reads the form, whereas getValues skips
  	// reading for edits and copies with an empty store.
  	GetProperty baseValues = getBaseValues(defaultValues, formStore.toReadOnly());
    NewContentEntry newEntry = getNewEntryForGetValues(baseValues);
    // The null is cast to GetProperty to select that overload; with forSubmit false it falls
    // through to the plain EntrySourceNewEntryValuesSink.
    readForm(getValuesSink(newEntry, false, (GetProperty) null), getFieldNames(), baseValues);
    return newEntry;
  }
  
  @Override
  public final EntryClass getCreatesEntryClass() {
  	return effectiveEntryClass;
  }

  @Override
  public final NewContentEntry loadDraft(PersonalDraft sdkDraft) throws AuthenticationException, JournalException, NamingCollisionException {
  	// The draft's properties are combined with a layer that supplies the draft content under the
  	// content property, so the content field is read like a posted value.
  	GetProperty properties = sdkDraft.withDefaults(SimpleProperties.asGetProperty(
  			ImmutableMap.<String, String>of(PROP_CONTENT, sdkDraft.getContent())
  			));
  	
	  NewContentEntry newEntry = getNewEntryForGetValues(properties);
	  readForm(getValuesSink(newEntry, false, (GetProperty) null), getFieldNames(), properties);
	  
	  return newEntry;
  }

	/**
	 * Fills the given map in place: label name fields first, then every field via populateForm;
	 * passing didReadForm false applies template-ignore filtering to template-based entries.
	 */
	public void populateFormForClassicSaveDraft(NewContentEntry entry, HashMap<String, String> formValues) {
		GetPutProperty formStore = SimpleProperties.asGetPutProperty(formValues);
		GetProperty baseValues = getBaseValues(new HashMap<String, String>(), formStore.toReadOnly());
		EntryFormUtil.setLabelNameFields(getContext(), entry, formProperties().toReadOnly(), this, baseValues, formStore);
		populateForm(getValuesSource(entry, formStore.toReadOnly(), baseValues), getFieldNamesForPopulateForm(false, entry), formStore);
	}

  /**
   * Combines the form properties, the given default values, the cookie values, the preference values and the form store.
   */
  protected final GetProperty getBaseValues(Map<String, String> defaultValues, GetProperty formStore) {
  	
    // Layers are passed in the order form properties, defaults, cookies, preferences, store;
    // EntryFormUtil decides how they combine.
    return EntryFormUtil.getFormValuesWithDefaults(getFormDefinition().getFormProperties().toReadOnly(), defaultValues, getCookieValues(), getPreferenceValues().toReadOnly(), formStore);
  }

	/**
	 * Gets the NewContentEntry for {@link #getValues(Map, GetPutProperty)} on the given Context, taking the entry operation into account.
	 */
	protected NewContentEntry getNewEntryForGetValues(GetProperty baseValues)
  throws NamingCollisionException, AuthenticationException, JournalException {
		// For edit operations the project is null, and createNewEntry is left to build the edit
		// from the operation.
		return EntryFormUtil.createNewEntry(getContext(), operation, getPostProjectForGetValues(baseValues));
	}

	/**
	 * Because && binds tighter than ||, an EDIT or COPY with an empty store returns false, while
	 * the same operation with stored values returns true.
	 */
	protected boolean shouldReadForm(GetProperty formStore) {
    // New entries always read the form; edits and copies only when the form store already holds values
    return !operation.getType().isEdit() && !operation.getType().isCopy() || !formStore.isEmpty();
	}
	
	protected void updateDependentFields(NewContentEntry entry, GetProperty currentValues, GetPutProperty updates, String modifiedKey) {
  	// Neither defaults nor a form store are passed, so only form properties, cookies and
  	// preferences feed the base values for dependent updates.
  	GetProperty baseValues = getBaseValues(null, null);
		populateForm(getValuesSource(entry, currentValues, baseValues), getFieldNamesForUpdateDependentFields(modifiedKey), updates);
	}
	
	protected Set<String> getFieldNamesForPopulateForm(boolean didReadForm, NewContentEntry entry) {
		Set<String> fieldNames = getFieldNames();
		Set<String> useFieldNames;
		// Every field is populated when the form was read or the entry is not from a template.
		if (didReadForm || !entry.isFromTemplate()) {
		  useFieldNames = new LinkedHashSet<String>(fieldNames);
		
		} else {
			// The form was not read and the entry comes from a template;
			// get fields from the form, except those ignoring the template
			useFieldNames = new LinkedHashSet<String>(fieldNames);
		  // Drops each field whose template_ignore_field.<name> flag is true; for example a
		  // template-based entry with template_ignore_field.title=true does not get its title
		  // filled from the template.
		  useFieldNames.removeIf(getTemplateIgnoreProperties()::getBooleanProperty);
		}

	  return useFieldNames;
	}
	
	protected GetProperty getTemplateIgnoreProperties() {
		return getFormDefinition().getFormProperties().toReadOnly().getNamespace(PROP_NAMESPACE_TEMPLATE_IGNORE);
	}
	
	protected final Set<String> getFieldNamesForUpdateDependentFields(String modifiedFieldName) {
		// A field with no recorded dependents causes every field to be recomputed rather than
		// none.
		Set<String> forKey = getFieldValueDependencies().get(modifiedFieldName);
		if (forKey == null)
			return getFieldNames();
		return forKey;
	}

  protected ValuesSource getValuesSource(NewContentEntry entry, GetProperty formValues, GetProperty baseValues) {
    return new EntrySourceNewEntryValuesSource(entry, formValues, baseValues);
  }

  protected ValuesSink getValuesSink(NewContentEntry entry, boolean forSubmit, GetProperty values) {
    // The separator sink is used only on submit; display and dependent-field reads always use the
    // general sink.
    if (forSubmit && isImplicitNewTaskListSeparator(entry, values)) {
    	return new ImplicitNewTaskListSeparatorNewEntryValuesSink(entry);
    }

    return getValuesSink(entry, forSubmit, (String) null);
  }

  protected ValuesSink getValuesSink(NewContentEntry entry, boolean forSubmit, String modifiedKey) {
  	return new EntrySourceNewEntryValuesSink(entry, forSubmit, modifiedKey);
  }

  /**
   * A new task with a list context whose title ends with {@link #AUTO_SEPARATOR_TITLE_CHAR} is submitted as a separator instead.
   */
  protected final boolean isImplicitNewTaskListSeparator(NewContentEntry entry, GetProperty values) {
    // Forms built by a factory named "separator" already create separators, so they never take the
    // implicit path.
    if ("separator".equals(getFormDefinition().getFormFactory().getName())) {
    	return false;
    }

  	// If it's an edit or a MailReply, it's not implicit.
  	if ((entry instanceof NewEdit) || (entry instanceof MailReply)) {
  		return false;
  	}

    // This form may implicitly separate if it's a single task and has a directive character at the end of the title text.
    if ("task".equals(effectiveEntryClass.getName())
        && getListContextId(values) != null
        && hasAutoSeparatorDirective(SimpleProperties.loadTrimmedOrEmpty(values, PROP_TITLE))) {
    	return true;
    }

    return false;
  }

  /**
  * Gets the list context from the form properties, either given directly or as an editable "worklist" value.
  */
  protected String getListContextId(GetProperty values) {
    String anyListContextSpec = SimpleProperties.loadString(definition.getFormProperties(), FORM_DEFINITION_PROP_NAME_LIST_CONTEXT);
    if (StringUtils.isNotBlank(anyListContextSpec)) {
			return anyListContextSpec;
    }

  	// Falls back to a worklist spec in the form properties, which is used only when the current
  	// user can edit that list; its name, not the raw spec, is returned.
  	String worklistContextSpec = definition.getFormProperties().getProperty(StandardListType.WORKLIST.getName());
  	if (StringUtils.isBlank(worklistContextSpec)) {
      return null;
    }

  	ListContext worklist = ctx.getSdkFactory().createListContext(StandardListType.WORKLIST, worklistContextSpec);
  	if (worklist.checkEditQ(ctx))
  		return worklist.getName();

  	return null;
  }

	protected boolean onNewEntryReadyToSubmit(NewContentEntry entry, GetProperty values, GetPutProperty errors) {
		return true;
	}

	protected SubmitStrategy getSubmitStrategy(NewContentEntry entry, GetProperty values) {
		// Implicit separators bypass tag handling entirely and are submitted plainly.
		if (isImplicitNewTaskListSeparator(entry, values)) {
  		return SubmitStrategy.PLAIN_SUBMIT;
		}

  	// Otherwise tag changes are submitted either separately from or together with the main entry,
  	// using a label grouper for the entry's project.
  	if (separateReclassifyFromPost()) {
  		return new SeparateTagChangesFromMainEntrySubmitStrategy(ctx, this, values, getLabelGrouper(entry.getProject()));
  	}

  	return new TagsWithMainEntrySubmitStrategy(ctx, this, values, getLabelGrouper(entry.getProject()));
  }

  protected boolean separateReclassifyFromPost() {
  	// Compares against EDIT exactly, so other operation types that report isEdit still keep tags
  	// with the main entry unless the configuration flag is set.
  	if ((operation.getType() == EntrySourceOperationType.EDIT) || SimpleProperties.loadBoolean(config, "separate_reclassify_from_post", false)) {
  		return true;
  	}
  	return false;
  }

  protected final Project getPostProjectForGetValues(GetProperty baseValues) {
		if (operation.getType().isEdit()) {
	    // this is EDIT mode, therefore post project is not applicable
	    return null;
		}

	  return getPostProjectForGetValuesNewEntry(baseValues);
	}

	/**
	 * Gets the Project for the operation based on the specified form values and the operation's forward link name, or {@code null} if
	 * there is none or the operation is not allowed in it.
	 */
	protected Project getPostProjectForGetValuesNewEntry(GetProperty baseValues) {
	  GetProperty useBaseValues = baseValues;
	
	  // The project is looked up through the operation's forward link name; an invalid project, or
	  // one in which the operation is not allowed for the expected entry class, yields null.
	  Project project = EntryFormUtil.getProject(useBaseValues, operation.getForwardLinkName());
		if (project != null && project.isValid()) {
			operation.getType();
			if (!operation.allowed(ctx, project, getFormDefinition().getExpectedEntryClass(ctx))) {
		    return null; // indicates that this Project is not acceptable and must be rejected
			}
	    return project;
		}
	
	  return null;
	}

	protected void onAfterGetValues(GetProperty baseValues, GetPutProperty formStore) {
		// by default, do nothing
	}

	protected Project getPostProjectForSetValues(GetProperty values) {
	  // The post's own project value wins when it resolves to a valid project.
	  Project project = getPostProjectFromValues(values);
		if (project != null && project.isValid()) {
	    return project;
		}

		// See if we can find something in cookies or from defaults
		GetProperty cookieVals = getCookieValues().toReadOnly();
		GetProperty fromFormProps = formPropertyDefaults().toReadOnly();


		// Cookies are consulted first with form property defaults underneath, and only form
		// properties when no cookie values exist; for example a missing project field with a
		// remembered project cookie posts into that remembered project.
		GetProperty useStore = (cookieVals != null) ? cookieVals.withDefaults(fromFormProps) : fromFormProps;
		project = EntryFormUtil.getProject(useStore, operation.getForwardLinkName());
		if (project != null && project.isValid()) {
			return project;
		}

	  return null;
	}

	/**
	 * Gets the Project for the properties in {@code values}. The project is retrieved from this <em>post</em>'s {@value #PROP_PROJECT} property.
	 */
	protected static final Project getPostProjectFromValues(GetProperty values) {
		// A missing project value gives null; otherwise the string is resolved as either an id or
		// a name.
		String projectIdOrName = SimpleProperties.loadString(values, PROP_PROJECT, null);
	  if (projectIdOrName != null) {
		  return Engine.atoms.getProjectFromIdOrName(projectIdOrName);
	  }

	  return null;
	}

  protected abstract void onSuccessfulSubmission(GetProperty values, NewContentEntry entry, GetPutProperty errors);

  /**
   * Returning null, as this default does, disables related entry copying for new entries.
   */
  protected RelatedEntryCopyOperation getRelatedEntryCopySource(NewContentEntry entry, GetProperty values, GetPutProperty errors) {
    return null;
  }

  protected final ReferenceGrouper getReferenceGrouper(Project project) {
  	// A new grouper over the definition's reference buckets is built for each call and project.
  	return new ReferenceGrouper_(ctx, referenceBuckets, project);
  }

  private final void logNewEntry(NewContentEntry entry) {
    Debug.logInfo("Successfully submitted " + entry + " received via forms interface.");
  }

  /**
   * Relies on newEntry having been set by getValues; reading the form is conditional, but
   * populating the store always happens.
   */
  private final void getValuesImpl(GetProperty baseValues, GetPutProperty formStore) {
  boolean readForm = shouldReadForm(formStore);

	if (readForm) {
	  readForm(getValuesSink(newEntry, false, (GetProperty) null), getFieldNames(), baseValues);
	}

	// Label name fields are set before populateForm so the field values written afterwards are not
	// overwritten by them.
	EntryFormUtil.setLabelNameFields(getContext(), newEntry, formProperties().toReadOnly(), this, baseValues, formStore);
	populateForm(getValuesSource(newEntry, formStore.toReadOnly(), baseValues), getFieldNamesForPopulateForm(readForm, newEntry), formStore);

	// add edit warnings to the form store
	if (newEntry instanceof NewEdit) {
		  EntryFormUtil.addWarningsForEdit((NewEdit) newEntry, formStore);
	}

	onAfterGetValues(baseValues, formStore);
  }

  private final List<FileData> getAttachments(GetProperty values) {
  	// Parses the attachments afresh on every call from the "edit"-prefixed values.
  	return getClassicEditFormData(this, values).attachments;
  }

	public static final EditFormParser.EditFormDataForSubmission getClassicEditFormData(AbstractDataSource source, GetProperty values) {
		// Builds a parser over the values under the "edit" prefix and prepares its file data
		// without a new entry, through the null provider constant.
		EditFormParser.EditFormDataForSubmission formdata = new EditFormParser.EditFormDataForSubmission(
				source.getContext(), values.getPrefix("edit"));
		formdata.prepareFileData(true, EditFormParser.NULL_NEW_ENTRY_PROVIDER, source.getContext());
		return formdata;
	}

  private final void copyRelatedEntries(GetProperty values, NewContentEntry entry, GetPutProperty errors) {
    // Only non-edit submissions consult getRelatedEntryCopySource, and copying runs only when it
    // returns an operation.
    if (operation.getType().isEdit()) {
      // edits never copy related entries
      Debug.forms.println("Skipping related entry copying on edit.");
    } else {
      RelatedEntryCopyOperation copySource = getRelatedEntryCopySource(entry, values, errors);
      if (copySource != null) {
      	RelatedEntryCopier copier = RelatedEntryCopier.createInstance(ctx, copySource);
        Debug.forms.println("Copying related entries via ", copySource, " / ", copier);
				copier.run();
      }
    }
  }

  /**
   * Used only on submit for implicit task list separators; it accepts project, content, title and
   * attachments and then turns the entry into a separator in finish.
   */
  protected class ImplicitNewTaskListSeparatorNewEntryValuesSink extends NewEntryValuesSink {

  	protected ImplicitNewTaskListSeparatorNewEntryValuesSink(NewContentEntry entry) {
  		super(entry);
  	}

  	@Override
  	protected final boolean forSubmit() {
      return true;
  	}

		@Override
		public void accept(String fieldName, GetProperty values) {
			// Any field outside USE_SEPARATOR_FORM_KEYS is ignored, so task-specific fields never
			// reach the separator.
			if (USE_SEPARATOR_FORM_KEYS.contains(fieldName)) {
				super.accept(fieldName, values);
			}
		}

		/**
		 * Changes the class to separator, strips the trailing directive character, applies
		 * configured default content when none was posted, sets the content format, clears name
		 * links, places the entry into the task's list context and gives it separator_size "3".
		 */
		@Override
		public void finish(Set<String> fieldNames, GetProperty values) {
    	// a separator is a separator
  		entry.setEntryClass(ConfigurationManager.getEntryClasses().getEntryClass("separator"));

      String title = StringUtils.trim(entry.getTitle());
      if (StringUtil.endsWith(title, AUTO_SEPARATOR_TITLE_CHAR)) {
      	entry.setTitle(StringUtil.getTrimmedSubstring(title, 0, title.length() - 1));
      }

      if (!didSetContent) {
      	String defaultContent = SimpleProperties.loadString(config, PROP_CONTENT);
      	if (defaultContent != null) {
      		entry.setContent(defaultContent);
	      }
      }

      entry.setContentFormat(getContentFormat(values));

      // this is just a separator so no name links
      entry.setNameLinkData(false, Collections.emptyList());

    	// put the separator into the list context of the task
    	OrderedListUtil.setListContextEntryProperty(entry, getListContextId(values));

    	// they're useless without some size
      SimpleProperties.saveString(entry.getProperties(), "separator_size", "3");
		}

	  @Override
    protected NewContentEntry.ContentFormat getDefaultContentFormat() {
	  	// The forceplaintext form property overrides the user's preferred content format with
	  	// plain text.
	  	if (SimpleProperties.loadBoolean(getFormDefinition().getFormProperties(), "forceplaintext", false))
	  		return NewContentEntry.ContentFormat.TEXT;

      return ctx.getUser().getUserPreferences(ctx).getDefaultContentFormat();
    }

	  @Override
    protected String getContent(GetProperty values) {
      // Missing content returns null; otherwise it is always converted to submit-ready content,
      // because this sink is only used on submit.
      String newContent = SimpleProperties.loadString(values, PROP_CONTENT);
      if (newContent == null) {
      	return null;
      	
      } else {
  	    return EntryFormUtil.getSubmitReadyContent(newContent, entry.getContent(), config);
      }
    }
  }

  /**
   * General sink for display, dependent-field updates and normal submits; forSubmit controls
   * content conversion and modifiedKey lets a names-dialog change force the title.
   */
  protected class EntrySourceNewEntryValuesSink extends NewEntryValuesSink {
  	private final boolean forSubmit;
  	private final String modifiedKey;

  	private String forceUpdatedTitleFromNames = null;

  	protected EntrySourceNewEntryValuesSink(NewContentEntry entry, boolean forSubmit, String modifiedKey) {
  		super(entry);

  		this.forSubmit = forSubmit;
  		this.modifiedKey = modifiedKey;
  	}

  	@Override
  	protected final boolean forSubmit() {
      return forSubmit;
  	}

  	@Override
    public void finish(Set<String> keys, GetProperty values) {
  		// If the new entry is an edit, do not overwrite the entry class
  		if (!(entry instanceof NewEdit)) {
  			entry.setEntryClass(effectiveEntryClass);
  		}

  		if (!didSetTitle) {
  			String defaultTitle = SimpleProperties.loadString(config, PROP_TITLE, null);
  			if (defaultTitle != null) {
  				entry.setTitle(defaultTitle);
  			}
  		}

  		if (!didSetContent) {
  			String defaultContent = SimpleProperties.loadString(config, PROP_CONTENT, null);
  			if (defaultContent != null) {
  				entry.setContent(defaultContent);
  			}
  		}

  		if (!entry.isTemplate()) {
  			// read the relationships from the reference bucket fields
  			ReferenceGrouper refgrouper = getReferenceGrouper(entry.getProject());
      	// Relationships are rebuilt from the reference bucket fields, starting from the entry's
      	// current relationships.
      	entry.setRelationships(
      			refgrouper.getNewRelationships(values, AbstractEntrySource.this::getFormFieldNamespaceForReferenceBucket, entry.getRelationships(), null));
      }

  		entry.setContentFormat(getContentFormat(values));

  		// Runs on every finish, including non-submit reads, and throws when a reply has no from
  		// address and the server has no default.
  		requireFromAddress();

  		if (forceUpdatedTitleFromNames != null) {
  			entry.setTitle(HtmlUtil.getLiteralText(forceUpdatedTitleFromNames));
      }
    }

  	/**
  	 * Makes sure a reply has a from address, using the server's default from
  	 * address if none is set.
  	 */
  	private final void requireFromAddress()
  	throws MailConfigurationException {
  		if (reply == null) {
  			return; // no outbound mail
  		}

  		// is it set?
  		if (StringUtils.isNotBlank(reply.getFrom())) {
  			return;
  		}

  		// find a default
  		String defaultFrom = MailUtil.getDefaultServerEmailFromAddressWithFriendlyName(ctx);
  		if (StringUtils.isBlank(defaultFrom)) {
  			// no server default either
  			Debug.logWarning("No default from address specified for this server");

  			boolean isAdmin = ctx.getSecurityManager().checkServerAdminQ();
  			String msg = (isAdmin ? i18n.core("mailhandler_must_have_valid_from_address_message_serveradmin_user")
  			: i18n.core("mailhandler_must_have_valid_from_address_message_normal_user"));
  			throw new MailConfigurationException(msg);
  		}

  		try {
        reply.setFrom(defaultFrom);

      } catch (AddressException e) {
      	// An address the mail layer rejects is rethrown as a MailConfigurationException.
      	throw new MailConfigurationException(e);
      }
    }

	  @Override
    protected NewContentEntry.ContentFormat getDefaultContentFormat() {
	  	if (SimpleProperties.loadBoolean(getFormDefinition().getFormProperties(), "forceplaintext", false))
	  		return NewContentEntry.ContentFormat.TEXT;

      return ctx.getUser().getUserPreferences(ctx).getDefaultContentFormat();
    }

	  @Override
    protected String getContent(GetProperty values) {
      String newContent = SimpleProperties.loadString(values, PROP_CONTENT);
      if (newContent == null)
      	return null;

      // Posted content is converted only on submit; display and dependent-field reads keep the raw
      // value.
      if (forSubmit) {
  	    return EntryFormUtil.getSubmitReadyContent(newContent, entry.getContent(), config);

      } else {
      	return newContent;
      }
    }

	  @Override
    protected List<PageNameState> getPageNameStates(GetProperty nameValues) {
	  	List<PageNameState> ret = super.getPageNameStates(nameValues);

	  	// When the names were changed from the dialog, the title is updated from the new names
	  	if ("names".equals(modifiedKey) && SimpleProperties.loadBoolean(nameValues, "from_dialog")) {
	  		setForceUpdatedTitleFromNames(ret);
      }

	  	return ret;
    }

  	protected final void setForceUpdatedTitleFromNames(List<PageNameState> nameStates) {
  		// The stored value is HTML-literalised in finish before it becomes the entry title.
  		forceUpdatedTitleFromNames = PageNameState.getTitleName(nameStates, false);
  	}
  }

  /**
   * Reads entry values back into the form; formValues supplies the names_modified and
   * publish_modified flags, and content is converted to its form-ready shape.
   */
  protected class EntrySourceNewEntryValuesSource extends NewEntryValuesSource {

  	protected final GetProperty formValues;
  	protected final GetProperty baseValues;

  	protected EntrySourceNewEntryValuesSource(NewContentEntry entry, GetProperty formValues, GetProperty baseValues) {
  		super(entry);

  		this.formValues = formValues;
  		this.baseValues = baseValues;
  	}

  	@Override
  	protected String getContent() {
  		// Converts the entry's stored content into its form representation according to the source
  		// configuration.
  		return EntryFormUtil.getFormReadyContent(super.getContent(), config);
    }

  	@Override
  	protected final Context getContext() {
  		return ctx;
  	}

  	@Override
  	protected ReferenceGrouper getReferenceGrouper() {
  		return AbstractEntrySource.this.getReferenceGrouper(entry.getProject());
  	}

  	@Override
  	protected boolean pageNameStatesHaveBeenModified() {
  		return SimpleProperties.loadBoolean(formValues, "names_modified", false);
    }

  	@Override
  	protected boolean publishOnSubmitValuesHaveBeenModified() {
  		return SimpleProperties.loadBoolean(formValues, "publish_modified", false);
  	}
  }

  /**
   * Calls accept for each field in the set's iteration order, then finish once with the full set;
   * the LinkedHashSet copies built above keep the form's field order.
   */
  public static final void populateForm(ValuesSource source, Set<String> fieldNames, GetPutProperty formStore) {
    for (String fieldName : fieldNames) {
      source.accept(fieldName, formStore);
    }

    source.finish(fieldNames, formStore);
  }

  /**
   * Same pattern as populateForm: finish runs after every field has been accepted, so sinks can
   * apply defaults based on which fields were set.
   */
  public static final void readForm(ValuesSink sink, Set<String> fieldNames, GetProperty values) {
    for (String fieldName : fieldNames) {
      sink.accept(fieldName, values);
    }

    sink.finish(fieldNames, values);
  }

  /**
   * An empty source list yields null, which makes getEntrySourceConfiguration return null.
   */
  private static final String getDefaultEntrySourceName(List<String> sourceNames) {
  	if (sourceNames.isEmpty()) {
  		return null;
  	}

  	// Just use first source that is an entry source factory
  	for (String sourceName : sourceNames) {
  		// Returns the first source, in list order, whose factory is an EntrySourceFactory.
  		DataSourceFactory factory = dataFactory().getDataSourceFactory(sourceName);
  		if (factory instanceof EntrySourceFactory) {
  			return sourceName;
  		}
  	}

  	return DEFAULT_SOURCE_NAME_ENTRY;
  }
}
