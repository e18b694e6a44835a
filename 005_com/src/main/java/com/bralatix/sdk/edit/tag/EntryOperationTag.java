package com.bralatix.sdk.edit.tag;

import com.google.common.annotations.Beta;
import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.config.EntryClassFactory;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.edit.NewContentEntry;
import com.bralatix.sdk.edit.PageNameState;
import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.file.FileData;
import com.bralatix.sdk.form.EditFormData;
import com.bralatix.sdk.form.EditFormParser;
import com.bralatix.sdk.form.RequestProperties;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.live.Activity;
import com.bralatix.sdk.live.Operation;
import com.bralatix.sdk.live.State;
import com.bralatix.sdk.live.Target;
import com.bralatix.sdk.props.ComplexPropertyList;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanScopeTag;
import com.bralatix.sdk.util.SnippetUtil;
import com.bralatix.sdk.util.StringUtil;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Stream;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Generic TAN for setting up an edit form for a new entry.
 */
public abstract class EntryOperationTag<N extends NewContentEntry> extends BooleanScopeTag
{
	/*
	 * Variables
	 */
	public static final String VAR_EDIT_TYPE = "edit.type";

	public static final String VAR_EDIT_HELP = "edit.help";
	public static final String VAR_EDIT_HELP_URL = "edit.help.url";
	public static final String VAR_EDIT_ENTRY_CLASS = "edit.entryclass";

	public static final String VAR_EDIT_PROCESSED = "edit.processed";
	public static final String VAR_EDIT_FORMAT = "edit.format";
	public static final String VAR_EDIT_TITLE = "edit.title";
	public static final String VAR_EDIT_LABELS = "edit.labels";
	public static final String VAR_EDIT_PROJECT_NAME = "edit.projectname";

	public static final String VAR_EDIT_RELATIONSHIPS_VERBS = "edit.relationships.verbs";
	public static final String VAR_EDIT_RELATIONSHIPS_TARGETS = "edit.relationships.targets";
	public static final String VAR_EDIT_RELATIONSHIPS_COUNT = "edit.relationships.count";

	/**
	 * The encoded list of attachments.  Encodes {@link FileData}s.
	 */
	public static final String VAR_EDIT_ATTACHMENTS_ENCODED = "edit.attachments.encoded";

	/**
	 * The next attachment number.
	 */
	public static final String VAR_EDIT_ATTACHMENTS_NEXT_NUMBER = "edit.attachments.nextnumber";

	/**
	 * The starting attachment number.
	 */
	public static final String VAR_EDIT_ATTACHMENTS_START_NUMBER = "edit.attachments.startnumber";

	public static final String VAR_EDIT_ATTACHMENTS_COUNT = "edit.attachments.count";

	public static final String VAR_EDIT_SECTIONS_ENCODED = "edit.sections.encoded";
	public static final String VAR_EDIT_SECTIONS_COUNT = "edit.sections.count";

	public static final String VAR_EDIT_CHILDREN_ENCODED = "edit.children.encoded";
	public static final String VAR_EDIT_CHILDREN_COUNT = "edit.children.count";

	/**
	 * The encoded list of page names.  Encodes a list of {@link PageNameState}.
	 */
	public static final String VAR_EDIT_NAMES_ENCODED = "edit.names.encoded";

	/** The number of kept and new page names */
	public static final String VAR_EDIT_NAMES_COUNT = "edit.names.count";

	public static final String VAR_EDIT_LINK_BY_NAMES = "edit.linkbynames";
	public static final String VAR_EDIT_LINK_BY_NAMES_LOCKED = "edit.linkbynames.locked";
	public static final String VAR_EDIT_LINK_BY_NAMES_CONFLICTS = "edit.linkbynames.conflicts";

	public static final String VAR_EDIT_FORWARD_LINK_NAME = "edit.forwardlink.name";
	public static final String VAR_EDIT_FORWARD_LINK_PROJECT_NAME = "edit.forwardlink.projectname";

	public static final String VAR_EDIT_PUBLISH_ON_SUBMIT = "edit.publishonsubmit";
	public static final String VAR_EDIT_PUBLISH_ON_SUBMIT_LOCKED = "edit.publishonsubmit.locked";

	public static final String VAR_EDIT_ENTRY_STYLE = "edit.entrystyle";
	public static final String VAR_EDIT_CUSTOM_ENTRY_TYPE = "edit.customentrytype";
	public static final String VAR_EDIT_EMAIL_HEADER_VOLUME = "edit.headervolume";

	public static final String VAR_EDIT_PLAINTEXT = "edit.plaintext";

	/** The name of the working draft. */
	public static final String VAR_EDIT_WORKING_DRAFT_NAME = "edit.workingdraft.name";

	/** The ID of the draft to use. */
	public static final String VAR_EDIT_WORKING_DRAFT_ID = "edit.workingdraft.id";

