/*
 * Connects a form definition to a content entry: it fills form fields from a new or edited entry
 * and turns submitted values back into an entry that is then submitted. Values flow into an entry
 * through a ValuesSink, where readForm calls accept for each field name and then finish once, and
 * out to the form through a ValuesSource in the same way via populateForm. getValues layers
 * defaults, cookies, preferences and the form store, creates an entry for the configured
 * operation, optionally reads the form into it, then repopulates the form. setValues resolves a
 * project, builds the entry with a submit sink, submits it through a strategy, then runs the
 * post-submit steps and the subclass hook. Static helpers find the form's entry-source
 * configuration and derive the operation and entry class used by the constructor.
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
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.data.FormFactory;
import com.bralatix.sdk.data.ReferenceBucket;
import com.bralatix.sdk.data.ReferenceGrouper;
import com.bralatix.sdk.edit.MailReply;
import com.bralatix.sdk.edit.NamingCollisionException;
import com.bralatix.sdk.edit.NewContentEntry;
import com.bralatix.sdk.edit.NewEdit;
import com.bralatix.sdk.edit.PageNameState;
import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.edit.PersonalDraftType;
import com.bralatix.sdk.file.FileData;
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

public abstract class AbstractEntrySource
		extends AbstractDataSource {
	
	/**
	 * Values a concrete source needs from its configuration; getParameters supplies them as
	 * DefaultParameters.
	 */
	public static interface Parameters {
		public abstract EntrySourceOperation getOperation();
		public abstract EntryClass getEffectiveEntryClass();
		public abstract String getFqidKey();
	}
	
	/**
	 * Returns null when the form definition has no entry source; otherwise the parameters are
	 * built from that source's configuration namespace, the form properties and the fixed keys
	 * "fqid" and "exact".
	 */
	public static final Parameters getParameters(Context context, FormDefinition definition) {
		GetProperty config = getEntrySourceConfiguration(definition);
		if (config == null) {
			return null;
		}
		return new DefaultParameters(context, config, definition.getFormProperties(), "fqid", "exact");
	}
	
	/**
	 * Null when the form has no entry source configuration.
	 */
	public static final EntryClass getExpectedEntryClass(Context context, FormDefinition definition) {
		Parameters params = getParameters(context, definition);
		if (params == null) {
			return null;
		}
		return params.getEffectiveEntryClass();
	}
	
	/**
	 * Only edit operations have a target, so non-edit operations and forms without an entry source
	 * yield null.
	 */
	public static final TractionId getExpectedEditTarget(Context context, FormDefinition definition) {
		Parameters params = getParameters(context, definition);
		if (params == null) {
			return null;
		}
		EntrySourceOperation operation = params.getOperation();
		if (operation.getType().isEdit()) {
			return operation.getTarget().getId();
		}
		return null;
	}
	
	/**
	 * Resolves the source name from "source_name_entry" in the form factory configuration, falling
	 * back to getDefaultEntrySourceName, and returns that name's configuration namespace only if
	 * the factory actually lists the source.
	 */
	public static final GetProperty getEntrySourceConfiguration(FormDefinition definition) {
		FormFactory formFactory = definition.getFormFactory();
		Configuration formFactoryConfig = formFactory.getConfiguration();
		
		// An empty setting is turned into null, so it counts as unset and falls through to the
		// default lookup.
		String entrySourceName = StringUtils.defaultIfEmpty(SimpleProperties.loadString(formFactoryConfig, "source_name_entry", null), null );
		
		List<String> sourceNames = formFactory.getSources();
		if (entrySourceName == null) {

			entrySourceName = getDefaultEntrySourceName(sourceNames);
		}
		
		// Covers a null name from an empty source list and the "entry" fallback when the factory
		// has no source by that name.
		if ( !sourceNames.contains(entrySourceName) ) {
			return null;
		}
		
		return formFactoryConfig.getNamespace(entrySourceName);
	}
	
	/**
	 * The project field may hold either an id or a name; null when the field is absent.
	 */
	protected static final Project getPostProjectFromValues(GetProperty values) {
		String projectIdOrName = SimpleProperties.loadString(values, PROP_PROJECT, null);
		if (projectIdOrName != null) {
			return Engine.atoms.getProjectFromIdOrName(projectIdOrName);
		}
		return null;
	}
	
	/**
	 * The lookup is deferred until the supplier is called, and a project the current user fails
	 * the access check for is reported as null. The context must be a Context_ for the cast.
	 */
	public static final Supplier<Project> getStandardProjectSupplier(Context context, GetProperty formValues) {
		return () -> {
			Project fromValues = getPostProjectFromValues(formValues);
			if (fromValues != null) {
				if ( ((Context_) context).security().checkAccessQ(fromValues) ) {
					return fromValues;
				}
			}
			return null;
		};
	}

	/**
	 * Defers the target-user lookup until the supplier is called.
	 */
	public static final Supplier<User> getStandardUserSupplier(GetProperty formProperties) {
		return () -> {
			return UserSourceFactory.getTargetNamedUserAccount(formProperties);
		};
	}

	/**
	 * Returns the first source, in list order, whose factory is an EntrySourceFactory. For
	 * example, sources ["user", "main"] where only "main" has an entry-source factory give "main".
	 * With no match "entry" is returned even if unlisted, and the caller's membership check
	 * rejects it.
	 */
	private final static String getDefaultEntrySourceName(List<String> sourceNames) {
		if ( sourceNames.isEmpty() ) {
			
			return null;
		}
		
		for (String sourceName : sourceNames) {
			
			DataSourceFactory factory = dataFactory().getDataSourceFactory(sourceName);
			
			if ( factory instanceof EntrySourceFactory ) {
				
				return sourceName;
			}
		}
		
		return "entry";
	}
	
	/**
	 * Calls accept once per field in the set's iteration order, then finish once with the whole
	 * set, so finish can act on everything written before it.
	 */
	public static final void populateForm(ValuesSource source, Set<String> fieldNames, GetPutProperty formStore) {
		
		for(String fieldName : fieldNames) {
			
			source.accept(fieldName, formStore);
		}
		
		source.finish(fieldNames, formStore);
	}
	
	/**
	 * Mirror of populateForm for reading: accept per field, then one finish.
	 */
	public static final void readForm(ValuesSink sink, Set<String> fieldNames, GetProperty values) {
		
		for(String fieldName : fieldNames) {
			
			sink.accept(fieldName, values);
		}
		
		sink.finish(fieldNames, values);
	}
	
	/**
	 * For example, "Phase 2:" has the directive and "Phase 2" does not.
	 */
	public static boolean hasAutoSeparatorDirective(String title) {
		
		return StringUtil.endsWith(title, AUTO_SEPARATOR_TITLE_CHAR);
	}
	
	/**
	 * Builds classic edit data from the values under the "edit" prefix and prepares its file data;
	 * getAttachments uses it to reach the uploaded attachments.
	 */
	public static final EditFormParser.EditFormDataForSubmission getClassicEditFormData(AbstractDataSource source, GetProperty values) {
		
		final EditFormParser.EditFormDataForSubmission formdata = new EditFormParser.EditFormDataForSubmission(source.getContext(), values.getPrefix("edit"));
		
		formdata.prepareFileData(true, EditFormParser.NULL_NEW_ENTRY_PROVIDER, source.getContext());
		
		return formdata;
	}
	
	/**
	 * Source that writes an entry's values into the form; the modified flags come from the current
	 * form values, not from the entry.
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
			
			// The entry's content is passed through the form-ready conversion using this source's
			// configuration before it reaches the form.
			String superContent = super.getContent();
			
			return EntryFormUtil.getFormReadyContent(superContent, config);
		}
		
		@Override
		protected final Context getContext() {
			
			return AbstractEntrySource.this.context;
		}
		
		@Override
		protected ReferenceGrouper getReferenceGrouper() {
			
			// A new grouper is built for each call, using the entry's own project.
			return AbstractEntrySource.this.getReferenceGrouper(entry.getProject());
		}
		
		@Override
		protected boolean pageNameStatesHaveBeenModified() {
			
			// Reads the "names_modified" flag from the current form values; false when absent.
			return SimpleProperties.loadBoolean(formValues, "names_modified", false);
		}
		
		@Override
		protected boolean publishOnSubmitValuesHaveBeenModified() {
			
			// Reads the "publish_modified" flag from the current form values; false when absent.
			return SimpleProperties.loadBoolean(formValues, "publish_modified", false);
		}
	}
	
	/**
	 * Sink that reads form values into an entry. forSubmit decides whether content is converted
	 * for submission, and modifiedKey "names" lets a name change from a dialog force the title.
	 */
	protected class EntrySourceNewEntryValuesSink extends NewEntryValuesSink {

		private final boolean forSubmit;
		
		private final String modifiedKey;
		
		/**
		 * Stays null unless getPageNameStates saw a names update from a dialog; finish applies it
		 * last.
		 */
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
			
			// Edits keep their existing entry class; every other entry gets the effective class
			// from the parameters.
			if ( !(entry instanceof NewEdit) ) {
				
				entry.setEntryClass(effectiveEntryClass);
			}
			
			// Configured defaults for title and content apply only when the form itself did not
			// set these fields.
			if ( !didSetTitle ) {
				
				String defaultTitle = SimpleProperties.loadString(config, PROP_TITLE, null);
				
				if ( defaultTitle != null ) {
					
					entry.setTitle(defaultTitle);
				}
			}
			
			if ( !didSetContent ) {
				
				String defaultContent = SimpleProperties.loadString(config, PROP_CONTENT, null);
				
				if ( defaultContent != null ) {
					
					entry.setContent(defaultContent);
				}
			}
			
			// Templates skip relationship grouping; other entries merge the form's reference
			// values into their existing relationships, using this source's bucket namespace
			// lookup.
			if ( !entry.isTemplate() ) {
				
				ReferenceGrouper refgrouper = AbstractEntrySource.this.getReferenceGrouper(entry.getProject());
				entry.setRelationships(refgrouper.getNewRelationships(values, AbstractEntrySource.this::getFormFieldNamespaceForReferenceBucket, entry.getRelationships(), null));
			}
			
			entry.setContentFormat(getContentFormat(values));
			
			// Can throw MailConfigurationException, which getValues and getUpdatedDependentValues
			// catch and wrap.
			requireFromAddress();
			
			// Applied after everything else, so a title built from the name states overrides both
			// the form title and the configured default; markup is reduced to literal text.
			if (forceUpdatedTitleFromNames != null) {
				entry.setTitle(HtmlUtil.getLiteralText(forceUpdatedTitleFromNames));
			}
		}
		
		/**
		 * No-op without a mail reply. A blank From is filled with the server's default address;
		 * with no default the error message depends on whether the user is a server admin, and an
		 * address the mail layer rejects is wrapped as a configuration error.
		 */
		private final void requireFromAddress() throws MailConfigurationException {
			
			if ( reply == null ) {
				
				return ;
			}
			
			if ( !StringUtils.isNotBlank(reply.getFrom()) ) {
				
				String defaultFrom = MailUtil.getDefaultServerEmailFromAddressWithFriendlyName(context);
				
				if (StringUtils.isBlank(defaultFrom)) {
					
					Debug.logWarning("No default from address specified for this server");
					
					if ( context.getSecurityManager().checkServerAdminQ() ) {
						
						throw new MailConfigurationException(i18n.core("mailhandler_must_have_valid_from_address_message_serveradmin_user"));
					} else {
						
						throw new MailConfigurationException(i18n.core("mailhandler_must_have_valid_from_address_message_normal_user"));
					}
				}
				try {
					reply.setFrom(defaultFrom);
				} catch (AddressException e) {
					
					throw new MailConfigurationException(e);
				}
			}
		}
		
		/**
		 * The "forceplaintext" form property forces plain text; otherwise the user's preferred
		 * format applies.
		 */
		@Override
		protected NewContentEntry.ContentFormat getDefaultContentFormat() {
			
			if ( SimpleProperties.loadBoolean(getFormDefinition().getFormProperties(), "forceplaintext", false) ) {
				
				return NewContentEntry.ContentFormat.TEXT;
			}
			
			return context.getUser().getUserPreferences(context).getDefaultContentFormat();
		}
		
		@Override
		protected String getContent(GetProperty values) {
			
			// A missing content field yields null. For submission the text is converted against
			// the entry's current content; otherwise it is kept raw.
			String newContent = SimpleProperties.loadString(values, PROP_CONTENT);
			
			if ( newContent == null ) {
				
				return null;
			}
			
			if ( forSubmit ) {
				
				return EntryFormUtil.getSubmitReadyContent(newContent, entry.getContent(), config);
			} else {
				
				return newContent;
			}
		}
		
		@Override
		protected List<PageNameState> getPageNameStates(GetProperty nameValues) {
			
			List<PageNameState> ret = super.getPageNameStates(nameValues);
			
			// Only an update triggered by the "names" field, with "from_dialog" set, forces the
			// title from the name states.
			if ( "names".equals(modifiedKey) && SimpleProperties.loadBoolean(nameValues, "from_dialog") ) {
				setForceUpdatedTitleFromNames(ret);
			}
			
			return ret;
		}
		
		protected final void setForceUpdatedTitleFromNames(List<PageNameState> nameStates) {
			
			forceUpdatedTitleFromNames = PageNameState.getTitleName(nameStates, false);
		}
	}
	
	/**
	 * Sink used instead of the standard one when a task is posted into a list with a title ending
	 * in ':'. It keeps only project, content, title and attachments and turns the entry into a
	 * separator.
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

			// Any other field is ignored, so task-specific values never reach the separator.
			if ( USE_SEPARATOR_FORM_KEYS.contains(fieldName) ) {
				
				super.accept(fieldName, values);
			}
		}
		
		@Override
		public void finish(Set<String> fieldNames, GetProperty values) {
			
			// The separator class replaces the effective entry class whatever the form was
			// configured to create.
			entry.setEntryClass(ConfigurationManager.getEntryClasses().getEntryClass("separator"));
			
			final String title = StringUtils.trim(entry.getTitle());
			
			// Strips the trailing directive: "  Phase 2: " trims to "Phase 2:" (length 8), and the
			// substring up to index 7 gives "Phase 2".
			if (StringUtil.endsWith(title, AUTO_SEPARATOR_TITLE_CHAR)) {
				
				entry.setTitle(StringUtil.getTrimmedSubstring(title, 0, title.length()-1));				
			}
			
			if ( !didSetContent ) {
				
				// Unlike the standard sink there is no configured default title, only default
				// content.
				String defaultContent = SimpleProperties.loadString(config, PROP_CONTENT);
				
				if ( defaultContent != null ) {
					
					entry.setContent(defaultContent);
				}
			}
			
			entry.setContentFormat(getContentFormat(values));
			
			// Separators get no name-link data.
			entry.setNameLinkData(false, Collections.emptyList());
			
			// Stores the list context id on the entry so the separator is placed in that list.
			OrderedListUtil.setListContextEntryProperty(entry, getListContextId(values));
			
			// Every implicit separator is saved with the same fixed "separator_size" value.
			SimpleProperties.saveString(entry.getProperties(), "separator_size", "3");
		}

		@Override
		protected NewContentEntry.ContentFormat getDefaultContentFormat() {
			
			if ( SimpleProperties.loadBoolean(getFormDefinition().getFormProperties(), "forceplaintext", false) ) {
				
				return NewContentEntry.ContentFormat.TEXT;
			}
			
			return context.getUser().getUserPreferences(context).getDefaultContentFormat();
		}
		
		@Override
		protected String getContent(GetProperty values) {
			
			String newContent = SimpleProperties.loadString(values, PROP_CONTENT);
			
			if ( newContent == null ) {
				
				return null;
			}
			
			// Content is always converted for submission, because this sink is only used when
			// submitting.
			return EntryFormUtil.getSubmitReadyContent(newContent, entry.getContent(), config);
		}
	}

	public static final String FORM_DEFINITION_PROP_NAME_LIST_CONTEXT = "listctx";
	
	public static final String PROP_PROJECT = "project";
	
	public static final String PROP_TITLE = "title";
	
	public static final String PROP_CONTENT = "content";

	public static final String PROP_ATTACHMENTS = "attachments";

	public static final String PROP_GOAL = "goal";

	public static final String PROP_MILESTONE = "milestone";

	public static final String PROP_TODO = "todo";
	
	public static final String PROP_NAMESPACE_ENTRY_PROPERTY = "property";
	
	public static final String PROP_NAMESPACE_TEMPLATE_IGNORE = "template_ignore_field";
	
	public static final String ENTRY_PROPERTY_VALUE_NULL = "%NULL!";
	
	/**
	 * Trailing title character that requests an implicit separator; see hasAutoSeparatorDirective.
	 */
	public static final char AUTO_SEPARATOR_TITLE_CHAR = ':';
		
	/**
	 * Fields the implicit separator sink accepts; all others are dropped.
	 */
	private static final Set<String> USE_SEPARATOR_FORM_KEYS = ImmutableSet.of(PROP_PROJECT, PROP_CONTENT, PROP_TITLE, PROP_ATTACHMENTS);

	/**
	 * Entry-source configuration namespace; provides default title and content, content conversion
	 * settings and "separate_reclassify_from_post".
	 */
	protected final GetProperty config;
	
	protected final EntrySourceOperation operation;
	
	protected final List<ReferenceBucket> referenceBuckets;
	
	protected final EntryClass effectiveEntryClass;
	
	/**
	 * Entry last prepared by defaultGetValues; null until getValues has run.
	 */
	protected NewContentEntry newEntry;
	
	/**
	 * Operation and entry class are fixed from the parameters once, so every later call on this
	 * source uses the same operation.
	 */
	public AbstractEntrySource(Context context, Configuration sourceFactoryConfig, FormDefinition definition, GetProperty config, Parameters params) {
		
		super(context, sourceFactoryConfig, definition);
		
		this.config = config;
		
		 operation = params.getOperation();
		
		referenceBuckets = definition.getReferenceBuckets();
		
		effectiveEntryClass = params.getEffectiveEntryClass();
	}
	
	@Override
	public boolean isReadOnly() {
		
		return false;
	}
	
	/**
	 * Checked failures from entry creation or reading, including a missing mail From address,
	 * surface as MessageException.
	 */
	@Override
	public void getValues(Map<String, String> defaultValues, GetPutProperty formStore) {
		
		GetProperty baseValues = getBaseValues(defaultValues, formStore.toReadOnly());
		
		try {
			
			defaultGetValues(baseValues, formStore, getNewEntryForGetValues(baseValues));
		} catch (JournalException | AuthenticationException | NamingCollisionException | MailConfigurationException e) {
			
			throw new MessageException(e);
		}
	}
	
	/**
	 * Builds an entry from defaults plus the given store without populating the form; unlike
	 * getValues it does not set newEntry.
	 */
	public final NewContentEntry getNewEntry(Map<String, String> defaultValues, GetPutProperty formStore) throws AuthenticationException, JournalException, NamingCollisionException {
		
		GetProperty baseValues = getBaseValues(defaultValues, formStore.toReadOnly());
		NewContentEntry newEntry = getNewEntryForGetValues(baseValues);
		readForm(getValuesSink(newEntry, false, (GetProperty)null), getFieldNames(), baseValues);
		return newEntry;
	}
	
	public final NewContentEntry loadDraft(PersonalDraft sdkDraft) throws AuthenticationException, JournalException, NamingCollisionException {
		
		// The draft's own properties take priority, with the draft content supplied as the
		// fallback content field.
		GetProperty properties = sdkDraft.withDefaults(SimpleProperties.asGetProperty(ImmutableMap.of(PROP_CONTENT, sdkDraft.getContent())));
		
		NewContentEntry newEntry = getNewEntryForGetValues(properties);
		readForm(getValuesSink(newEntry, false, (GetProperty)null), getFieldNames(), properties);

		return newEntry;
	}

	/**
	 * The form is read into the entry only when shouldReadForm allows it; then label and name
	 * fields and all populate fields are written back, edit warnings are added, and the entry is
	 * kept in newEntry.
	 */
	protected final void defaultGetValues(GetProperty baseValues, GetPutProperty formStore, NewContentEntry entry) {
		
		boolean readForm = shouldReadForm(formStore);
		
		if ( readForm ) {
			
			readForm(getValuesSink(entry, false, (GetProperty)null), getFieldNames(), baseValues);
		}
		
		EntryFormUtil.setLabelNameFields(getContext(), entry, formProperties().toReadOnly(), this, baseValues, formStore);
			
		populateForm(getValuesSource(entry, formStore.toReadOnly(), baseValues), getFieldNamesForPopulateForm(readForm, entry), formStore);
		
		if ( entry instanceof NewEdit ) {
			
			EntryFormUtil.addWarningsForEdit((NewEdit)entry, formStore);
		}
		
		this.newEntry = entry;
	}
	

	protected final GetProperty getBaseValues(Map<String, String> defaultValues, GetProperty formStore) {

		// Combines form properties, the given defaults, cookie values, preferences and the form
		// store; updateDependentFields passes nulls for the defaults and store.
		return EntryFormUtil.getFormValuesWithDefaults(getFormDefinition().getFormProperties().toReadOnly(), defaultValues, getCookieValues(), getPreferenceValues().toReadOnly(), formStore);
	}
	
	/**
	 * Edits get a null project here, since getPostProjectForGetValues never resolves one for them.
	 */
	protected NewContentEntry getNewEntryForGetValues(GetProperty baseValues) throws NamingCollisionException, AuthenticationException, JournalException {
		
		return EntryFormUtil.createNewEntry(getContext(), operation, getPostProjectForGetValues(baseValues));
	}
	
	/**
	 * New-entry operations always read the form. Edits and copies read it only when the store
	 * already has values, so a freshly opened edit shows the existing entry instead of overwriting
	 * it with defaults; for example, an empty store on a first edit gives false.
	 */
	protected boolean shouldReadForm(GetProperty formStore) {

		if ( !operation.getType().isEdit() && !operation.getType().isCopy() ) {
			
			return true;
		}
		
		if ( !formStore.isEmpty() ) {
			
			return true;
		}
		
		return false;
	}
	
	@Override
	public void setValues(GetProperty values, GetPutProperty errors) {
		
		// Cookie and preference values are saved before any check, so they persist even if the
		// submission fails.
		setCookieValues(values);
		setPreferenceValues(values);
		
		NewContentEntry entry;
		
		Project postProject = getPostProjectForSetValues(values);
		
		// Only edits may proceed without a project.
		if ( !operation.getType().isEdit() && postProject == null ) {
			
			throw new ConfigurationException("This form does not have enough information to allow the server to set up an entry or update. It may be missing a \"project\" (space) field.");
		}
		
		try {
			
			// A creation failure is logged and recorded in errors, and the method returns without
			// submitting.
			entry = EntryFormUtil.createNewEntry(context, operation, postProject);
		} catch (AuthenticationException | JournalException | NamingCollisionException | RuntimeException e) {
			
			Debug.logError(e, this + " failed to create a NewEntry");
			
			saveError(e, errors);
			
			return;
		}
		
		try {
			
			readForm(getValuesSink(entry, true, values), getFieldNames(), values);
			
			// A subclass hook returning false stops before submission, skipping all the
			// post-submit steps.
			if ( !onNewEntryReadyToSubmit(entry, values, errors) ) {
				
				return;
			}
			
			getSubmitStrategy(entry, values).submit(entry);
		} catch(Exception e) {
			
			// The shared handler decides the outcome: true stops here, false lets the post-submit
			// steps run anyway.
			if ( EntryFormUtil.defaultSetValuesException(this, entry, e, errors) ) {
				
				return;
			}
		}
		
		// Post-submit order: complete the activity, log, copy related entries, then the subclass
		// hook.
		ActivityUtil.completeActivity(context, entry);
		
		logNewEntry(entry);
		
		copyRelatedEntries(values, entry, errors);
		
		onSuccessfulSubmission(values, entry, errors);
	}
	
	/**
	 * Default allows every submission; subclasses may validate and record errors.
	 */
	protected boolean onNewEntryReadyToSubmit(NewContentEntry entry, GetProperty values, GetPutProperty errors) {
		
		return true;
	}
	
	@Override
	public String getDraftDisplayTitle(GetProperty values) {

		// A title taken from the form data wins; otherwise the operation's default title for the
		// entry class is used.
		String fromFormData = EntryFormUtil.getDraftDisplayTitleFromFormField(context, getFieldNames(), values);
		
		if ( fromFormData != null ) {
			
			return fromFormData;
		}
		
		return operation.getType().getDefaultTitle(effectiveEntryClass);
	}
	
	@Override
	public PersonalDraftType getDraftType(GetProperty values) {
		
		// Entries of a non-default class get a class-specific draft type.
		if ( ! effectiveEntryClass.isDefault() ) {
			
			return EntryPersonalDraftType.forEntryClass(effectiveEntryClass);
		}
		
		return EntryPersonalDraftType.getDefaultInstance();
	}
	
	/**
	 * Only attachments that are not references to persisted files and have a resource path are
	 * reported; with no attachment list the result is empty.
	 */
	@Override
	public final List<String> getTempFilePaths(GetProperty values) {
		
		List<FileData> attachments = getAttachments(values);
		
		if ( attachments == null ) {
			
			return Collections.emptyList();
		}
		
		return attachments.stream().filter(fileData -> !fileData.isReferenceToPersistedFile()).map(FileData::getFileResourcePath).filter(Objects::nonNull).collect(Collectors.toList());
	}
	
	private final List<FileData> getAttachments(GetProperty values) {
		
		return getClassicEditFormData(this, values).attachments;
	}
	
	/**
	 * Builds a throwaway entry from the current values, reads them with a non-submit sink keyed by
	 * the modified field, then writes only the dependent fields into the returned map. Checked
	 * failures become a runtime exception.
	 */
	@Override
	public Map<String, String> getUpdatedDependentValues(GetProperty currentValues, String modifiedFieldName) {
		
		Map<String, String> ret = new HashMap<>();
		
		GetPutProperty updates = SimpleProperties.asGetPutProperty(ret);
		
		try {
			
			NewContentEntry entry = EntryFormUtil.createNewEntry(context, operation, getPostProjectForGetValues(currentValues));
			
			readForm(getValuesSink(entry, false, modifiedFieldName), getFieldNames(), currentValues);
			
			updateDependentFields(entry, currentValues, updates, modifiedFieldName);
			
			return ret;
		} catch (JournalException | AuthenticationException | NamingCollisionException | MailConfigurationException e) {
			
			throw new TractionRuntimeException(e);
		}
	}
	
	/**
	 * Deletes temporary attachment files, then cancels the operation's activity for the resolved
	 * project.
	 */
	@Override
	public void cleanupCanceled(GetProperty values) {
		
		FileUtil.deleteTemporaryFiles(context, getAttachments(values));
		operation.cancelActivity(context, getPostProjectForGetValues(values));
	}
	
	protected void updateDependentFields(NewContentEntry entry, GetProperty currentValues, GetPutProperty updates, String modifiedKey) {
		
		// No defaults and no form store, so only form properties, cookies and preferences
		// contribute.
		GetProperty baseValues = getBaseValues(null, null);
		
		populateForm(getValuesSource(entry, currentValues, baseValues), getFieldNamesForUpdateDependentFields(modifiedKey), updates);
	}
	
	protected abstract void onSuccessfulSubmission(GetProperty values, NewContentEntry entry, GetPutProperty errors);
	
	/**
	 * When the form was not read and the entry comes from a template, fields flagged true under
	 * "template_ignore_field" are dropped so the template's values stay; for example,
	 * template_ignore_field.title=true leaves "title" unpopulated. The copy keeps the field order.
	 */
	protected Set<String> getFieldNamesForPopulateForm(boolean didReadForm, NewContentEntry entry) {
		
		Set<String> useFieldNames = new LinkedHashSet<>(getFieldNames());
		
		if (!didReadForm && entry.isFromTemplate()) {
			
			useFieldNames.removeIf(getTemplateIgnoreProperties()::getBooleanProperty);
		}
		
		return useFieldNames;
	}
	
	protected GetProperty getTemplateIgnoreProperties() {
		
		return getFormDefinition().getFormProperties().toReadOnly().getNamespace(PROP_NAMESPACE_TEMPLATE_IGNORE);
	}
	
	protected final Set<String> getFieldNamesForUpdateDependentFields(String modifiedFieldName) {
		
		// A field without a dependency entry refreshes every field.
		Set<String> forKey = getFieldValueDependencies().get(modifiedFieldName);
		if (forKey == null) {
			
			return getFieldNames();
		}
		return forKey;
	}
	
	protected ValuesSource getValuesSource(NewContentEntry entry, GetProperty formValues, GetProperty baseValues) {
		
		return new EntrySourceNewEntryValuesSource(entry, formValues, baseValues);
	}
	
	/**
	 * The separator sink applies only to submissions; everything else uses the standard sink with
	 * no modified key.
	 */
	protected ValuesSink getValuesSink(NewContentEntry entry, boolean forSubmit, GetProperty values) {
		
		if ( forSubmit && isImplicitNewTaskListSeparator(entry, values) ) {
				
			return new ImplicitNewTaskListSeparatorNewEntryValuesSink(entry);
		}
		
		return getValuesSink(entry, forSubmit, (String)null);
	}
	
	protected ValuesSink getValuesSink(NewContentEntry entry, boolean forSubmit, String modifiedKey) {
		
		return new EntrySourceNewEntryValuesSink(entry, forSubmit, modifiedKey);
	}
	
	/**
	 * Never for the "separator" form, edits or mail replies. True only for the task class with a
	 * list context and a title ending in ':'; for example, a task titled "Next steps:" posted into
	 * a list becomes a separator.
	 */
	protected final boolean isImplicitNewTaskListSeparator(NewContentEntry entry, GetProperty values) {
		
		if ( "separator".equals(getFormDefinition().getFormFactory().getName()) 
				|| entry instanceof NewEdit
				|| entry instanceof MailReply) {
			
			return false;
		}
		
		if ( "task".equals(effectiveEntryClass.getName()) && getListContextId(values) != null ) {
			
			if ( hasAutoSeparatorDirective(SimpleProperties.loadTrimmedOrEmpty(values, PROP_TITLE)) ) {
				
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * The "listctx" form property is returned as given; otherwise the worklist property is
	 * resolved to a list, whose name is returned only if the user can edit it, and null otherwise.
	 */
	protected String getListContextId(GetProperty values) {
		
		final String anyListContextSpec = SimpleProperties.loadString(this.definition.getFormProperties(), FORM_DEFINITION_PROP_NAME_LIST_CONTEXT);
		
		if ( StringUtils.isNotBlank(anyListContextSpec) ) {
			
			return anyListContextSpec;
		}
		
		String worklistContextSpec = this.definition.getFormProperties().getProperty(StandardListType.WORKLIST.getName());
		
		if ( StringUtils.isBlank(worklistContextSpec) ) {
			
			return null;
		}
		
		ListContext worklist = this.context.getSdkFactory().createListContext(StandardListType.WORKLIST, worklistContextSpec);
		
		if ( worklist.checkEditQ(context) ) {
			
			return worklist.getName();
		}
		
		return null;
	}
	
	/**
	 * Separators are submitted plainly; other entries use a tag strategy that either separates tag
	 * changes from the post or submits them together.
	 */
	protected SubmitStrategy getSubmitStrategy(NewContentEntry entry, GetProperty values) {
		
		if ( isImplicitNewTaskListSeparator(entry, values) ) {
			
			return SubmitStrategy.PLAIN_SUBMIT;
		}
		
		if ( separateReclassifyFromPost() ) {
			
			return new SeparateTagChangesFromMainEntrySubmitStrategy(context, this, values, getLabelGrouper(entry.getProject()));
		}
		
		return new TagsWithMainEntrySubmitStrategy(context, this, values, getLabelGrouper(entry.getProject()));
	}
	
	/**
	 * Edits always separate tag changes; other operations only when the configuration sets
	 * "separate_reclassify_from_post".
	 */
	protected boolean separateReclassifyFromPost() {
		
		if ( operation.getType() == EntrySourceOperationType.EDIT || SimpleProperties.loadBoolean(config, "separate_reclassify_from_post", false) ) {
			
			return true;
		}
		
		return false;
	}
	
	/**
	 * Edits never resolve a project here.
	 */
	protected final Project getPostProjectForGetValues(GetProperty baseValues) {
		
		if ( operation.getType().isEdit() ) {
			
			return null;
		}
		
		return getPostProjectForGetValuesNewEntry(baseValues);
	}
	
	protected Project getPostProjectForGetValuesNewEntry(GetProperty baseValues) {
	
		// The project from the base values is returned only if it is valid and the operation is
		// allowed there for the expected entry class; otherwise null.
		Project project = EntryFormUtil.getProject(baseValues, operation.getForwardLinkName());
		
			if ( project != null ) {
				
				if ( project.isValid() ) {
					
					if ( operation.allowed(context, project, getFormDefinition().getExpectedEntryClass(context)) ) {
						
						return project;
					}
				} else {
					
					return null;
				}
			}
		
		return null;
	}
	
	protected Project getPostProjectForSetValues(GetProperty values) {
		
		// An explicit, valid project field wins; otherwise cookie values, backed by form property
		// defaults, are tried; null when neither gives a valid project.
		Project project = getPostProjectFromValues(values);
		
		if (project != null) {
			
			if (project.isValid()) {
						
				return project;
			}
		}

		GetProperty cookieVals = getCookieValues().toReadOnly();
		GetProperty fromFormProps = formPropertyDefaults().toReadOnly();
		
		GetProperty useStore;
		if (cookieVals != null) {
			useStore = cookieVals.withDefaults(fromFormProps);
		} else {
			useStore = fromFormProps;
		}
		
		project = EntryFormUtil.getProject(useStore, operation.getForwardLinkName());
		if (project != null) {
			if (project.isValid()) {
						
				return project;
			}
		}

		return null;
	}
	
	protected final ReferenceGrouper getReferenceGrouper(Project project) {
		
		// A new grouper is built for each call, over this form's reference buckets.
		return new ReferenceGrouper_(context, referenceBuckets, project);
	}
	
	private final void copyRelatedEntries(GetProperty values, NewContentEntry entry, GetPutProperty errors) {
		
		// Edits never copy related entries.
		if (operation.getType().isEdit()) {
			
			Debug.forms.println("Skipping related entry copying on edit.");
			return;
		}
		
		// Copying happens only when a subclass supplies a copy operation.
		RelatedEntryCopyOperation copySource = getRelatedEntryCopySource(entry, values, errors);
		
		if ( copySource != null ) {

			RelatedEntryCopier copier = RelatedEntryCopier.createInstance(context, copySource);

			Debug.forms.println("Copying related entries via ", copySource, " / ", copier);

			copier.run();
		}
	}
	
	protected RelatedEntryCopyOperation getRelatedEntryCopySource(NewContentEntry entry, GetProperty values, GetPutProperty errors) {
		
		// Default supplies nothing, so no related entries are copied.
		return null;
	}
	
	private final void logNewEntry(NewContentEntry entry) {
		
		Debug.logInfo("Successfully submitted " + entry + " received via forms interface.");
	}

	public final EntryClass getCreatesEntryClass() {
		
		return effectiveEntryClass;
	}

	/**
	 * Fills the given map from an existing entry, treating the form as unread so template-ignore
	 * fields are skipped.
	 */
	public void populateFormForClassicSaveDraft(NewContentEntry entry, HashMap<String, String> formValues) {

		GetPutProperty formStore = SimpleProperties.asGetPutProperty(formValues);
		GetProperty baseValues = getBaseValues(new HashMap<String, String>(), formStore.toReadOnly());
		EntryFormUtil.setLabelNameFields(getContext(), entry, formProperties().toReadOnly(), this, baseValues, formStore);
		populateForm(getValuesSource(entry, formStore.toReadOnly(), baseValues), getFieldNamesForPopulateForm(false, entry), formStore);
	}
}
