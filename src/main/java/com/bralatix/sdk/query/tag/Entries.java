package com.bralatix.sdk.query.tag;

import com.google.common.annotations.Beta;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.Attachment;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CIdCollection;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.DateRange;
import com.bralatix.sdk.EnableFeatureMode;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntrySet;
import com.bralatix.sdk.File;
import com.bralatix.sdk.FileRequest;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.PageName;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.SearchExpression;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.UnrecognizedLabelException;
import com.bralatix.sdk.UrlParam;
import com.bralatix.sdk.User;
import com.bralatix.sdk.iter.AttachmentIterator;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.iter.GroupedEntryIterator;
import com.bralatix.sdk.iter.SearchResultIterator;
import com.bralatix.sdk.list.ListContext;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.query.LocalJournalRequestModifications;
import com.bralatix.sdk.query.QueryBuilder;
import com.bralatix.sdk.query.RequestBuilderFailureException;
import com.bralatix.sdk.query.ResultsBuilder;
import com.bralatix.sdk.query.ResultsBuilderFailureException;
import com.bralatix.sdk.query.StandardQueryParameters;
import com.bralatix.sdk.query.StickyJournalRequestModifications;
import com.bralatix.sdk.sdl.Attribute;
import com.bralatix.sdk.sdl.MissingObjectException;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.sdl.tag.content.PageNameHistoryTag;
import com.bralatix.sdk.sdl.tag.lang.LoopTag;
import com.bralatix.sdk.search.Document;
import com.bralatix.sdk.search.DocumentType;
import com.bralatix.sdk.search.QueryResult;
import com.bralatix.sdk.search.SearchQuery;
import com.bralatix.sdk.search.SearchResult;
import com.bralatix.sdk.util.StringSplitUtil;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.UrlUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.EntryFormat;
import com.bralatix.sdk.view.EntryGrouperProvider;
import com.bralatix.sdk.view.EntryGrouperProviders;
import com.bralatix.sdk.view.GenericFilterProvider;
import com.bralatix.sdk.view.ViewType;
import com.bralatix.search.shared.tag.SearchEngineResultDocuments;
import com.bralatix.search.shared.tag.SearchEngineTag;
import com.tractionsoftware.commons.util.ObjectsUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.SequencedSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * JournalRequest-backed SDL tag. Loads entries or attachments according to
 * various criteria, iterates over the resulting sequence and evaluates the
 * child tag nodes for each result.
 * <p>The standard request types are built by {@link QueryBuilder} instances
 * created via {@link #getQueryBuilder(Scope, Scope, String)}. Whether chunking
 * is applied is controlled by {@link #getChunkSupportMode(Scope)}.
 */
public class Entries extends LoopTag
{
	public static final String PROP_VARIABLE = "variable";

	public static final String PROP_NAME_ENTRIES_TYPE = "entries_type";

	public static final String ATTR_TYPE = "type";

	public static final String ATTR_PROJ = "proj";

	public static final String ATTR_TRACTIONID = "tractionid";
	public static final String ATTR_FQID = "fqid";
	public static final String ATTR_TOPIC = "topic";
	public static final String ATTR_LABEL = "label";
	public static final String ATTR_CAT = "cat";
	public static final String ATTR_ENTRYFORMAT = "entryformat";
	public static final String ATTR_VOLUME = "volume";
	public static final String ATTR_COMMENT_VOLUME = "commentvolume";
	public static final String ATTR_SLICE = "slice";
	public static final String ATTR_SDATE = "sdate";
	public static final String ATTR_EDATE = "edate";
	public static final String ATTR_DUPLICATES = "duplicates";

	public static final String ATTR_SUPPORTS_CHUNKING = "supportschunking";

	public static final String ATTR_FIND = "find";
	public static final String ATTR_SEARCH = "search";
	public static final String ATTR_SKIPCOMMENTS = "skipcomments";
	public static final String ATTR_EXCLUDETYPES = "excludetypes";
	public static final String ATTR_INCLUDETYPES = "includetypes";
	public static final String ATTR_TITLE = "title";
	public static final String ATTR_SORT = "sort";
	public static final String ATTR_COLLECTION = "collection";
	public static final String ATTR_RENDERER = "renderer";

	public static final String ATTR_DOCUMENTID = "documentid";

	public static final String ATTR_REFRESH = "refresh";

	public static final String ATTR_AUTHORID = "authorid";

	public static final String ATTR_SET = "set";

	public static final String ATTR_INCLUDE_EMPTY_THREADS = "emptythreads";

	public static final String ATTR_COLLECTIONVAR = "collectionvariable";

	public static final String ATTR_AUTHORFILTERTYPE = "authorfiltertype";

	public static final String ATTR_ENTRYTYPESFILTER = "entrytypesfilter";

	public static final String ATTR_AUTHORIDS = "authorids";

	public static final String ATTR_ENTRY_TYPE_FILTERS_FAMILY = "entry_type_filters_family";

	public static final String ATTR_ENTRY_TYPE_FILTERS_FAMILY_INCLUDE_SYSTEM =
			"entry_type_filters_family_include_system";

	public static final String ATTR_ENTRY_TYPE_FILTERS_FAMILY_INCLUDE_NORMAL =
			"entry_type_filters_family_include_normal";

	public static final String ATTR_OWNERID = "owner";
	public static final String ATTR_OWNEDID = "owned";
	public static final String ATTR_GOALID = "goalid";
	public static final String ATTR_MILESTONEID = "milestoneid";
	public static final String ATTR_TASKID = "taskid";

	public static final String ATTR_DUE_DATE_GROUPING = "duedategrouping";

	public static final String ATTR_STANDARD_GROUPING = "grouping";

	public static final String ATTR_GROUP_MAX = "groupmax";

	public static final String ATTR_INCLUDE_THREAD_ROOT = "threadroot";

	public static final String ATTR_RELATED_FOCUS_ID = "focusid";

	public static final String ATTR_INCLUDE_UNBOUND_MILESTONES = "unboundmilestones";

	public static final String ATTR_MESSAGEID = "messageid";

	public static final String ATTR_CONJUNCTION_SEARCH = "conjunctionSearch";

	public static final String ATTR_CONJUNCTION_FIND = "conjunctionFind";

	/**
	 * Disjunction search query
	 */
	public static final String ATTR_DISJUNCTION_SEARCH = "disjunctionSearch";

	/**
	 * Disjunction find query
	 */
	public static final String ATTR_DISJUNCTION_FIND = "disjunctionFind";

	public static final String ATTR_LIST = "list";

	public static final String ATTR_UNIFIED_SEARCH = "unifiedSearch";

	public static final String ATTR_SUGGESTED_MAX_CANIDATES = "suggestedMaxCandidates";

	public static final String VAR_ENTRIES_DISPLAYED = "entries.displayed";
	public static final String VAR_ENTRIES_URL = "entries.url";

	public static final String VAR_DOC_TYPE = "documenttype";

	public static final String VAR_SEARCH_URL = "document_search_url";
	public static final String VAR_ENTRIES_TYPE = "entries.type";

	public static final String VAR_DOCUMENT_ID = "document.id";

	public static final String VAR_ENTRY_DATE_SEPARATOR = "entry.date.separator";

	public static final String VAR_ENTRIES_GROUP_FIRST = "entries.group.first";

	public static final String VAR_ENTRIES_GROUP_LAST = "entries.group.last";

	public static final String VAR_ENTRIES_GROUP_INNER = "entries.group.inner";

	public static final String VAR_ENTRIES_GROUP_NAME = "entries.group.name";

	public static final String VAR_ENTRIES_GROUP_HEADING = "entries.group.heading";

	public static final String VAR_ENTRIES_GROUP_DESCRIPTION = "entries.group.description";

	public static final String VAR_ENTRIES_GROUP_URL = "entries.group.url";

	/**
	 * A global variable containing duplicate entries set.
	 */
	public static final String VAR_DUPLICATE_ENTRY_IDS = "entries.duplicates";

	/**
	 * The global set of IDs of entries already displayed, used to skip
	 * duplicates.
	 */
	public static final Set<TractionId> getDuplicateEntriesSet(Scope scope)
	{
		return scope.getGlobalVariable(VAR_DUPLICATE_ENTRY_IDS, Set.class);
	}

	public static final void setDuplicateEntriesSet(Scope scope,
		Set<TractionId> duplicates)
	{
		scope.setGlobalVariable(VAR_DUPLICATE_ENTRY_IDS, duplicates);
	}

	public static final Set<TractionId> getOrLoadDuplicatesSet(
		boolean showDuplicates, Scope scope)
	{
		// Returns null when duplicates are shown; callers treat a null set as "record nothing",
		// which is why the loops check for null before adding IDs.
		if (!showDuplicates) {
			Set<TractionId> duplicates = getDuplicateEntriesSet(scope);
			// The set is created once and stored as a global variable, so every entries tag in the
			// same evaluation shares it and later tags skip what earlier ones displayed.
			if (duplicates == null) {
				duplicates = new HashSet<TractionId>();
				setDuplicateEntriesSet(scope, duplicates);
			}
			return duplicates;
		}
		else
			return null;
	}

	/**
	 * Sets the scope variables for a single entry the same way they are set
	 * when evaluating a normal loop around entries.
	 */
	public static final void modifyScopeForSingleEntry(Scope scope,
		Entry entry, TractionUrlGenerator urlgen,
		Collection<? super TractionId> entriesDisplayed)
	{
		scope.setCurrentEntry(entry);
		// Exact entries get the exact-entry URL, all others the single-entry URL, both from the
		// entry's ID.
		scope.setVariable(VAR_ENTRIES_URL,
			(entry.isExact()
				? urlgen.exactEntry(entry.getTractionId())
				: urlgen.singleEntry(entry.getTractionId())));
		modifyScopeForDocument(scope, entry, entriesDisplayed, true);
	}

	/**
	 * Sets common variables / attributes of a scope from a Document. An
	 * attachment is also set as the current file if all matching types are
	 * to be set.
	 */
	@Beta
	public static final void modifyScopeForDocument(Scope scope, Document doc,
		Collection<? super TractionId> entriesDisplayed,
		boolean allMatchingTypes)
	{
		if (doc instanceof Attachment) {
			scope.setCurrentAttachment((Attachment)doc);
		}
		// An attachment is only set as the current file when all matching types are requested;
		// other files are always set.
		if (doc instanceof File && (allMatchingTypes
			|| !(doc instanceof Attachment)))
		{
			FileTag.setCurrentFile(scope, (File)doc);
		}
		if (doc instanceof Entry) {
			scope.setCurrentEntry((Entry)doc);
			// Only entries are recorded in the displayed collection, and only when one is passed.
			if (entriesDisplayed != null) {
				entriesDisplayed.add(((Entry)doc).getTractionId());
			}
		}
		setCurrentDocument(scope, doc);
	}

	public static final void setCurrentDocument(Scope scope, Document doc)
	{
		scope.setCurrent(Document.class, doc);
		// With a null document the type and ID variables are cleared too, so no values from a
		// previous document remain.
		if (doc == null) {
			setDocumentType(scope, null);
			scope.setVariable(VAR_DOCUMENT_ID, null);
		}
		else {
			final DocumentType docType = doc.getDocumentType();
			setDocumentType(scope, docType);
			scope.setVariable(VAR_DOCUMENT_ID, doc.getDocumentId());
		}
	}

	public static final Document getCurrentDocument(Scope scope)
	{
		return scope.getCurrent(Document.class);
	}

	public static final void setEntriesDisplayed(Scope scope,
		Collection<TractionId> entriesDisplayed)
	{
		scope.setVariable(VAR_ENTRIES_DISPLAYED, entriesDisplayed);
	}

	public static final Collection<TractionId> getEntriesDisplayed(Scope scope)
	{
		return scope.getVariable(VAR_ENTRIES_DISPLAYED, Collection.class);
	}

	/**
	 * Basic loading and parsing support for the
	 * <tt>supportschunking</tt> attribute. If the value can be parsed as an
	 * enum constant name, that constant is returned; otherwise a
	 * <tt>true</tt> string is treated as {@link EnableFeatureMode#YES} and
	 * anything else as {@link EnableFeatureMode#NO}.
	 * <p>If the attribute is absent or blank, the passed default value is
	 * returned.
	 * 
	 * @param tag
	 *            The tag to use to fetch the attribute value.
	 * @param scope
	 *            The scope to use to evaluate the attribute value.
	 * @param defaultMode
	 *            The value to return if the attribute is blank or absent.
	 */
	public static final EnableFeatureMode getChunkSupportMode(Tag tag,
		Scope scope, EnableFeatureMode defaultMode)
	{
		final String attrValue = tag.getAttributeValue(ATTR_SUPPORTS_CHUNKING,
			scope);
		// A blank value returns the default before any parsing.
		if (StringUtils.isBlank(attrValue))
			return defaultMode;
		else {
			// An enum constant name is tried first; only if that fails is the value read as a
			// boolean, so an unrecognised string gives NO.
			final EnableFeatureMode byName =
					ObjectsUtil.enumFromString(EnableFeatureMode.class,
						attrValue, null);
			if (byName != null)
				return byName;
			else
				return (NativeTypeConversion.stringToBoolean(attrValue, false)
					? EnableFeatureMode.YES
					: EnableFeatureMode.NO);
		}
	}

	public static final void setDocumentType(Scope scope, DocumentType docType)
	{
		if (docType == null) {
			scope.setVariable(VAR_DOC_TYPE, null);
			scope.setCurrent(DocumentType.class, null);
		}
		else {
			scope.setVariable(VAR_DOC_TYPE, docType.getName());
			scope.setCurrent(DocumentType.class, docType);
		}
	}

	public static final DocumentType getDocumentType(Scope scope)
	{
		return scope.getCurrent(DocumentType.class);
	}

	/**
	 * Load an ordered set of Traction IDs from a comma-separated list of
	 * FQIDs. Each segment is parsed as a Long value and converted into a
	 * {@link TractionId}; invalid IDs become <tt>null</tt>.
	 * 
	 * @param context
	 *            The context used to create the IDs.
	 * @param fqidsSpec
	 *            A comma-separated plaintext list of FQID values.
	 */
	public static final SequencedSet<TractionId> loadTractionIdsFromFqidsSpec(
		Context context, String fqidsSpec)
	{
		Debug.sdltag.println("<entries> fqid=", fqidsSpec);
		final SequencedSet<TractionId> ids = new LinkedHashSet<TractionId>();
		// Segments are converted to Long, then to IDs, with invalid IDs mapped to null; the linked
		// set keeps the order of the list and drops repeated IDs, so "5,7,5" gives [5, 7].
		NativeTypeConversion.string2list(fqidsSpec, ids, false,
			NativeTypeConversion.STRING2LONG.andThen(
				context.getSdkFactory()::createTractionId).andThen(
					TractionId::invalidToNull),
			",");
		return ids;
	}

	private final class EntriesTagAttributeFilterProvider
			extends GenericFilterProvider
	{
		private final Scope scope;
		private final String requestType;

		private EntriesTagAttributeFilterProvider(Scope scope,
			String requestType)
		{
			super(scope.getContext());
			this.scope = scope;
			this.requestType = requestType;
		}

		@Override
		protected final String getAuthorFilterTypeName()
		{
			return Entries.this.getAuthorFilterTypeName(scope);
		}

		@Override
		protected final String getAuthorIdsSpec()
		{
			return Entries.this.getAuthorIdsSpec(scope);
		}

		@Override
		protected final EntryTypeFilterProvider getEntryTypeFilterProvider()
		{
			return Entries.this.getEntryTypeFilterProvider(scope, requestType);
		}
	}

	private final class EntriesTagStickyJournalRequestModifications
			extends Tag.TagAttributesStickyJournalRequestModifications
	{
		public EntriesTagStickyJournalRequestModifications(Scope scope,
			String requestType)
		{
			super(scope, requestType);
		}

		@Override
		public final JournalRequest.FilterProvider getFilterProvider()
		{
			return Entries.this.getFilterProvider(scope, requestType);
		}

		@Override
		public final String getRenderer()
		{
			return Entries.this.getRenderer(scope);
		}

		@Override
		public final String getVolume()
		{
			return Entries.this.getVolume(scope);
		}

		@Override
		public final String getCommentVolume()
		{
			return Entries.this.getCommentVolume(scope);
		}

		@Override
		public final String getFocusRangeStartDate()
		{
			return Entries.this.getSdate(scope);
		}

		@Override
		public final String getFocusRangeEndDate()
		{
			return Entries.this.getEdate(scope);
		}

		@Override
		public final String getFocusRangeSlice()
		{
			return Entries.this.getSlice(scope);
		}

		@Override
		public final DateRange getFocusRange()
		{
			return Entries.this.getFocusRange(scope);
		}

		@Override
		public final String getProj()
		{
			return Entries.this.getProj(scope);
		}

		@Override
		public final String getFind()
		{
			return Entries.this.getFind(scope);
		}

		@Override
		public final String getSearch()
		{
			return Entries.this.getSearch(scope);
		}

		@Override
		public final Class<? extends EntryFormat> getDefaultEntryFormat()
		{
			return Entries.this.getDefaultEntryFormat(scope, requestType);
		}

		@Override
		public Class<? extends EntryFormat> getEntryFormat()
		{
			return Entries.this.getEntryFormat(scope, getDefaultEntryFormat());
		}

		@Override
		public final int getSort()
		{
			return Entries.this.getSort(scope);
		}

		@Override
		public final Comparator<? super Entry> getCustomSortComparator()
		{
			return Entries.this.getCustomSortComparator(scope);
		}

		@Override
		public final String getExcludeEntryTypes()
		{
			return Entries.this.getExcludeTypes(scope);
		}

		@Override
		public final String getIncludeEntryTypes()
		{
			return Entries.this.getIncludeTypes(scope);
		}

		@Override
		public final boolean skipComments()
		{
			return Entries.this.skipComments(scope);
		}

		@Override
		public final Iterable<StickyJournalRequestModifications.SearchModification>
			getStandardSearchModifications()
		{
			return Entries.this.getStandardSearchModifications(scope);
		}

		@Override
		public final Iterable<StickyJournalRequestModifications.SearchModification>
			getCustomSearchModifications()
		{
			return Entries.this.getCustomSearchModifications(scope);
		}

		@Override
		public final int getSuggestedMaxCandidateResults()
		{
			return Entries.this.getSuggestedMaxCandidateResults(scope);
		}
	}

	private final class EntriesTagStandardQueryParameters
			implements StandardQueryParameters
	{
		private final Scope scope;

		private final Scope localScope;

		/**
		 * The generic type of request to make.
		 */
		private final String type;

		/**
		 * A potentially <tt>null</tt> value indicating the tag-specific type
		 * of request, as recorded in the scope.
		 */
		private final String customEntriesType;

		public EntriesTagStandardQueryParameters(Scope scope, Scope localScope,
			String type, String customEntriesType)
		{
			this.scope = scope;
			this.localScope = localScope;
			this.type = type;
			this.customEntriesType = customEntriesType;
		}

		@Override
		public final String getName()
		{
			return Entries.this.getName();
		}

		@Override
		public final String getType()
		{
			return type;
		}

		@Override
		public final String getCustomEntriesType()
		{
			return customEntriesType;
		}

		@Override
		public final String getTitle()
		{
			return Entries.this.getTitle(scope);
		}

		@Override
		public final EntrySet getEntrySet(CJournalRequest stickyJreq,
			CJournalRequest localJreq)
					throws AuthenticationException, JournalException
		{
			return Entries.this.getEntrySet(scope, stickyJreq, localJreq);
		}

		@Override
		public final AttachmentIterator getAttachments(
			CJournalRequest stickyJreq, JournalRequest localJreq,
			FileRequest<Attachment> attachmentsRequest)
		{
			return Entries.this.getAttachments(scope, stickyJreq, localJreq,
				attachmentsRequest);
		}

		@Override
		public final QueryResult<?, ?> getSearchQueryResult(
			CJournalRequest stickyJreq, JournalRequest localJreq)
		{
			return Entries.this.getSearchQueryResult(scope, stickyJreq,
				localJreq);
		}

		@Override
		public final SearchResultIterator<?> getCurrentSearchResultsIterator()
		{
			return SearchEngineResultDocuments
					.getSearchResultsFromCurrentOrNamedSearchEngineQueryResult(
						localScope, Entries.this);
		}

		@Override
		public final SequencedSet<? extends TractionId> getTractionIds()
		{
			return Entries.this.getTractionIds(scope);
		}

		@Override
		public final String getMessageId()
		{
			return Entries.this.getMessageId(scope);
		}

		@Override
		public final boolean forceRefreshSingleEntry()
		{
			return Entries.this.getRefresh(scope);
		}

		@Override
		public final boolean skipComments()
		{
			return Entries.this.skipComments(scope);
		}

		@Override
		public final PageName getPageName()
		{
			return Entries.this.getPageName(scope);
		}

		@Override
		public final Entry getCurrentEntry()
		{
			return Entries.this.getEntry(scope);
		}

		@Override
		public final Entry getOwnerEntry()
		{
			return Entries.this.getOwnerEntry(scope);
		}

		@Override
		public final Entry getOwnedEntry()
		{
			return Entries.this.getOwnedEntry(scope);
		}

		@Override
		public final TractionId getCurrentEntryId()
		{
			return Entries.this.getEntryId(scope);
		}

		@Override
		public final TractionId getOwnerEntryId()
		{
			return Entries.this.getOwnerEntryId(scope);
		}

		@Override
		public final TractionId getOwnedEntryId()
		{
			return Entries.this.getOwnedEntryId(scope);
		}

		@Override
		public final boolean getIncludeUnboundMilestones()
		{
			return Entries.this.getIncludeUnboundMilestones(scope);
		}

		@Override
		public final String getDocumentId()
		{
			return Entries.this.getDocumentId(scope);
		}

		@Override
		public final boolean getIncludeThreadRoot()
		{
			return Entries.this.getIncludeThreadRoot(scope);
		}

		@Override
		public final boolean getLabelNames(Project scopeProj,
			ArrayList<LabelName> labelNames, StringBuilder catRequestParam)
		{
			return Entries.this.getLabels(scope, scopeProj, labelNames,
				catRequestParam);
		}

		@Override
		public final void getDefaultLabelNames(Project scopeProj,
			ArrayList<LabelName> labelNames, StringBuilder catRequestParam)
		{
			Entries.this.getLabelsDefault(scope, scopeProj, labelNames,
				catRequestParam);
		}

		@Override
		public final Set<User> getAuthors()
		{
			return ImmutableSet.copyOf(scope.getContext().getSdkFactory()
					.createUsersFromIds(Entries.this.getAuthorId(scope)));
		}

		@Override
		public final Set<? extends TractionId> getTractionIdsForMulti()
		{
			return Entries.this.getTractionIdsForMulti(scope);
		}

		@Override
		public final CIdCollection getCollection()
		{
			return Entries.this.getCollection(scope);
		}

		@Override
		public final boolean getIncludeInactiveThreads()
		{
			return Entries.this.getIncludeInactiveThreads(scope);
		}

		@Override
		public final Entry getRelatedFocusEntry()
		{
			return Entries.this.getRelatedFocusEntry(scope);
		}

		@Override
		public final TractionId getRelatedFocusId()
		{
			return Entries.this.getRelatedFocusId(scope);
		}

		@Override
		public final TractionUrlGenerator getRchronRequestUrlGenerator(
			TractionUrlGenerator urlgen, CJournalRequest stickyJreq,
			CJournalRequest localJreq)
		{
			return Entries.this.getRchronRequestUrlGenerator(scope, urlgen,
				stickyJreq, localJreq);
		}

		@Override
		public final String getRchronRequestEntriesUrlType()
		{
			return Entries.this.getRchronRequestEntriesUrlType(scope, type,
				customEntriesType);
		}

		@Override
		public final void logRequiredMissingObjectWarning(Class<?> type)
		{
			// Logs the warning for the type that is passed in.
			Entries.this.logMissingObjectWarning(scope, type);
		}

		@Override
		public final void logFailureToLoadSingle(Exception e,
			TractionId id, QueryBuilder.SingleEntryType singleType)
		{
			Entries.this.logFailureToLoadSingle(localScope, e, id, singleType);
		}

		@Override
		public final void logInfo(Exception e, String message)
		{
			Entries.this.logInfo(localScope, e, message);
		}

		@Override
		public final void logWarning(Exception e, String message)
		{
			Entries.this.logWarning(localScope, e, message);
		}
	}

	private final class EntriesTagEntryTypeFilterProvider
			implements GenericFilterProvider.EntryTypeFilterProvider
	{
		private final Scope scope;
		private final String requestType;

		private EntriesTagEntryTypeFilterProvider(Scope scope,
			String requestType)
		{
			this.scope = scope;
			this.requestType = requestType;
		}

		@Override
		public final String getSpecificTypes()
		{
			return Entries.this.getEntryTypeFilterSpecificTypes(scope);
		}

		@Override
		public final String getFamily()
		{
			return Entries.this.getEntryTypeFilterFamily(scope,
				getFamilyDefault());
		}

		@Override
		public final boolean getIncludeSystem()
		{
			return Entries.this.getEntryTypeFilterIncludeSystem(scope,
				getIncludeSystemDefault());
		}

		@Override
		public final boolean getIncludeNormal()
		{
			return Entries.this.getEntryTypeFilterIncludeNormal(scope);
		}

		/**
		 * System entry types are included by default for the all, feed and
		 * actfeed request types.
		 */
		private final boolean getIncludeSystemDefault()
		{
			// System types are included by default only for the all, feed and actfeed request
			// types.
			if ("all".equals(requestType)
				|| "feed".equals(requestType)
				|| "actfeed".equals(requestType))
				return true;
			else
				return false;
		}

		private final String getFamilyDefault()
		{
			// A type filter already present on the current journal request suppresses the default
			// system family.
			if (scope.getCurrentJournalRequest().hasIndexEntryTypeFilter())
				return null;
			if ("all".equals(requestType)
				|| "feed".equals(requestType)
				|| "actfeed".equals(requestType))
				return "system";
			return null;
		}
	}

	/**
	 * The local request modifications used by this tag, delegating to the
	 * tag's attribute accessors.
	 */
	protected final LocalJournalRequestModifications defaultLocalJournalRequestModifications =
		new LocalJournalRequestModifications()
	{
		@Override
		public final EnableFeatureMode getChunkSupportMode(Scope scope)
		{
			return Entries.this.getChunkSupportMode(scope);
		}

		@Override
		public final int getMin(Scope scope)
		{
			return Entries.this.getMin(scope);
		}

		@Override
		public final int getMax(Scope scope)
		{
			return Entries.this.getMax(scope);
		}

		@Override
		public final Set<TractionId> getEntriesToSkip(Scope scope)
		{
			// Duplicates default to shown, so skipping only happens when the duplicates attribute
			// is explicitly false; the skip set is then the shared global set.
			return (Entries.this.getDuplicates(scope)
				? null
				: getOrLoadDuplicatesSet(false, scope));
		}

		@Override
		public final boolean isForUnifiedSearch(Scope scope)
		{
			return Entries.this.isForUnifiedSearch(scope);
		}
	};

	/**
	 * Name of a scope variable holding existing results to render instead of
	 * building a request; loaded from the <tt>variable</tt> configuration
	 * property.
	 */
	private final String variableName;

	public Entries(Configuration config)
	{
		super(config);
		this.variableName = SimpleProperties.loadString(config, PROP_VARIABLE);
	}

	/**
	 * Builds the request and results in a new local scope, then loops over
	 * the entries, attachments or single document found, evaluating the
	 * children for each.
	 * 
	 * @see #getStandardQueryParameters(Scope, Scope, String, String)
	 */
	@Override
	public void eval(Scope scope, PrintWriter out) throws IOException
	{
		final Scope localScope = scope.create(this);

		final ResultsBuilder resultsBuilder =
			getCompletedResultsBuilder(scope, localScope);

		// This must run after the results are built, because with chunking the max comes from the
		// local request and without it the skip attribute is applied to the loaded results.
		applyMaxAndSkip(scope, resultsBuilder);

		// Now do the loops.
		if (resultsBuilder.entries != null)
			doLoopForEntries(scope, out, resultsBuilder);
		else if (resultsBuilder.attachments != null)
			doLoopForAttachments(scope, out, resultsBuilder);
		else if (resultsBuilder.document != null)
			doLoopForSingleDocument(scope, out, resultsBuilder);

		// Display the "none" sections as needed
		if (!skipLoopContinuationCheck(localScope)) {
			evalNones(resultsBuilder.loopCounter, localScope, out);
		}
	}

	@Override
	public final StickyJournalRequestModifications getStickyJournalRequestModifications(
		Scope scope, String typeName)
	{
		return new EntriesTagStickyJournalRequestModifications(scope,
			typeName);
	}

	public final JournalRequest.FilterProvider getFilterProvider(Scope scope,
		String requestType)
	{
		return new EntriesTagAttributeFilterProvider(scope, requestType);
	}

	public final GenericFilterProvider.EntryTypeFilterProvider
		getEntryTypeFilterProvider(Scope scope, String requestType)
	{
		return new EntriesTagEntryTypeFilterProvider(scope, requestType);
	}

	@Override
	public int getMaxAttribute(Scope scope)
	{
		// The max attribute defaults to -1 when absent or unparsable, so that value is turned into
		// no limit rather than passed on as a negative bound.
		final int max = getMax(scope);
		// -1 (no max attribute) means no limit
		if (max == -1)
			return Integer.MAX_VALUE;
		else
			return max;
	}

	public final LocalJournalRequestModifications getLocalParameters(
		Scope scope)
	{
		return defaultLocalJournalRequestModifications;
	}

	/**
	 * Whether chunking is used for this tag in the given scope, based on
	 * {@link #getChunkSupportMode(Scope)}.
	 */
	protected final boolean useChunking(Scope scope)
	{
		return QueryBuilder.useChunking(scope, getChunkSupportMode(scope));
	}

	/**
	 * Controls whether chunking is supported, read from the
	 * <tt>supportschunking</tt> attribute and defaulting to
	 * {@link EnableFeatureMode#NO}.
	 */
	protected EnableFeatureMode getChunkSupportMode(Scope scope)
	{
		return getChunkSupportMode(this, scope, EnableFeatureMode.NO);
	}

	/**
	 * The <tt>renderer</tt> attribute of the tag.
	 */
	protected String getRenderer(Scope scope)
	{
		return getAttributeValue(ATTR_RENDERER, scope);
	}

	/**
	 * The <tt>title</tt> attribute of the tag.
	 */
	protected String getTitle(Scope scope)
	{
		return getAttributeValue(ATTR_TITLE, scope);
	}

	/**
	 * The <tt>type</tt> attribute of the tag. If no value is specified at the
	 * tag level, falls back to the configuration property
	 * <tt>entries_type</tt>, with a final default of <tt>single</tt>.
	 */
	protected String getType(Scope scope)
	{
		final String fromAttr = getAttributeValue(ATTR_TYPE, scope);
		// Only a missing attribute falls back; an empty string value is returned as the type.
		if (fromAttr != null)
			return fromAttr;
		else
			return SimpleProperties.loadString(getConfiguration(),
				PROP_NAME_ENTRIES_TYPE, "single");
	}

	/**
	 * The value for the <tt>entries.type</tt> scope variable. The default
	 * is the value of {@link #getType(Scope)}.
	 */
	protected String getTypeForEntriesTypeVariable(Scope scope)
	{
		return getType(scope);
	}

	protected String getFind(Scope scope)
	{
		return getAttributeValue(ATTR_FIND, scope);
	}

	protected String getSearch(Scope scope)
	{
		return getAttributeValue(ATTR_SEARCH, scope);
	}

	/**
	 * The type-specific search modifications; none by default.
	 */
	protected Iterable<StickyJournalRequestModifications.SearchModification> getStandardSearchModifications(
		Scope scope)
	{
		return ImmutableList.of();
	}

	/**
	 * The custom search modifications, taken from the tag attributes by
	 * default.
	 */
	protected Iterable<StickyJournalRequestModifications.SearchModification> getCustomSearchModifications(
		Scope scope)
	{
		return getSearchModificationsFromAttributes(scope);
	}

	/**
	 * The <tt>suggestedMaxCandidates</tt> attribute, defaulting to 0.
	 */
	protected int getSuggestedMaxCandidateResults(Scope scope)
	{
		return NativeTypeConversion
				.stringToInt(getAttributeValue(ATTR_SUGGESTED_MAX_CANIDATES,
					scope), 0);
	}

	/**
	 * Whether runtime search exceptions originating from the current tag
	 * should be reported.
	 */
	protected boolean getReportSearchExceptions()
	{
		return true;
	}

	protected DateRange getFocusRange(Scope scope)
	{
		return null;
	}

	/**
	 * The <tt>slice</tt> attribute, falling back to
	 * {@link #getDefaultSlice(Scope)}.
	 */
	protected String getSlice(Scope scope)
	{
		final String slice = getAttributeValue(ATTR_SLICE, scope);
		if (slice == null)
			return getDefaultSlice(scope);
		else
			return slice;
	}

	/**
	 * The slice to use when no slice attribute is set. With chunking and
	 * dates given in the original URL there is no default. Otherwise the
	 * configuration property <tt>slice_default</tt> is used, and finally
	 * {@link QueryBuilder#getDefaultSliceForType(String)} for the type of the
	 * tag.
	 * 
	 * @see #getSlice(Scope)
	 * @see #useChunking(Scope)
	 */
	protected String getDefaultSlice(Scope scope)
	{
		// With chunking and dates in the original URL there is no default slice, so the slice is
		// not applied over the dates of the URL.
		if (useChunking(scope)
			&& (scope.getContext().getOriginalUrl().hasProperty(ATTR_SDATE)
				|| scope.getContext().getOriginalUrl().hasProperty(ATTR_EDATE)))
		{
			// Dates given in the URL; use no default slice.
			return null;
		}
		else {
			final String fromConfig =
					getConfiguration().getProperty("slice_default");
			if (fromConfig != null)
				return fromConfig;
			else
				return QueryBuilder.getDefaultSliceForType(getType(scope));
		}
	}

	protected String getSdate(Scope scope)
	{
		return getAttributeValue(ATTR_SDATE, scope);
	}

	protected String getEdate(Scope scope)
	{
		return getAttributeValue(ATTR_EDATE, scope);
	}

	protected String getVolume(Scope scope)
	{
		return getAttributeValue(ATTR_VOLUME, scope);
	}

	protected String getCommentVolume(Scope scope)
	{
		return getAttributeValue(ATTR_COMMENT_VOLUME, scope);
	}

	protected boolean getDuplicates(Scope scope)
	{
		return NativeTypeConversion.stringToBoolean(getAttributeValue(
			ATTR_DUPLICATES, scope), true);
	}

	protected int getMin(Scope scope)
	{
		return NativeTypeConversion.stringToInt(getAttributeValue("min",
			scope), -1);
	}

	protected int getMax(Scope scope)
	{
		return NativeTypeConversion.stringToInt(getAttributeValue("max",
			scope), -1);
	}

	/**
	 * If a single entry is being loaded, indicate whether it should be
	 * refreshed.
	 */
	protected boolean getRefresh(Scope scope)
	{
		return NativeTypeConversion.stringToBoolean(getAttributeValue(
			ATTR_REFRESH, scope), true);
	}

	protected String getProj(Scope scope)
	{
		return getAttributeValue(ATTR_PROJ, scope);
	}

	protected String getAuthorId(Scope scope)
	{
		// Defaults to the "rec" value of the URL
		return getAttributeValue(ATTR_AUTHORID, scope, scope.getContext()
				.getUrl().getRec());
	}

	protected String getTractionId(Scope scope)
	{
		return getAttributeValue(ATTR_TRACTIONID, scope);
	}

	protected String getFqid(Scope scope)
	{
		return getAttributeValue(ATTR_FQID, scope);
	}

	protected boolean getIncludeThreadRoot(Scope scope)
	{
		return NativeTypeConversion.stringToBoolean(getAttributeValue(
			ATTR_INCLUDE_THREAD_ROOT, scope), true);
	}

	protected String getMessageId(Scope scope)
	{
		return getAttributeValue(ATTR_MESSAGEID, scope);
	}

	/**
	 * The IDs given by the <tt>tractionid</tt> attribute, else by the
	 * <tt>fqid</tt> attribute, else the entries of the current URL. May
	 * return <tt>null</tt>.
	 */
	protected SequencedSet<? extends TractionId> getTractionIds(Scope scope)
	{
		final SequencedSet<? extends TractionId> ids;
		// Attributes are trimmed, so a blank tractionid or fqid counts as absent and the next
		// source is tried.
		final String tractionid = StringUtils.trimToNull(getTractionId(scope));
		if (tractionid != null) {
			Debug.sdltag.println("<entries> tractionid=", tractionid);
			ids = scope.getContext().getRapidSelector()
					.parseTractionIds(tractionid);
		}
		else {
			final String fqidsSpec =
					StringUtils.trimToNull(getFqid(scope));
			if (fqidsSpec != null)
				ids = loadTractionIdsFromFqidsSpec(scope.getContext(), fqidsSpec);
			else {
				Debug.sdltag.println("<entries> no tractionid=");
				// With neither attribute set, the entries of the current URL are used; the result
				// may be null.
				ids = scope.getContext().getUrl().getEntries();
			}
		}
		// The joined ID list is built only when debugging is enabled.
		if (Debug.sdltag.enabled()) {
			if (ids == null)
				Debug.sdltag.println("<entries> ids=null");
			else
				Debug.sdltag.println("<entries> ids=", StringUtil.join(ids, ','));

		}
		return ids;
	}

	protected CIdCollection getCollection(Scope scope)
	{
		// The result of this call is not used.
		scope.getContext();
		final String fromAttribute = getAttributeValue(ATTR_COLLECTION, scope);
		// The collection attribute takes precedence over the URL collection parameter, which takes
		// precedence over a named variable or the current collection of the scope.
		if (fromAttribute != null)
			return getCollectionFromKey(scope, fromAttribute);
		else {
			final String fromUrl = SimpleProperties.loadString(scope
					.getContext().getUrl(), "collection");
			if (fromUrl != null)
				return getPersonalCollectionFromTitle(scope, fromUrl);
			else {
				final CIdCollection collection;
				final String collectionVarName =
						getAttributeValue(ATTR_COLLECTIONVAR, scope);
				if (collectionVarName != null)
					collection = scope.getVariable(collectionVarName,
						CIdCollection.class);
				else
					collection = scope.getCurrent(CIdCollection.class);
				// A missing collection is logged and null is returned.
				if (collection == null) {
					logMissingObjectWarning(scope, CIdCollection.class);
					return null;
				}
				else
					return collection;
			}
		}
	}

	protected final CIdCollection getCollectionFromKey(Scope scope,
		String collectionKey)
	{
		final Context context = scope.getContext();
		try {
			return context.getJournal().getIdCollection(collectionKey);
		}
		catch (final Exception e) {
			// Any failure to resolve the key is logged and yields null.
			Debug.logWarning(
				Debug.sdl,
				getName()
					+ " failed to resolve a collection from the specification "
					+ '\'' + collectionKey + '\'', scope);
			return null;
		}
	}

	protected final CIdCollection getPersonalCollectionFromTitle(Scope scope,
		String collectionTitle)
	{
		final Context context = scope.getContext();
		try {
			return context.getPersonal().getIdCollections()
					.getCollection(collectionTitle);
		}
		catch (final Exception e) {
			// Any failure to resolve the title for the current user is logged and yields null.
			Debug.logWarning(Debug.sdl,
				new StringBuilder().append(getName())
						.append(" failed to resolve a collection for ")
						.append(context.getUser()).append(" called '")
						.append(collectionTitle).append('\'').toString(),
				scope);
			return null;
		}
	}

	protected boolean skipComments(Scope scope)
	{
		return NativeTypeConversion.stringToBoolean(getAttributeValue(
			ATTR_SKIPCOMMENTS, scope), false);
	}

	protected String getIncludeTypes(Scope scope)
	{
		return getAttributeValue(ATTR_INCLUDETYPES, scope);
	}

	protected String getExcludeTypes(Scope scope)
	{
		return getAttributeValue(ATTR_EXCLUDETYPES, scope);
	}

	protected boolean getLabels(Scope scope, Project curproj,
		Collection<LabelName> cats, StringBuilder catRequestParam)
	{
		return getLabelsFromAttributes(scope, curproj, cats, catRequestParam);
	}

	protected final boolean getLabelsFromAttributes(Scope scope,
		Project curproj, Collection<LabelName> cats,
		StringBuilder catRequestParam)
	{
		boolean topicAdded = addAttributeLabelsToList(ATTR_TOPIC, scope,
			curproj, cats, catRequestParam);
		boolean labelAdded = addAttributeLabelsToList(ATTR_LABEL, scope,
			curproj, cats, catRequestParam);
		boolean catAdded = addAttributeLabelsToList(ATTR_CAT, scope, curproj,
			cats, catRequestParam);
		return topicAdded || labelAdded || catAdded;
	}

	/**
	 * Adds the label names and the <tt>cat</tt> value of the current URL.
	 * 
	 * @param scope
	 *            The associated tag scope.
	 */
	protected void getLabelsDefault(Scope scope, Project curProj,
		Collection<LabelName> cats, StringBuilder catRequestParam)
	{
		cats.addAll(scope.getContext().getUrl().getLabelNames());
		catRequestParam.append(scope.getContext().getUrl().getCat());
	}

	protected Class<? extends EntryFormat> getEntryFormat(Scope scope,
		Class<? extends EntryFormat> defaultEntryFormat)
	{
		// Look for an explict entryformat attribute
		final String entryFormatClassName = getAttributeValue(ATTR_ENTRYFORMAT,
			scope);
		if (StringUtils.isNotBlank(entryFormatClassName)) {
			// An invalid class name or a class that is not an EntryFormat is logged and the
			// default is used.
			try {
				return Class.forName(entryFormatClassName).asSubclass(
					EntryFormat.class);
			}
			catch (Exception e) {
				Debug.logWarning(Debug.sdl, e,
					"Can't create EntryFormat class " + entryFormatClassName);
				return defaultEntryFormat;
			}
		}
		else
			return defaultEntryFormat;
	}

	protected Class<? extends EntryFormat> getDefaultEntryFormat(Scope scope,
		String type)
	{
		// The standard entry format for the request type, else the base class
		Class<? extends EntryFormat> entryformat =
				QueryBuilder.getEntryFormatForStandardRequestType(type);
		// Request types without a standard format fall back to the base EntryFormat class.
		if (entryformat == null) {
			Debug.sdltag.println("No default entry format for <entries> request type ",
				type, "; using default ", EntryFormat.class.getName());
			entryformat = EntryFormat.class;
		}
		return entryformat;
	}

	protected int getSort(Scope scope)
	{
		// An absent or unparsable sort attribute falls back to the default sort.
		return NativeTypeConversion.string2int(getAttributeValue(ATTR_SORT,
			scope), getDefaultSort(scope));
	}

	/**
	 * The sort to use when no sort attribute is set. With chunking and a
	 * sort given in the original URL this is -1. Otherwise the configuration
	 * property <tt>sort_default</tt> is used, and finally
	 * {@link QueryBuilder#getDefaultSortForType(String)} for the type of the
	 * tag.
	 * 
	 * @see #getSort(Scope)
	 */
	protected int getDefaultSort(Scope scope)
	{
		// -1 is returned when chunking is used and the original URL carries a sort, so no default
		// sort is applied on top of it.
		if (useChunking(scope)
			&& scope.getContext().getOriginalUrl().hasProperty(ATTR_SORT))
		{
			// Sort given in the URL
			return -1;
		}
		else {
			// Integer.MIN_VALUE marks an absent sort_default property, so any real configured
			// value, including negatives, is used as given.
			final int defaultSort =
					getConfiguration().getIntProperty("sort_default",
						Integer.MIN_VALUE);
			if (defaultSort != Integer.MIN_VALUE)
				return defaultSort;
			else
				return QueryBuilder.getDefaultSortForType(getType(scope));
		}
	}

	protected Comparator<? super Entry> getCustomSortComparator(Scope scope)
	{
		return null;
	}

	protected final boolean
		getIncludeEmptyThreadsFromUrlOrDefault(Context context)
	{
		return SimpleProperties.loadBoolean(context.getUrl(),
			ATTR_INCLUDE_EMPTY_THREADS, context.getServer().getSettings()
					.getActiveThreadsIncludeEmpty());
	}

	protected boolean getIncludeInactiveThreads(Scope scope)
	{
		return NativeTypeConversion.stringToBoolean(getAttributeValue(
			ATTR_INCLUDE_EMPTY_THREADS, scope),
			getIncludeEmptyThreadsFromUrlOrDefault(scope.getContext()));
	}

	/**
	 * The <tt>unboundmilestones</tt> attribute, defaulting to true.
	 */
	protected boolean getIncludeUnboundMilestones(Scope scope)
	{
		return NativeTypeConversion
				.stringToBoolean(getAttributeValue(
					ATTR_INCLUDE_UNBOUND_MILESTONES, scope), true);
	}

	/**
	 * The ID given by the <tt>focusid</tt> attribute.
	 */
	protected TractionId getRelatedFocusId(Scope scope)
	{
		final String focusIdSpec = getAttributeValue(ATTR_RELATED_FOCUS_ID, scope);
		return scope.getContext().getRapidSelector().parseTractionId(focusIdSpec);
	}

	/**
	 * The entry that is the primary focus of the tag; the current entry of
	 * the scope by default.
	 * 
	 * @see #getEntryId(Scope)
	 */
	protected Entry getEntry(Scope scope)
	{
		return scope.getCurrentEntry();
	}

	/**
	 * The owner entry, if the subclass deals with such; <tt>null</tt> by
	 * default.
	 */
	protected Entry getOwnerEntry(Scope scope)
	{
		return null;
	}

	protected Entry getOwnedEntry(Scope scope)
	{
		return null;
	}

	/**
	 * The "related focus" entry; <tt>null</tt> by default.
	 */
	protected Entry getRelatedFocusEntry(Scope scope)
	{
		return null;
	}

	/**
	 * The ID given by the <tt>tractionid</tt> attribute.
	 */
	protected TractionId getEntryId(Scope scope)
	{
		return scope.getContext().getRapidSelector()
				.parseTractionId(getTractionId(scope));
	}

	/**
	 * The ID given by the first of the <tt>owner</tt>, <tt>goalid</tt> and
	 * <tt>milestoneid</tt> attributes.
	 */
	protected TractionId getOwnerEntryId(Scope scope)
	{
		return scope.getContext().getRapidSelector().parseTractionId(getFirstAttributeValue(scope,
			ATTR_OWNERID, ATTR_GOALID, ATTR_MILESTONEID));
	}

	protected TractionId getOwnedEntryId(Scope scope)
	{
		return scope.getContext().getRapidSelector().parseTractionId(getFirstAttributeValue(scope,
			ATTR_OWNEDID, ATTR_TASKID, ATTR_MILESTONEID));
	}

	protected String getDocumentId(Scope scope)
	{
		return getAttributeValue(ATTR_DOCUMENTID, scope);
	}

	protected PageName getPageName(Scope scope)
	{
		final PageName fromAttributes =
				PageNameHistoryTag.getPageNameFromAttributes(this, scope);
		if (fromAttributes == null)
			return scope.getCurrent(PageName.class);
		else
			return fromAttributes;
	}

	protected String getAuthorFilterTypeName(Scope scope)
	{
		return getAttributeValue(ATTR_AUTHORFILTERTYPE, scope);
	}

	protected String getAuthorIdsSpec(Scope scope)
	{
		return getAttributeValue(ATTR_AUTHORIDS, scope);
	}

	protected String getEntryTypeFilterSpecificTypes(Scope scope)
	{
		return getAttributeValue(ATTR_ENTRYTYPESFILTER, scope);
	}

	/**
	 * The entry type family of the filter.
	 * 
	 * @param defaultFamily
	 *            The value to use when the attribute is not set.
	 */
	protected String getEntryTypeFilterFamily(Scope scope, String defaultFamily)
	{
		return getAttributeValue(ATTR_ENTRY_TYPE_FILTERS_FAMILY, scope,
			defaultFamily);
	}

	/** Whether system entry types are included. */
	protected boolean getEntryTypeFilterIncludeSystem(Scope scope,
		boolean defaultValue)
	{
		return NativeTypeConversion
				.stringToBoolean(getAttributeValue(
					ATTR_ENTRY_TYPE_FILTERS_FAMILY_INCLUDE_SYSTEM, scope),
					defaultValue);
	}

	/** Whether normal entry types are included; defaults to true. */
	protected boolean getEntryTypeFilterIncludeNormal(Scope scope)
	{
		return NativeTypeConversion.stringToBoolean(getAttributeValue(
			ATTR_ENTRY_TYPE_FILTERS_FAMILY_INCLUDE_NORMAL, scope), true);
	}

	/**
	 * The request to use as the base of a new JournalRequest: a clean
	 * request if the <tt>clean</tt> attribute is true, else the current
	 * journal request of the scope.
	 */
	protected CJournalRequest getBaseJournalRequest(Scope scope)
	{
		// The clean attribute defaults to false, so normally the scope's current request is the
		// base.
		if (NativeTypeConversion.stringToBoolean(getAttributeValue("clean",
			scope), false))
			return scope.getContext().createCleanJournalRequest();
		else
			return scope.getCurrentJournalRequest();
	}

	/**
	 * Builds the request and the results into the passed results builder
	 * and sets the <tt>entries.url</tt> and <tt>entries.type</tt> variables.
	 * 
	 * @param scope
	 *            the current scope
	 */
	private final void
		buildRequestAndResults(Scope scope, ResultsBuilder resultsBuilder)
	{
		try {
			final boolean custom =
					buildRequestAndResultsCustom(scope, resultsBuilder);
			if (!custom)
				buildRequestAndResultsNormal(scope, resultsBuilder);
		}
		catch (RequestBuilderFailureException | ResultsBuilderFailureException e) {
			Debug.logWarning(Debug.sdl, e, getName()
					+ " request / results builder failed", scope);
		}
		// These variables are set even when building failed and the exception was only logged, so
		// the children and none sections always find them; a null URL becomes an empty string.
		resultsBuilder.localScope.setVariable(VAR_ENTRIES_URL,
			StringUtils.defaultString(resultsBuilder.entriesUrl));
		resultsBuilder.localScope.setVariable(VAR_ENTRIES_TYPE,
			resultsBuilder.entriesType);
	}

	private final boolean buildRequestAndResultsCustom(Scope scope,
		ResultsBuilder resultsBuilder)
	{
		// A configured variable takes precedence over an already compiled entry set, and both take
		// precedence over building a request.
		if (variableName != null) {
			buildForVariableValue(scope, resultsBuilder);
			return true;
		}
		else {
			final EntrySet entrySet = getAlreadyCompiledEntrySet(scope);
			if (entrySet != null) {
				// The tag's own type wins; if it is null the entry set's type is used, and if that
				// is null too the tag name.
				resultsBuilder.entriesType =
						Objects
								.toString(
									getTypeForEntriesTypeVariable(resultsBuilder.localScope),
									ObjectsUtil.defaultIfNull(
										entrySet.getEntriesType(), this::getName));
				resultsBuilder.buildForEntrySet(entrySet);
				return true;
			}
			else
				return false;
		}
	}

	private final void buildRequestAndResultsNormal(Scope scope,
		ResultsBuilder resultsBuilder)
	{
		final String type = getType(scope);
		final Scope localScope = resultsBuilder.localScope;

		// The entries type variable falls back to the request type.
		final String customEntriesType =
				getTypeForEntriesTypeVariable(localScope);
		// The customEntriesType may be null; the original value is still passed on to the query
		// parameters so they can tell a tag-specific type from the generic one.
		resultsBuilder.entriesType = Objects.toString(customEntriesType, type);

		// Get a copy of the current journal request for modification
		final QueryBuilder queryBuilder =
				getQueryBuilder(scope, localScope, type);
		resultsBuilder.localJreq = queryBuilder.localJreq;
		// This is applied before the attachments request is derived from the local request, so the
		// list setting is part of it.
		modifyLocalJournalRequest(resultsBuilder.localJreq, scope);

		resultsBuilder.attachmentsRequest =
				getAttachmentsFileRequest(resultsBuilder.localJreq);
		// Make the sticky request current in the local scope for the loop.
		localScope.setCurrentJournalRequest(queryBuilder.stickyJreq);

		if (queryBuilder.error == null) {
			resultsBuilder.buildForRequestedType(queryBuilder,
				getStandardQueryParameters(scope, localScope, type,
					customEntriesType));
			// If we performed either a find or search, add it to the URL
			if (resultsBuilder.localJreq.getSearchActive()) {
				final SearchExpression search =
						resultsBuilder.localJreq.getSearch();
				if (search != null && resultsBuilder.entriesUrl != null) {
					resultsBuilder.entriesUrl =
							resultsBuilder.entriesUrl + "&find="
								+ UrlUtil.getUrlEncoding(search
									.getPrefixExpression());
				}
			}
		}
		else {
			// A sticky request error means no query is run; the exception is caught and logged by
			// buildRequestAndResults.
			throw new RequestBuilderFailureException(
				"Sticky JournalRequest attribute application failed; this "
					+ getName() + " tag will not produce any results.",
				queryBuilder.error);
		}
	}

	protected final ResultsBuilder getCompletedResultsBuilder(Scope scope,
		Scope localScope)
	{
		final ResultsBuilder resultsBuilder =
				getResultsBuilder(scope, localScope);
		// The displayed collection is published in the local scope before the results are built,
		// so anything that reads it during building or looping sees the same collection the loops
		// add to.
		setEntriesDisplayed(localScope, resultsBuilder.entriesDisplayed);
		buildRequestAndResults(scope, resultsBuilder);
		return resultsBuilder;
	}

	/**
	 * Creates the {@link ResultsBuilder} used to build and hold the results,
	 * with the duplicates set if duplicates are to be skipped.
	 * 
	 * @param scope
	 *            The scope of the tag.
	 * @param localScope
	 *            The scope to which the builder sets its variables.
	 */
	protected ResultsBuilder getResultsBuilder(Scope scope, Scope localScope)
	{
		// The duplicates set is null when duplicates are shown, so the results builder records no
		// IDs in that case.
		return ResultsBuilder.createInstance(scope, localScope, getOrLoadDuplicatesSet(getDuplicates(scope), scope));
	}

	/**
	 * Creates the {@link QueryBuilder} for the given request type, based on a
	 * copy of the base journal request.
	 * 
	 * @param scope
	 *            The scope of the tag.
	 * @param localScope
	 *            The local scope of the tag.
	 */
	protected QueryBuilder getQueryBuilder(Scope scope, Scope localScope,
		String type)
	{
		return QueryBuilder.createInstance(scope, localScope,
			getBaseJournalRequest(localScope).copy(),
			getStickyJournalRequestModifications(scope, type),
			getLocalParameters(scope));
	}

	/**
	 * Exposes the properties of the tag as {@link StandardQueryParameters}.
	 * 
	 * @param scope
	 *            The base scope.
	 * @param localScope
	 *            The local scope of the tag.
	 * @param type
	 *            The requested type value for the tag.
	 * @param customEntriesType
	 *            The tag-specific type, possibly <tt>null</tt>.
	 */
	protected final StandardQueryParameters getStandardQueryParameters(
		Scope scope, Scope localScope, String type, String customEntriesType)
	{
		return new EntriesTagStandardQueryParameters(scope, localScope, type,
			customEntriesType);
	}

	/**
	 * Builds the results from the value of the configured variable.
	 * 
	 * @param scope
	 *            The scope holding the variable.
	 */
	private final void buildForVariableValue(Scope scope,
		ResultsBuilder builder)
	{
		builder.entriesType =
				Objects.toString(
					getTypeForEntriesTypeVariable(builder.localScope),
					getName());
		final Object value = scope.getVariable(variableName);
		// A variable that is absent or null is reported as a builder failure, which is logged and
		// leaves the tag with no results.
		if (value == null) {
			throw new ResultsBuilderFailureException("No value for "
				+ getName() + " tag variable " + variableName
				+ ".", new MissingObjectException());
		}
		else {
			try {
				builder.buildForExistingResults(value);
			}
			catch (ConfigurationException e) {
				throw new ResultsBuilderFailureException(
					"No entries or attachments could be retrieved this "
						+ getName() + " tag from the variable "
						+ variableName + '.', e);
			}
		}
	}

	/**
	 * Sets the loop max and, without chunking, applies the skip attribute to
	 * the entries or attachments of a multi-result loop.
	 */
	private final void applyMaxAndSkip(Scope scope, ResultsBuilder builder)
	{
		builder.supportsChunking = useChunking(scope);
		if (builder.supportsChunking) {
			// With chunking the loop max is the request's window size, the max results minus the
			// offset, so 50 max results at offset 20 gives a loop of 30; the skip attribute is not
			// applied here because the offset already covers it.
			builder.max = builder.localJreq.getMaxResults()
				- builder.localJreq.getResultsOffset();
			builder.chunkNav = scope.getContext().getTractionView()
					.getChunkNavigation();
			if (builder.chunkNav == null) {
				Debug.logWarning(Debug.sdl,
					new ConfigurationException(
						"Missing required chunk navigation support for this tag."),
					getName() + " tag supports chunking, but view does not",
					scope);
			}
		}
		else {
			builder.max = getMaxAttribute(scope);
			if (!builder.single) {
				if (builder.entries != null)
					applySkipAttribute(scope, builder.entries);
				else if (builder.attachments != null)
					applySkipAttribute(scope, builder.attachments);
			}
		}
		// A negative max from either branch, such as the -1 default of an absent max attribute or
		// an offset beyond the max results, means no limit.
		if (builder.max < 0)
			builder.max = Integer.MAX_VALUE;
		Debug.sdltag.println("<entries> max=", Integer.valueOf(builder.max));
	}

	/**
	 * The IDs of {@link #getTractionIds(Scope)}, or an empty set.
	 * 
	 * @param scope
	 *            The related scope for the current tag call.
	 */
	private final Set<? extends TractionId>
		getTractionIdsForMulti(Scope scope)
	{
		final Set<? extends TractionId> ids = getTractionIds(scope);
		// Multi-entry requests get an empty set instead of null, so callers can iterate without a
		// null check.
		if (ids == null)
			return ImmutableSet.of();
		else
			return ids;
	}

	/**
	 * Loops over the entries, grouped, evaluating the children for each
	 * entry; a single-entry result is handled by
	 * {@link #doLoopForSingleEntry(Scope, PrintWriter, ResultsBuilder)}.
	 * 
	 * @param scope
	 *            The scope of the tag.
	 * @param out
	 *            The writer to render to.
	 * @param builder
	 *            The completed results builder.
	 */
	final void doLoopForEntries(Scope scope, PrintWriter out,
		ResultsBuilder builder) throws IOException
	{
		// Setting the entries..
		final String setVarName = getAttributeValue(ATTR_SET, scope);
		if (setVarName != null) {
			// The set variable receives the iterator itself, globally, before the loop runs.
			scope.setGlobalVariable(setVarName, builder.entries);
		}
		if (builder.single)
			doLoopForSingleEntry(scope, out, builder);
		else {
			final GroupedEntryIterator groupedEntries =
					getGroupedEntryIterator(builder.entries,
						scope, builder.localScope, builder.localJreq,
						builder.max);
			onBeforeLoop(builder);
			// The loop stops as soon as the iterator has no more entries or its continuation check
			// fails, which includes the max passed when the iterator was built.
			while (groupedEntries.hasNext() &&
				groupedEntries.shouldContinueLoop(builder.localScope))
			{
				// useNext sets up the scope for the entry and records it as displayed before the
				// children are evaluated.
				final TractionId usedId =
						groupedEntries.useNext(builder.localScope,
							builder.entriesDisplayed);
				onBeforeEvalChildren(builder.localScope);
				// Results are counted only when chunk navigation is available.
				if (builder.chunkNav != null)
					builder.chunkNav.countResult();
				evalChildren(builder.localScope, out);
				// The ID is added to the skip set only after the children have been evaluated.
				if (builder.duplicates != null)
					builder.duplicates.add(usedId);
			}
			// The counter is copied back so the none sections can see whether anything was shown.
			builder.loopCounter = groupedEntries.getLoopCounter();
		}
	}

	/**
	 * Evaluates the children for the first entry of a single-entry result.
	 */
	final void doLoopForSingleEntry(Scope scope, PrintWriter out,
		ResultsBuilder builder) throws IOException
	{
		// Only the first entry of a single-entry result is used; if there is none, nothing is
		// evaluated and the loop counter stays at zero.
		if (builder.entries.hasNext()) {
			final Entry entry = builder.entries.next();
			final Scope localScope = builder.localScope;
			modifyScopeForSingleEntry(localScope, entry, builder.urlgen,
				builder.entriesDisplayed);
			onBeforeLoop(builder);
			// The counter is incremented even when the continuation check is skipped.
			if (skipLoopContinuationCheck(localScope) ||
				shouldContinueLoop(builder.loopCounter++, false, localScope,
						builder.max))
			{
				// The entry ID is added again here even though modifyScopeForSingleEntry has
				// already added it.
				builder.entriesDisplayed.add(entry.getTractionId());
				setDocumentType(builder.localScope, DocumentType.entryType());
				onBeforeEvalChildren(localScope);
				evalChildren(localScope, out);
				if (builder.duplicates != null)
					builder.duplicates.add(entry.getTractionId());
			}
		}
	}

	/**
	 * Loops over the attachments, evaluating the children for each.
	 */
	final void doLoopForAttachments(Scope scope, PrintWriter out,
		ResultsBuilder builder) throws IOException
	{
		// Setting the attachments
		final String setVarName = getAttributeValue(ATTR_SET, scope);
		if (setVarName != null)
			scope.setGlobalVariable(setVarName, builder.attachments);
		builder.localScope.setVariable(VAR_ENTRIES_URL, builder.entriesUrl);
		boolean setSearchEngine = false;
		// The loop breaks at the first result rejected by the continuation check, so later
		// attachments are never read.
		while (builder.attachments.hasNext()) {
			final Attachment cur = builder.attachments.next();
			// The owning entry is set first, so the entry of the attachment is current while the
			// children are evaluated.
			builder.localScope.setCurrentEntry(cur.getOwningEntry());
			// If the attachment is the result of a search, set the search
			// result in the scope
			SearchResult<?> searchResult = cur.getSearchResult();
			if (searchResult != null) {
				SearchEngineResultDocuments.setCurrentSearchResult(builder.localScope,
					searchResult);
				// The engine of the first search result is set once and kept for the whole loop.
				if (!setSearchEngine) {
					// The engine is set only once
					SearchEngineTag.setCurrentSearchEngine(builder.localScope,
						searchResult.getEngine());
					setSearchEngine = true;
				}
			}
			// Attachments are not recorded as displayed, so null is passed.
			Entries.modifyScopeForDocument(builder.localScope, cur, null, true);
			onBeforeLoop(builder);
			if (skipLoopContinuationCheck(builder.localScope) ||
				shouldContinueLoop(builder.loopCounter++,
					builder.attachments, builder.localScope, builder.max))
			{
				setDocumentType(builder.localScope, DocumentType.attachmentType());
				onBeforeEvalChildren(builder.localScope);
				if (builder.chunkNav != null)
					builder.chunkNav.countResult();
				evalChildren(builder.localScope, out);
			}
			else
				break;
		}
	}

	/**
	 * Evaluates the children for a single document result.
	 */
	final void doLoopForSingleDocument(Scope scope, PrintWriter out,
		ResultsBuilder builder) throws IOException
	{
		final Scope localScope = builder.localScope;
		// A single document takes its URL from the search URL variable.
		localScope.setVariable(VAR_ENTRIES_URL, localScope.getVariable(VAR_SEARCH_URL));
		Entries.modifyScopeForDocument(localScope, builder.document,
			builder.entriesDisplayed, true);
		onBeforeLoop(builder);
		if (skipLoopContinuationCheck(localScope) ||
			shouldContinueLoop(builder.loopCounter++, false, localScope,
				getMaxAttribute(scope)))
		{
			onBeforeEvalChildren(localScope);
			evalChildren(localScope, out);
		}
	}

	protected void modifyLocalJournalRequest(JournalRequest localJreq,
		Scope scope)
	{
		localJreq.setList(getList(scope));
	}

	private final void logFailureToLoadSingle(Scope scope, Throwable e,
		TractionId id, QueryBuilder.SingleEntryType singleType)
	{
		final StringBuilder message = new StringBuilder();
		message.append("Failed to load an entry with ID ");
		message.append(id);
		message.append(" via type=");
		message.append(singleType.name().toLowerCase());
		logInfo(scope, e, message.toString());
	}

	/**
	 * Hook called before the loop over the results starts.
	 * 
	 * @param builder
	 *            The results builder of the loop.
	 */
	protected void onBeforeLoop(ResultsBuilder builder)
	{
	}

	/**
	 * Hook called before the children are evaluated for a result.
	 * 
	 * @param localScope
	 *            The local scope of the loop.
	 */
	protected void onBeforeEvalChildren(Scope localScope)
	{
	}

	/**
	 * The grouped iterator over the entries, using
	 * {@link #getStandardGroupOptions(Scope, int)} and
	 * {@link #getGrouperProvider(Scope, CJournalRequest, EntryIterator)}.
	 * 
	 * @param entries
	 *            The base entry iterator.
	 * @param scope
	 *            The associated scope.
	 * @param localjreq
	 *            The local request associated with the loop.
	 * @param max
	 *            The loop max.
	 */
	protected GroupedEntryIterator getGroupedEntryIterator(EntryIterator entries,
		Scope scope, Scope localScope, CJournalRequest localjreq, int max)
	{
		return GroupedEntryIterator
				.getInitializedIterator(this, localjreq, entries,
					getStandardGroupOptions(scope, max), getGrouperProvider(
						scope, localjreq, entries));
	}

	/**
	 * The options of {@link #getGroupOptions(Scope)} with the passed max set.
	 * 
	 * @param scope
	 *            The associated tag scope.
	 * @param max
	 *            The loop max.
	 */
	protected GroupedEntryIterator.Options getStandardGroupOptions(Scope scope,
		int max)
	{
		final GroupedEntryIterator.Options groupOptions =
				getGroupOptions(scope);
		// The loop max overrides any max set by getGroupOptions.
		groupOptions.max = max;
		return groupOptions;
	}

	/**
	 * The group options, with the per-group max of
	 * {@link #getPerGroupMax(Scope)}.
	 * 
	 * @param scope
	 *            The scope used to evaluate the attributes.
	 */
	protected GroupedEntryIterator.Options getGroupOptions(Scope scope)
	{
		final GroupedEntryIterator.Options options =
				new GroupedEntryIterator.Options();

		options.perGroupMax = getPerGroupMax(scope);

		return options;
	}

	/**
	 * The grouper provider for the entries, using the standard mode of
	 * {@link #getEntryGrouperStandardMode(Scope)}.
	 * 
	 * @param scope
	 *            The relevant scope.
	 * @param jrequest
	 *            The relevant local journal request.
	 * @param entries
	 *            The base entries iterator.
	 */
	protected EntryGrouperProvider getGrouperProvider(Scope scope,
		CJournalRequest jrequest, EntryIterator entries)
	{
		return EntryGrouperProviders.getStandardSupported(
			entries,
			getEntryGrouperStandardMode(scope),
			getSdlTagDateFormatter(scope));
	}

	protected EntryGrouperProviders.StandardMode getEntryGrouperStandardMode(
		Scope scope)
	{
		// An absent or unknown grouping value falls back to due-date grouping when that is
		// enabled, else to the default mode.
		return EntryGrouperProviders.StandardMode.get(getAttributeValue(
			ATTR_STANDARD_GROUPING, scope),
			groupDueDateSortingInBuckets(scope)
				? EntryGrouperProviders.StandardMode.COMPLETION_STATUS_AND_DUE_DATE
				: EntryGrouperProviders.StandardMode.DEFAULT
		);
	}

	/**
	 * Whether the <tt>duedategrouping</tt> attribute asks for grouping by
	 * completion status and due date by default.
	 */
	protected boolean groupDueDateSortingInBuckets(Scope scope)
	{
		return NativeTypeConversion.stringToBoolean(getAttributeValue(
			ATTR_DUE_DATE_GROUPING, scope), false);
	}

	/**
	 * The per-group max of the <tt>groupmax</tt> attribute; a missing or
	 * non-positive value means no limit.
	 */
	protected int getPerGroupMax(Scope scope)
	{
		final int ret =
				NativeTypeConversion.stringToInt(getAttributeValue(ATTR_GROUP_MAX,
					scope), Integer.MAX_VALUE);
		// Zero or a negative groupmax means no per-group limit.
		if (ret <= 0)
			return Integer.MAX_VALUE;
		else
			return ret;
	}

	/**
	 * The URL generator for the rchron request. If the local request has an
	 * entry type or author filter, the filters are added to a copy of the
	 * URL as the <tt>tf</tt> and <tt>af</tt> parameters.
	 * 
	 * @param scope
	 *            The scope of the tag.
	 * @param urlgen
	 *            The URL generator to start from.
	 * @param stickyJreq
	 *            The sticky journal request.
	 * @param localjreq
	 *            The local journal request of the loop.
	 */
	protected TractionUrlGenerator getRchronRequestUrlGenerator(Scope scope,
		TractionUrlGenerator urlgen, CJournalRequest stickyJreq,
		CJournalRequest localjreq)
	{
		boolean typeFilter = localjreq.hasIndexEntryTypeFilter();
		boolean authorFilter = localjreq.hasAuthorFilter();
		// Without a type or author filter the generator is returned unchanged; otherwise a copy of
		// the URL is changed so the original is left untouched.
		if (!typeFilter && !authorFilter) {
			return urlgen;
		}
		else {
			TractionUrl url = urlgen.getUrl(scope.getContext()).copy();
			url.setParameter("af", UrlParam
					.getAuthorFilterParameterValue(localjreq));
			url.setParameter("tf", UrlParam
					.getTypeFilterParameterValue(localjreq));
			return url.getUrlGenerator();
		}
	}

	/**
	 * The entries URL type for the rchron request: the GWT-RPC type of a
	 * non-blank custom entries type, else <tt>all</tt> or <tt>feed</tt> for
	 * those request types, else <tt>rchron</tt>.
	 * 
	 * @param scope
	 *            The scope of the tag.
	 * @param requestType
	 *            The request type of the tag.
	 * @param customEntriesTypeVariable
	 *            The tag-specific entries type, possibly blank.
	 */
	protected String getRchronRequestEntriesUrlType(Scope scope,
		String requestType, String customEntriesTypeVariable)
	{
		if (StringUtils.isNotBlank(customEntriesTypeVariable))
			return ViewType.normalTypeToGwtrpcType(customEntriesTypeVariable);
		else if ("all".equals(requestType)) {
			return "all";
		}
		else if ("feed".equals(requestType)) {
			return "feed";
		}
		else {
			return "rchron";
		}
	}

	/**
	 * Add all labels given by the attributes of a name to a collection of
	 * label names. Expressions that can't be parsed are ignored.
	 * 
	 * @param attrname
	 *            The name of the attributes to read.
	 * @param scope
	 *            The scope to use to evaluate attribute values.
	 * @param curProj
	 *            The currently scoped project in which labels are
	 *            interpreted.
	 * @param labels
	 *            The collection to add the label names to.
	 * @param catRequestParam
	 *            The buffer to which the parsed expressions are appended,
	 *            comma-separated.
	 * @return <tt>true</tt> if any such attribute exists; otherwise,
	 *         <tt>false</tt>.
	 */
	protected boolean addAttributeLabelsToList(String attrname, Scope scope,
		Project curProj, Collection<LabelName> labels,
		StringBuilder catRequestParam)
	{
		final List<Attribute> attrs = getAttributesByName(attrname);
		// Returns false only when the tag has no attribute of that name; an attribute that is
		// present but blank still counts as present.
		if (attrs.isEmpty())
			return false;
		else {
			for (Iterator<Attribute> i = attrs.iterator(); i.hasNext();) {
				addLabels(scope, curProj, labels, catRequestParam, i.next().eval(scope));
			}
			return true;
		}
	}

	protected void addLabels(Scope scope, Project curProj, Collection<LabelName> labels, StringBuilder catRequestParam, String rsLabelString)
	{
		// Blank values add nothing.
		if (StringUtils.isBlank(rsLabelString)) {
			return;
		}
		final List<String> rsLabelList =
				StringSplitUtil.parseCommaSpaceSemicolonSeperatedListSkippingQuoted(rsLabelString);
		for (String rsLabel : rsLabelList) {
			try {
				labels.addAll(scope.getContext().getRapidSelector()
						.parseLabelNames(rsLabel, curProj));
				// Expressions are appended comma-separated, and only after they parse; an
				// unrecognised one is logged and skipped.
				if (!catRequestParam.isEmpty())
					catRequestParam.append(',');
				catRequestParam.append(rsLabel);
			}
			catch (final UnrecognizedLabelException e) {
				Debug.logInfo(
					Debug.sdl,
					e,
					"Failed to parse label name expression " + rsLabel
						+ " (current space scoping: " + curProj + ')', scope);
			}
		}
	}

	/**
	 * An already compiled {@link EntrySet} to render instead of building a
	 * request; <tt>null</tt> by default.
	 */
	protected EntrySet getAlreadyCompiledEntrySet(Scope scope)
	{
		return null;
	}

	protected EntrySet getEntrySet(Scope scope, CJournalRequest stickyJreq,
		CJournalRequest localJreq) throws AuthenticationException, JournalException
	{
		return null;
	}

	protected AttachmentIterator getAttachments(Scope scope, CJournalRequest stickyJreq, CJournalRequest localJreq, FileRequest<Attachment> attachmentsRequest)
	{
		return null;
	}

	protected FileRequest<Attachment>
		getAttachmentsFileRequest(CJournalRequest localjreq)
	{
		return null;
	}

	protected SearchQuery<?, ?> getSearchQuery(CJournalRequest localjreq)
	{
		return null;
	}

	protected QueryResult<?, ?> getSearchQueryResult(Scope scope,
		CJournalRequest stickyJreq, CJournalRequest localJreq)
	{
		return null;
	}

	protected ListContext getList(Scope scope)
	{
		final String list = getAttributeValue(ATTR_LIST, scope);
		// A blank list attribute means no list; "current" takes the list context of the scope; any
		// other value is used as the ID of a list.
		if (StringUtils.isBlank(list))
			return null;
		else if ("current".equals(list)) {
			return scope.getCurrent(ListContext.class);
		}
		else {
			// find the list with the given id
			return scope.getContext().getSdkFactory().createListContext(list);
		}
	}

	protected boolean isForUnifiedSearch(Scope scope)
	{
		return NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_UNIFIED_SEARCH, scope), false);
	}
}