	/** The ID of the template to use. */
	public static final String VAR_EDIT_WORKING_TEMPLATE_ID = "edit.workingtemplate.id";

	/** Path of the icon to use on the form. */
	public static final String VAR_EDIT_ICON = "edit.icon";

	public static final String VAR_EDIT_VIEW_TITLE = "edit.viewtitle";
	public static final String VAR_EDIT_ENTRY_LABELS = "edit.entrylabels";

	public static final String VAR_EDIT_SERVER_READ_ONLY = "edit.serverreadonly";
	public static final String VAR_EDIT_SERVER_READ_ONLY_REASON = "edit.serverreadonly.reason";
	public static final String VAR_EDIT_ERASED = "edit.erased";
	public static final String VAR_EDIT_INVALID_TARGET = "edit.invalidtarget";
	public static final String VAR_EDIT_INELIGIBLE_TARGET = "edit.ineligibletarget";
	public static final String VAR_EDIT_UNAUTHORIZED = "edit.unauthorized";
	public static final String VAR_EDIT_NO_TARGET = "edit.notarget";
	public static final String VAR_EDIT_ERROR = "edit.error";
	public static final String VAR_EDIT_ERROR_MESSAGE = "edit.error.message";
	public static final String VAR_EDIT_WARNING = "edit.warning";
	public static final String VAR_EDIT_WARNING_MESSAGE = "edit.warning.message";
	public static final String VAR_EDIT_CONFIRMATION = "edit.confirmation";
	public static final String VAR_EDIT_CONFIRMATION_MESSAGE = "edit.confirmation.message";
	public static final String VAR_EDIT_NAME_CONFLICT_ERRORS = "edit.nameconflict.errors";
	public static final String VAR_EDIT_ACTIVITIES = "edit.activities";

	/** Whether personal drafts are supported for this entry. */
	public static final String VAR_EDIT_PERSONAL_DRAFT_SUPPORTED = "edit.personaldraft.supported";

	/** Whether the browser supports automatically saving personal drafts in the background. */
	public static final String VAR_EDIT_PERSONAL_DRAFT_AUTOSAVE_SUPPORTED = "edit.personaldraft.autosave.supported";

	/*
	 * Object Selection Attributes
	 */
	/**
	 * A TractionID to supply for the object selection.  Takes precedence over the value from the form data or from the URL.
	 */
	public static final String ATTR_TRACTIONID = "tractionid";

	/**
	 * Set to use the currently scoped object in the object selection.
	 */
	public static final String ATTR_USE_CURRENT = "current";

	/**
	 * The name of the view configuration property used to get the icon path.
	 */
	public static final String VIEW_PROPERTY_NAME_ICON = "icon";

	/**
	 * The name of the view configuration property used to get the entry class name.
	 */
	public static final String VIEW_PROPERTY_NAME_ENTRY_CLASS = "entryclass";

	public static final String VIEW_PROPERTY_NAME_TITLE = "title";

	/**
	 * The name of the view configuration property that determines whether the view supports personal drafts.
	 */
	public static final String VIEW_PROPERTY_NAME_PERSONAL_DRAFT_SUPPORTED = "personal_draft_supported";

	/** The default icon path */
	public static final String DEFAULT_ICON = "/images/modern/icons/ic_newentry.gif";

	/**
	 * Helper method for getting the EntryClass factory in one line
	 */
	protected static final EntryClassFactory entryClassFactory()
		{ return ServerConfiguration.getInstance().getEntryClassFactory(); }

	/**
	 * Single place for dealing with the currently supported target types.
	 */
	protected static final TractionId getTargetId(TractionId id, boolean itemLevel, boolean originalOnly)
	{
		// Check isValid first so that we always return null rather than throwing an exception on the removeItem call.
		if (id == null || !id.isValid())
			return null;

		// Dropping the item part makes the target the containing entry, e.g. an item ID becomes
		// its entry ID.
		if (!itemLevel)
			id = id.removeItem();

		// Applied after removeItem, so an original-only request with itemLevel false gets the
		// original of the entry, not of the item.
		if (originalOnly)
			return id.getOriginal();

		return id;
	} // getTargetId()

	/**
	 * This is a common pattern, so factor it out to shorten code.
	 */
	protected static final void setConditionWithMessage(Scope s,String msg,String varCondition,String varMessage)
	{
		// A null message sets the condition false and leaves any earlier message variable
		// untouched; a non-null empty string still counts as a condition.
		if (msg != null)
		{
			s.putBooleanProperty(varCondition,true);
			s.setVariable(varMessage,msg);
		}
		else
		{
			s.putBooleanProperty(varCondition,false);
		}
	} // setConditionWithMessage()

	/**
	 * All targets, comma-delimited, truncated to 50 characters with "..." if longer.
	 */
	protected static final String getDefaultDisplayTargetText(Iterable<TractionId> targets)
		{ return SnippetUtil.truncateTokenized(StringUtil.join(targets.iterator(),", "),50,"..."); }

	/**
	 * Result of trying to set up a new entry; see {@link EntryOperationTag.SuccessfulNewEntryLoadAttempt}
	 * and {@link EntryOperationTag.FailedNewEntryLoadAttempt}.
	 */
	public abstract class NewEntryLoadAttempt
	{
		public abstract N getNewEntry();

		public abstract Exception getError();

	} // NewEntryLoadAttempt

	public final class SuccessfulNewEntryLoadAttempt extends NewEntryLoadAttempt
	{
		private final N newEntry;

		public SuccessfulNewEntryLoadAttempt(N newEntry)
			{ this.newEntry = newEntry; }

		@Override
		public final N getNewEntry()
			{ return newEntry; }

		/**
		 * @return null
		 */
		@Override
		public final Exception getError()
			{ return null; }

	} // SuccessfulNewEntryLoadAttempt

	public final class FailedNewEntryLoadAttempt extends NewEntryLoadAttempt
	{
		private final Exception error;

		public FailedNewEntryLoadAttempt(Exception error)
			{ this.error = error; }

		/**
		 * @return null
		 */
		@Override
		public final N getNewEntry()
			{ return null; }

		@Override
		public final Exception getError()
			{ return error; }

	} // FailedNewEntryLoadAttempt

	// Data bundled together for operations
	private final class OperationData
	{
		private final EditFormData formData;
		private final NewEntryLoadAttempt newEntryLoad;

		public OperationData(EditFormData formData, NewEntryLoadAttempt newEntryLoad)
		{
			this.formData = formData;
			this.newEntryLoad = newEntryLoad;
		} // OperationData()

		public final boolean modifyScope(Scope s)
		{
			// Form data and the entry are made current before any variable is set, so the failure
			// and success handlers and subclass hooks can read them from the scope.
			s.setCurrent(EditFormData.class, formData);

			final N newEntry = newEntryLoad.getNewEntry();
			s.setCurrent(NewContentEntry.class,newEntry);
			// The subclass sees the entry even when it is null, so its setCurrent must accept null
			// after a failed load.
			setCurrent(s,newEntry);

			Configuration config = getConfiguration();
			s.setVariable(VAR_EDIT_TYPE,SimpleProperties.loadString(config,VAR_EDIT_TYPE,config.getName()));

			// Help URL comes from the view's "help" property; otherwise the localized key help_view_<viewname>, with fallback on help_view_newentry

			Configuration viewConfig = s.getContext().getViewAssembly().getConfiguration();
			String helpUrl = viewConfig.getProperty("help");
			if (helpUrl == null)
				{ helpUrl = StringUtils.trimToNull(i18n.msg("@helplinks","help_view_"+viewConfig.getName(),i18n.msg("@helplinks","help_view_newentry",""))); }
			setConditionWithMessage(s,helpUrl,VAR_EDIT_HELP,VAR_EDIT_HELP_URL);

			s.setVariable(VAR_EDIT_ICON, SimpleProperties.loadString(viewConfig, VIEW_PROPERTY_NAME_ICON, DEFAULT_ICON));

			s.putBooleanProperty(VAR_EDIT_PROCESSED,formData.processed);

			if (newEntry == null)
			{
				// A null entry means the load failed, so the failed attempt's error is read here;
				// an attempt with neither an entry nor an error would throw here.
				s.setVariable(VAR_EDIT_ERROR_MESSAGE,newEntryLoad.getError().getMessage());
				modifyScopeForFailure(s);
				return false;
			}
			else
				{ modifyScopeForSuccess(s); return true; }
		} // modifyScope()

		private final void modifyScopeForFailure(Scope s)
		{
			s.putBooleanProperty(VAR_EDIT_UNAUTHORIZED, newEntryLoad.getError() instanceof AuthenticationException);
			EntryOperationTag.this.modifyScopeForFailure(s, formData, newEntryLoad.getError());
		} // modifyScopeForFailure()

		private final void modifyScopeForSuccess(Scope s)
		{
			final N newEntry = newEntryLoad.getNewEntry();

			Configuration viewConfig = s.getContext().getViewAssembly().getConfiguration();
			String viewTitle = SimpleProperties.loadString(viewConfig,VIEW_PROPERTY_NAME_TITLE,
									i18n.core(viewConfig.getName()+"_view_title",new String[] { getDisplayTargetText(newEntry) }));
			s.setVariable(VAR_EDIT_VIEW_TITLE,viewTitle);

			if (newEntry.getProject() != null)
				{ s.setVariable(VAR_EDIT_PROJECT_NAME,newEntry.getProject().getName()); }
			else
				{ s.setVariable(VAR_EDIT_PROJECT_NAME,""); }

			String title = newEntry.getTitle();
			s.setVariable(VAR_EDIT_TITLE,StringUtils.trimToEmpty(title));

			s.setVariable(VAR_EDIT_LABELS,StringUtil.join(newEntry.getLabels(),' '));

			s.setVariable(VAR_EDIT_FORMAT,EditFormParser.getEditMode(newEntry.getContentFormat()));
			s.setVariable(VAR_EDIT_WORKING_DRAFT_ID, StringUtils.defaultString(formData.workingDraftId));
			s.setVariable(VAR_EDIT_WORKING_TEMPLATE_ID,Objects.toString(formData.workingTemplateId, ""));

			List<String> verbs = newEntry.getVerbs();
			s.setVariable(VAR_EDIT_RELATIONSHIPS_VERBS,StringUtil.join(verbs,' '));
			s.setVariable(VAR_EDIT_RELATIONSHIPS_TARGETS,StringUtil.join(newEntry.getObjects(),' '));
			// The count comes from the verbs alone, so verbs and targets are expected to be
			// parallel lists of equal length.
			s.setVariable(VAR_EDIT_RELATIONSHIPS_COUNT,String.valueOf(verbs.size()));

			s.setVariable(VAR_EDIT_SECTIONS_ENCODED, StringUtils.defaultString(newEntry.getSectionsEncoded()));
			s.setVariable(VAR_EDIT_SECTIONS_COUNT,newEntry.getSectionsCount());
			s.setVariable(VAR_EDIT_CHILDREN_ENCODED, StringUtils.defaultString(newEntry.getChildrenEncoded()));
			s.setVariable(VAR_EDIT_CHILDREN_COUNT,newEntry.getChildrenCount());
			s.setVariable(VAR_EDIT_ENTRY_STYLE,newEntry.getEntryStyle());

			s.setVariable(VAR_EDIT_CUSTOM_ENTRY_TYPE,newEntry.getEntryClass().getCustomEntryTypeName());

			List<FileData> attachments = newEntry.getAttachments();
			s.setVariable(VAR_EDIT_ATTACHMENTS_ENCODED, ComplexPropertyList.getSerializationFromList(attachments));
			s.putIntProperty(VAR_EDIT_ATTACHMENTS_COUNT,attachments.size());
			s.putIntProperty(VAR_EDIT_ATTACHMENTS_NEXT_NUMBER,newEntry.getNextAttachmentNumber());
			s.putIntProperty(VAR_EDIT_ATTACHMENTS_START_NUMBER,newEntry.getStartAttachmentNumber());
			// The header volume is passed as its enum ordinal, so reordering that enum changes
			// what the form receives.
			s.putIntProperty(VAR_EDIT_EMAIL_HEADER_VOLUME,newEntry.getHeaderVolume().ordinal());

			s.putBooleanProperty(VAR_EDIT_PLAINTEXT,newEntry.hasAutomaticLineWrapping());

			setConditionWithMessage(s,formData.error,VAR_EDIT_ERROR,VAR_EDIT_ERROR_MESSAGE);
			setConditionWithMessage(s,formData.warning,VAR_EDIT_WARNING,VAR_EDIT_WARNING_MESSAGE);
			setConditionWithMessage(s,formData.confirmation,VAR_EDIT_CONFIRMATION,VAR_EDIT_CONFIRMATION_MESSAGE);

			EntryClass entryClass = newEntry.getEntryClass();
			s.setCurrent(EntryClass.class,entryClass);
			s.setVariable(VAR_EDIT_ENTRY_CLASS,entryClass.getName());

			// Link by names

			final boolean linkByNames = newEntry.getLinkByNames();
			boolean linkByNamesConflicts = false;
			final boolean linkByNamesLocked = newEntry.getLinkByNamesLocked();

			final List<PageNameState> nameStates = newEntry.getPageNameStates();

			// Stays zero when link by names is off, even if name states exist; the encoded list
			// below still holds all of them.
			int keptAndNewNameCount = 0;

			if (linkByNames)
			{
				for (PageNameState ns : nameStates)
				{
					// Removed names are skipped entirely: they neither count toward the total nor
					// raise a conflict.
					if (!ns.removed)
					{
						// Only names that are not removed count toward conflicts
						if (!linkByNamesConflicts)
							{ linkByNamesConflicts = ns.alreadyUsed; }
						keptAndNewNameCount++;
					}
				}
			}

			s.putBooleanProperty(VAR_EDIT_LINK_BY_NAMES_CONFLICTS,linkByNamesConflicts);
			s.putBooleanProperty(VAR_EDIT_LINK_BY_NAMES,linkByNames);
			s.putBooleanProperty(VAR_EDIT_LINK_BY_NAMES_LOCKED,linkByNamesLocked);

			s.setVariable(VAR_EDIT_NAMES_ENCODED, ComplexPropertyList.getSerializationFromList(nameStates));
			// For names [kept, removed, new] with link by names on, this is 2, while the encoded
			// list holds all three.
			s.putIntProperty(VAR_EDIT_NAMES_COUNT,keptAndNewNameCount);

			PageNameState pns = newEntry.getForwardLinkNameState();
			if (pns != null)
			{
				s.setVariable(VAR_EDIT_FORWARD_LINK_NAME,pns.curname);
				s.setVariable(VAR_EDIT_FORWARD_LINK_PROJECT_NAME,pns.projectName);
			}

			// Publish on submit

			s.putBooleanProperty(VAR_EDIT_PUBLISH_ON_SUBMIT,newEntry.getPublishOnSubmit());
			s.putBooleanProperty(VAR_EDIT_PUBLISH_ON_SUBMIT_LOCKED,newEntry.getPublishOnSubmitLocked());

			// Name conflicts

			s.setVariable(VAR_EDIT_NAME_CONFLICT_ERRORS,newEntry.getNameConflictErrorMessages());

			// Entry labels

			Collection<TractionId> entryLabels = newEntry.getEntryLabels();
			if (entryLabels != null)
				{ s.setVariable(VAR_EDIT_ENTRY_LABELS,StringUtil.join(entryLabels,',')); }

			// Activity

			Target target = newEntry.getActivityTarget();
			if (target == null)
				{}
			else
			{
				Operation op = newEntry.getActivityOperation();
				if (op == null)
					{}
				else
				{
					// An ongoing activity is only published when both a target and an operation
					// are present; otherwise no activity variable is set.
					s.setVariable("current.Activity", Activity.createInstance(s.getContext().getUser(), target, op, State.ONGOING));
				}
			} // target != null

			// Personal draft support

			if (EntryOperationTag.this.isPersonalDraftSupported(s, formData, newEntry))	// set all variables
			{
				s.putBooleanProperty(VAR_EDIT_PERSONAL_DRAFT_SUPPORTED, true);
				// Autosave needs drafts to be supported and a browser that can make
				// XMLHttpRequests; both flags are always set so stale values cannot leak in.
				s.putBooleanProperty(VAR_EDIT_PERSONAL_DRAFT_AUTOSAVE_SUPPORTED, s.getContext().getUserAgent().supportsXmlHttpRequest());
			}
			else
			{
				s.putBooleanProperty(VAR_EDIT_PERSONAL_DRAFT_SUPPORTED, false);
				s.putBooleanProperty(VAR_EDIT_PERSONAL_DRAFT_AUTOSAVE_SUPPORTED, false);
			}

			// Subclass-specific additions

			EntryOperationTag.this.modifyScopeForSuccess(s, formData, newEntry);
		} // modifyScopeForSuccess()

	} // OperationData

	/**
	 * Sets up the new entry and fills the scope with the edit variables.
	 *
	 * @return   Whether the new entry could be set up.
	 */
	@Override
	public final boolean isTrue(Scope s)
	{
		EditFormData ed = getEditFormData(s);

		NewEntryLoadAttempt newEntry = tryToSetUpNewEntry(s,ed);
		OperationData data = new OperationData(ed,newEntry);

		Context context = s.getContext();

		// Server read-only status

		setConditionWithMessage(s,context.getServer().getReadOnlyReason(context),
								VAR_EDIT_SERVER_READ_ONLY,VAR_EDIT_SERVER_READ_ONLY_REASON);

		// Server read-only state is set before the entry's variables, so it is present in the
		// scope whether the load succeeded or failed.
		if (!data.modifyScope(s))
			 { return false; }

		return true;
	} // isTrue()

	/**
	 * Returns the current new entry.
	 *
	 * @param  s  the scope
	 */
	public abstract N getCurrent(Scope s);

	/**
	 * If a current edit form data is set and {@link #canUseCurrentEditFormData(Scope) can use it},
	 * will use it.  Otherwise, will try to create a new one from the context.  Will not return <code>null</code>.
	 *
	 * @param  s  the scope.
	 * @return  the edit form data.
	 */
	protected EditFormData getEditFormData(Scope s)
	{
		// A scoped form data object is reused as is, so fields parsed earlier in the request are
		// not read again from the request.
		EditFormData ed = getCurrentEditFormData(s);
		if (ed != null)
			{ return ed; }

		Context context = s.getContext();
		GetProperty requestProperties = new RequestProperties(context);
		GetProperty customRequestProperties = getCustomRequestProperties(s);
		if (customRequestProperties != null)
			requestProperties = customRequestProperties.withDefaults(requestProperties);
		return new EditFormData(context, requestProperties);
	} // getEditFormData()

	/**
	 * If {@link #canUseCurrentEditFormData(Scope)} returns <code>false</code>, returns <code>null</code>.
	 * Otherwise, returns the current edit form data.
	 *
	 * @param  s  the scope.
	 * @return  the current scoped edit form data if it exists and can be used.
	 */
	protected EditFormData getCurrentEditFormData(Scope s)
	{
		if (canUseCurrentEditFormData(s))
			 { return s.getCurrent(EditFormData.class); }
		return null;
	} // getCurrentEditFormData()

	/**
	 * Whether to use a current EditFormData if one exists. If the <code>ignore_current_data</code> attribute is set to true, then
	 * false. Otherwise, true.
	 */
	@Beta
	protected boolean canUseCurrentEditFormData(Scope s)
	{
		// Only an attribute that converts to true disables reuse; a missing or unreadable value
		// keeps the default of false.
		if (NativeTypeConversion.stringToBoolean(getAttributeValue("ignore_current_data",s),false))
			{ return false; }
		return true;
	} // canUseCurrentEditFormData()

	/**
	 * Sets up the new entry.  Must be implemented by subclasses.
	 *
	 * @param  s  the scope
	 * @param  formData  the edit form data
	 * @return
	 *   {@link com.bralatix.sdk.edit.tag.EntryOperationTag.SuccessfulNewEntryLoadAttempt} if it works,
	 *   {@link com.bralatix.sdk.edit.tag.EntryOperationTag.FailedNewEntryLoadAttempt}
	 *   otherwise.
	 */
	protected abstract NewEntryLoadAttempt tryToSetUpNewEntry(Scope s, EditFormData formData);

	/**
	 * The base behavior is to delegate to the default denied handling.
	 */
	@Override
	protected void onDenied(Scope s,AuthenticationException e)
		{ defaultOnDenied(s,e); }

	/**
	 * Applies the edit form data to the new entry.
	 */
	protected final void modifyNewEntryCommon(Scope s, EditFormData ed, N entry)
	{
		// Line wrapping and the entry class are applied before the other fields, so later setters
		// see the final class.
		entry.setAutomaticLineWrappingActive(getTextOnly(s, ed));
		applyEntryClass(s, ed, entry);

		if (ed.title != null)
			{ entry.setTitle(ed.title); }

		if (ed.content != null)
			{ entry.setContent(StringUtils.defaultString(ed.content)); }

		if (ed.labels != null)
			{ entry.setLabels(ed.labels); }

		// Relationships from the form are dropped for templates.
		if (!entry.isTemplate())	// templates have no relationships
		{
			if (ed.relationships != null)
				{ entry.setRelationships(ed.relationships); }
		}

		if (ed.headerVolume != null)
			{ entry.setHeaderVolume(ed.headerVolume); }

		if (ed.attachmentsSerialization != null)
		{
			List<FileData> attachments = ComplexPropertyList.getListFromSerialization(ed.attachmentsSerialization, FileData.class);
			entry.setAttachments(attachments);
		}

		if (ed.sectionsEncoded != null)
			{ entry.setSectionsEncoded(ed.sectionsEncoded); }

		if (ed.childrenEncoded != null)
			{ entry.setChildrenEncoded(ed.childrenEncoded); }

		if (ed.entryStyle != null)
			{ entry.setEntryStyle(ed.entryStyle); }

		if (ed.format != null)
			{ entry.setContentFormat(ed.format); }
		
		// The draft ID is only taken when the user's personal drafts contain that draft, so an
		// unknown ID leaves the entry's draft unchanged.
		if (ed.workingDraftId != null)
		{
			PersonalDraft personalDraft = s.getContext().getPersonal().getPersonalDrafts().getDraft(ed.workingDraftId, false);
			if(personalDraft != null)
				entry.setDraftID(ed.workingDraftId);
		}

		GetPutProperty auxstore = entry.getProperties();
		// "_class" is left out of the copy because the entry class was already applied from it in
		// applyEntryClass.
		auxstore.copyFrom(ed.entryProperties, ImmutableSet.of("_class"));

		// An explicit link-by-names value from the form wins; without name states from the form,
		// the entry's existing names are kept.
		if (ed.linkByNames != null)
		{
			if (ed.nameStates != null)
				{ entry.setNameLinkData(ed.linkByNames,ed.nameStates,ed.forwardLinkNameState); }
			else	// in case ed.nameStates hasn't been set
				{ entry.setNameLinkData(ed.linkByNames,entry.getPageNameStates(),ed.forwardLinkNameState); }
		}
		else if (ed.nameStates != null)	// not present in form
		{
			// If no names are defined, not link by names.
			if (ed.nameStates.isEmpty())
				{ entry.setNameLinkData(false,ed.nameStates,null); }
			else
				{ entry.setNameLinkData(true,ed.nameStates,ed.forwardLinkNameState); }
		}
		// else there are no names and not link by names, nothing to do.

		entry.setPublishOnSubmit(ed.publishOnSubmit);
		if (ed.entryLabels != null)
			{ entry.setEntryLabels(ed.entryLabels); }
	} // modifyNewEntryCommon()

	/**
	 * Base method for applying the entry class.  The default functionality is:
	 * <ul>
	 *   <li>Without a custom entry type, <var>_class</var> from {@link EditFormData#entryProperties entry properties}
	 *   is used if it is not blank; otherwise the entry's entry class is left alone.</li>
	 *   <li>With a custom entry type, the effective entry class for it and <var>_class</var> is used.</li>
	 * </ul>
	 *
	 * @see  EntryClassFactory#getEntryClass(String)
	 * @see  EntryClassFactory#getEffectiveEntryClass(String,String)
	 */
	protected void applyEntryClass(Scope s, EditFormData formData, N newEntry)
	{
		String ec = formData.entryProperties.get("_class");
		// With a custom entry type, the _class value is passed even when blank and the factory
		// decides the effective class.
		if (formData.customEntryType == null)
		{
			if (StringUtils.isNotBlank(ec))
				{ newEntry.setEntryClass(entryClassFactory().getEntryClass(ec)); }
			//else leave the default value alone
		}
		else
		{
			newEntry.setEntryClass(entryClassFactory().getEffectiveEntryClass(formData.customEntryType, ec));
		}
	}

	/**
	 * Whether the content is plain text, used by {@link #modifyNewEntryCommon(Scope, EditFormData, NewContentEntry)}
	 */
	private final boolean getTextOnly(Scope s, EditFormData ed)
	{
		// The edit_textonly URL flag overrides both processed form state and the user's
		// preference.
		if (s.getContext().getUrl().hasProperty("edit_textonly"))	// takes precedence
			{ return ed.plainTextContent; }

		// Already processed form data is not plain text
		if (ed.processed)
			{ return false; }

		// Otherwise fall back on the user's preference
		return SimpleProperties.loadBoolean(s.getContext().getPersonal().getPreferences().getProperties(),"plaintextpost",false);
	} // getTextOnly()

	/**
	 * The display text for the target of the new entry, used in the view title.  Subclasses can implement using
	 * {@link EntryOperationTag#getDefaultDisplayTargetText(Iterable)}
	 */
	protected abstract String getDisplayTargetText(N newEntry);

	/**
	 * Returns the entry class name from the view configuration.
	 */
	protected String getEntryClassName(Scope s)
		{ return SimpleProperties.loadString(s.getContext().getViewAssembly().getConfiguration(),VIEW_PROPERTY_NAME_ENTRY_CLASS); }

	/**
	 * Gets and returns the target, filtered as determined by <var>itemLevel</var> and whether to use the original ID rather than
	 * the provided ID.
	 *
	 * @param s  The scope
	 * @param fromFormData  A parsed form value that takes precedence over URL values.
	 * @param itemLevel  Whether the not-null value returned can include items.
	 * @param originalOnly  Whether to return only the original object ID, not the revised ID.
	 */
	protected TractionId getTarget(Scope s,TractionId fromFormData,boolean itemLevel,boolean originalOnly)
	{
		Context context = s.getContext();
		TractionId[] ids;

		// Give the explicit ID the highest priority

		String str = getAttributeValue(ATTR_TRACTIONID,s);
		// A present tractionid attribute ends the search even when it parses to nothing, returning
		// null rather than falling back to the form or the URL.
		if (str != null)
		{
			ids = context.getRapidSelector().parseTractionIds(str);
			// Only the first parsed ID is used; further IDs in the string are ignored.
			if (ArrayUtils.getLength(ids) >= 1)
				{ return getTargetId(ids[0],itemLevel,originalOnly); }
			return null;
		}

		// And then the value from the form data

		if (fromFormData != null)
			{ return getTargetId(fromFormData,itemLevel,originalOnly); }

		// Now resort to URL parameters

		CTractionUrl url = context.getUrl();

		// Single-target lookup checks curentry, then curitem, then the URL entries; unlike
		// getTargets it does not fall back to the entries displayed.
		ids = context.getRapidSelector().parseTractionIds(url.getParameter("curentry"));
		if (ArrayUtils.getLength(ids) >= 1)
			{ return getTargetId(ids[0],itemLevel,originalOnly); }

		ids = context.getRapidSelector().parseTractionIds(url.getParameter("curitem"));
		if (ArrayUtils.getLength(ids) >= 1)
			{ return getTargetId(ids[0],itemLevel,originalOnly); }

		ids = url.getEntries();
		if (ArrayUtils.getLength(ids) >= 1)
			{ return getTargetId(ids[0],itemLevel,originalOnly); }

		// Nothing found

		return null;
	} // getTarget()

	/**
	 * Gathers targets from several possible sources; see {@link #getTargets(Scope, Set, boolean)}.
	 *
	 * @param s  The scope
	 * @param fromFormData  A parsed form value that takes precedence over URL values.
	 * @param itemLevel  Whether the values returned from the URL can include items.
	 */
	protected Set<TractionId> getTargets(Scope s,TractionId fromFormData,boolean itemLevel)
		{ return this.getTargets(s,fromFormData == null ? null : ImmutableSet.of(fromFormData),itemLevel); }

	/**
	 * Gathers targets from several possible sources.  Order of precedence is:
	 * <ol>
	 * <li>the <code>tractionid</code> attribute</li>
	 * <li><code>fromFormData</code></li>
	 * <li>URL parameter <code>curentry</code></li>
	 * <li>URL parameter <code>curitem</code></li>
	 * <li>URL <code>entries</code></li>
	 * <li>URL entries displayed</li>
	 * </ol>
	 *
	 * @param s  The scope
	 * @param fromFormData  values that take precedence over URL values.
	 * @param itemLevel  Whether the values returned from the URL can include items.
	 */
	protected Set<TractionId> getTargets(Scope s,Set<TractionId> fromFormData,boolean itemLevel)
	{
		Context context = s.getContext();
		TractionId[] ids;
		int len;

		// Give the explicit ID the highest priority

		String str = getAttributeValue(ATTR_TRACTIONID,s);
		if (str != null)
		{
			ids = context.getRapidSelector().parseTractionIds(str);
			len = ArrayUtils.getLength(ids);
			if (len >= 1)
				{ return ImmutableSet.copyOf(Arrays.stream(ids).filter(Objects::nonNull).iterator()); }
			return null;
		}

		// And then the value from the form data

		if (fromFormData != null)
			{ return fromFormData; }

		// Now resort to URL parameters

		CTractionUrl url = context.getUrl();

		ids = context.getRapidSelector().parseTractionIds(url.getParameter("curentry"));
		len = ArrayUtils.getLength(ids);
		if (len >= 1)
			{ return getTargetSet(ids,itemLevel); }

		ids = context.getRapidSelector().parseTractionIds(url.getParameter("curitem"));
		len = ArrayUtils.getLength(ids);
		if (len >= 1)
			{ return getTargetSet(ids,itemLevel); }

		ids = url.getEntries();
		len = ArrayUtils.getLength(ids);
		if (len >= 1)
			{ return getTargetSet(ids,itemLevel); }

		// Then the displayed entries

		ids = url.getEntriesDisplayed();
		len = ArrayUtils.getLength(ids);
		if (len >= 1)
			{ return getTargetSet(ids,itemLevel); }

		// Finally resort to null
		return null;
	} // getTargets()

	/**
	 * Nulls are dropped and, when itemLevel is false, items collapse to their entries, so two
	 * items of one entry yield a single ID in the set.
	 */
	protected final Set<TractionId> getTargetSet(TractionId[] ids, boolean itemLevel)
	{
		// A null array gives an empty set rather than null, unlike getTargets, which returns null
		// when nothing is found.
		if (ids == null)
			return ImmutableSet.of();
		Stream<TractionId> stream = Arrays.stream(ids).filter(Objects::nonNull);
		if (!itemLevel)
			stream = stream.map(TractionId::removeItem);
		return ImmutableSet.copyOf(stream.iterator());
	}

	/**
	 * Whether to use a currently scoped object for the target in the object selection
	 */
	protected boolean useCurrentlyScopedTarget(Scope s)
		{ return getBooleanAttributeValue(ATTR_USE_CURRENT,s); }

	private final boolean isPersonalDraftSupported(Scope s, EditFormData formData, N newEntry)
	{
		Context context = s.getContext();

		// Invalid users and built-in accounts never get personal drafts, whatever the view says.
		if (!context.getUser().isValid() || context.getUser().isBuiltInAccount())
			{ return false; }

		Configuration viewConfig = context.getViewAssembly().getConfiguration();
		// Default to true if not set.
		if (viewConfig.getBooleanProperty(VIEW_PROPERTY_NAME_PERSONAL_DRAFT_SUPPORTED, true))
			{ return true; }
		return false;
	}

	/**
	 * Retrieve custom request properties for use in getting the edit form data. Defaults are filled in from the current
	 * request properties.
	 *
	 * @param  s  the scope.
	 * @return  The custom request properties, or <code>null</code> to use only the current request properties.
	 */
	protected abstract GetProperty getCustomRequestProperties(Scope s);

	/**
	 * Sets the new entry as current in the scope.
	 *
	 * @param  s  the scope.
	 * @param  newEntry  a new entry, or <code>null</code> if none could be created.
	 */
	protected abstract void setCurrent(Scope s,N newEntry);

	/**
	 * Adds anything default you like to the scope.
	 *
	 * @param  s  the scope.
	 * @param  newEntry  a new entry, which must not be <code>null</code>.
	 */
	protected abstract void modifyScopeForSuccess(Scope s, EditFormData formData, N newEntry);

	/**
	 * Add anything default you like to the scope.
	 *
	 * @param  s  the scope.
	 * @param  e  the exception.
	 */
	protected abstract void modifyScopeForFailure(Scope s, EditFormData formData, Exception e);

} // EntryOperationTag
