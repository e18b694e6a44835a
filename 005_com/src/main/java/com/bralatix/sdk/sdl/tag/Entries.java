package com.bralatix.sdk.sdl.tag;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.Attachment;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CIdCollection;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntrySet;
import com.bralatix.sdk.File;
import com.bralatix.sdk.IdCollectionSet;
import com.bralatix.sdk.IndexEntryType;
import com.bralatix.sdk.InvalidSearchException;
import com.bralatix.sdk.Journal;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.PageName;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.RapidSelector;
import com.bralatix.sdk.SdkFactory;
import com.bralatix.sdk.SearchExpression;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.UnrecognizedLabelException;
import com.bralatix.sdk.User;
import com.bralatix.sdk.config.IndexEntryTypeFactory;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.form.StandardDateRange;
import com.bralatix.sdk.iter.AttachmentIterator;
import com.bralatix.sdk.iter.CollectionEntryIterator;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.iter.GroupedEntryIterator;
import com.bralatix.sdk.iter.SearchResultIterator;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Attribute;
import com.bralatix.sdk.sdl.LoopTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.search.Document;
import com.bralatix.sdk.search.DocumentType;
import com.bralatix.sdk.search.SearchFailedException;
import com.bralatix.sdk.util.FormUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.ChunkNavigation;
import com.bralatix.sdk.view.EntryFormat;
import com.bralatix.sdk.view.EntryGrouperProvider;
import com.bralatix.sdk.view.EntryGrouperProviders;
import com.bralatix.sdk.view.FilterEntryFormat;
import com.bralatix.sdk.view.GenericFilterProvider;
import com.bralatix.sdk.view.TractionView;
import com.bralatix.sdk.view.ViewAssembly;
import com.bralatix.search.shared.tag.SearchEngineResultDocuments;
import com.tractionsoftware.commons.util.ArraysUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * The entries tag is the driver for reading a lot of journal data.  Children of
 * this tag are evaluated repeatedly for each entry in the chosen set.
 */
public class Entries extends LoopTag {
	/**
	 * See {@link LocalParameters}.
	 */
	public static final LocalParameters NO_CHUNKING_PARAMETERS = new LocalParameters() {
		// Turns chunking off with unlimited results and no skipped entries.
		public final boolean supportsChunking(Scope dataScope) {
			return false;
		}
		
		public final int getMin(Scope dataScope) {
			return 0;
		}
		
		public final int getMax(Scope dataScope) {
			return Integer.MAX_VALUE;
		}
		
		public final Set<TractionId> getEntriesToSkip(Scope dataScope) {
			return null;
		}
	};
	
	public static final String PROP_VARIABLE = "variable";
	
	public static final String ATTR_PROJ = "proj";
	public static final String ATTR_TYPE = "type";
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
	public static final String ATTR_MIN = "min";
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
	
	/**
	 * If true or omitted, this value will cause the Entries Tag to always
	 * retrieve entries from the journal fresh from permanent storage.
	 */
	public static final String ATTR_REFRESH = "refresh";
	
	public static final String ATTR_AUTHORID = "authorid";
	public static final String ATTR_SET = "set";
	
	public static final String ATTR_INCLUDE_EMPTY_THREADS = "emptythreads";
	
	public static final String VOLUME_BRIEF = "brief";
	public static final String VOLUME_FULL = "full";
	public static final String VOLUME_COMMENTS = "comments";
	public static final String VOLUME_FEED = "feed";
	
	public static final String COMMENT_VOLUME_EXPANDED = "expanded";
	public static final String COMMENT_VOLUME_COLLAPSED = "collapsed";
	public static final String COMMENT_VOLUME_HIDDEN = "hidden";
	
	public static final String TYPE_SIDEBARENTRY = "sidebarentry";
	public static final String TYPE_EXACTENTRY = "exactentry";
	public static final String TYPE_EXACTENTRY_ALIAS = "exact";
	public static final String TYPE_DOCUMENT = "document";
	
	public static final String TYPE_GOALS = "goals";
	public static final String TYPE_GOAL = "goal";
	public static final String TYPE_MILESTONE = "milestone";
	
	/**
	 * For requests of type {@link #TYPE_MESSAGE}, specify the Message-Id to retrieve
	 * (as a {@link #ATTR_MESSAGEID} attribute).  Only one entry is requested.
	 */
	public static final String TYPE_MESSAGE = "message";
	
	/** Get the entries related to a goal, milestone, or entry. */
	public static final String TYPE_RELATED_GOALS = "relatedgoals";
	public static final String TYPE_RELATED_MILESTONES = "relatedmilestones";
	public static final String TYPE_RELATED = "related";
		
	public static final String TYPE_WITH_SECTIONS = "withsections";
	
	/**
	 * Get the {@link EntryIterator} for the current or named search engine query result.
	 */
	public static final String TYPE_EXTSEARCH_ENTRIES = "extsearchentries";
	
	
	/** Default entry format. */
	public static final String ENTRYFORMAT_DEFAULT = "com.bralatix.sdk.view.EntryFormat";
	
	/** Stacked entry format. */
	public static final String ENTRYFORMAT_STACKED = "com.bralatix.sdk.view.StackedEntryFormat";
	/** Topic entry format. */
	public static final String ENTRYFORMAT_TOPIC = "com.bralatix.view.TopicEntryFormat";
	/** History entry format. */
	public static final String ENTRYFORMAT_HISTORY = "com.bralatix.view.HistoryEntryFormat";
	/** Single entry format. */
	public static final String ENTRYFORMAT_SINGLE = "com.bralatix.view.SingleEntryFormat";
	/** All entry format. */
	public static final String ENTRYFORMAT_ALL = "com.bralatix.sdk.view.AllEntryFormat";
	
	public static final String ENTRYFORMAT_REQUEST = "com.bralatix.sdk.view.RequestFilterEntryFormat";
	
	public static final String ENTRYFORMAT_SPECIFIC = "com.bralatix.sdk.view.SpecificEntryFormat";
	
	/**
	 * Set as a variable in the local {@link Scope} of the entries tag.  Value
	 * is a {@link List} of {@link TractionId}s which were displayed by the entries
	 * tag.  This is set before the first iteration of the tag.
	 */
	public static final String VAR_ENTRIES_DISPLAYED = "entries.displayed";
	
	public static final String VAR_ENTRIES_URL = "entries.url";
	public static final String VAR_DOC_TYPE = "documenttype";
	public static final String VAR_SEARCH_URL = "document_search_url";
	public static final String VAR_ENTRIES_TYPE = "entries.type";
	public static final String VAR_DOCUMENT_ID = "document.id";
	
	/** Used for both entries and attachments. */
	public static final String VAR_DOCUMENT = "current.Document";

	public static final String VAR_DOCUMENT_TYPE = "current.DocumentType";
	
	public static final String VAR_ENTRY_DATE_SEPARATOR = "entry.date.separator";
	
	public static final String VAR_ENTRIES_GROUP_FIRST = "entries.group.first";
	public static final String VAR_ENTRIES_GROUP_LAST = "entries.group.last";
	public static final String VAR_ENTRIES_GROUP_INNER = "entries.group.inner";
	public static final String VAR_ENTRIES_GROUP_NAME = "entries.group.name";
	public static final String VAR_ENTRIES_GROUP_HEADING = "entries.group.heading";
	
	/**
	 * See {@link #setDuplicateEntriesSet(Scope, Set)}
	 */
	public static final String VAR_DUPLICATE_ENTRY_IDS = "entries.duplicates";

	public static final String ATTR_COLLECTIONVAR = "collectionvariable";
	
	/**
	 * The name of an author filter type.
	 */
	public static final String ATTR_AUTHORFILTERTYPE = "authorfiltertype";
	
	/**
	 * A comma-delimited list of names of entry types
	 * which should allow entries into the request.
	 */
	public static final String ATTR_ENTRYTYPESFILTER = "entrytypesfilter";
	
	public static final String ATTR_AUTHORIDS = "authorids";
	
	/**
	 * If present, should be a family name for entry type filters.
	 */
	public static final String ATTR_ENTRY_TYPE_FILTERS_FAMILY = "entry_type_filters_family";
	
	/**
	 * If {@link #ATTR_ENTRY_TYPE_FILTERS_FAMILY} is present, set this to include
	 * system types in that family.  False by default.
	 */
	public static final String ATTR_ENTRY_TYPE_FILTERS_FAMILY_INCLUDE_SYSTEM = "entry_type_filters_family_include_system";
	
	/**
	 * If {@link #ATTR_ENTRY_TYPE_FILTERS_FAMILY} is present, set this to false to NOT include
	 * normal types otherwise included in that family.  True by default.
	 */
	public static final String ATTR_ENTRY_TYPE_FILTERS_FAMILY_INCLUDE_NORMAL = "entry_type_filters_family_include_normal";
	
	/**
	 * If present, specifies a goal ID to constrain the entries returned.
	 * 
	 * @see RapidSelector#parseTractionId(String)
	 */
	public static final String ATTR_GOALID = "goalid";
	
	/**
	 * If present, specifies a milestone ID to constrain the entries returned.
	 * 
	 * @see RapidSelector#parseTractionId(String)
	 */
	public static final String ATTR_MILESTONEID = "milestoneid";
	
	/**
	 * If present, specifies a task ID to constrain the entries returned.
	 * 
	 * @see RapidSelector#parseTractionId(String)
	 */
	public static final String ATTR_TASKID = "taskid";

	/**
	 * If true, groups by completion status and due date by default.
	 */
	public static final String ATTR_DUE_DATE_GROUPING = "duedategrouping";
	
	/**
	 * A {@link #getEntryGrouperStandardMode(Scope) header grouping mode}; see
	 * {@link EntryGrouperProviders.StandardMode}.
	 */
	public static final String ATTR_STANDARD_GROUPING = "grouping";
	
	/**
	 * A maximum number of entries to display in a single group.  When reached, the rest
	 * are omitted.
	 */
	public static final String ATTR_GROUP_MAX = "groupmax";
	
	/**
	 * For the flat thread and flat sub-thread request types, whether the
	 * thread root is included.  True by default.
	 */
	public static final String ATTR_INCLUDE_THREAD_ROOT = "threadroot";
	
	/**
	 * For the request types {@link #TYPE_RELATED_GOALS},
	 * {@link #TYPE_RELATED_MILESTONES}, and {@link #TYPE_RELATED}, this
	 * references an entry/goal/milestone to find related entries for.
	 */
	public static final String ATTR_RELATED_FOCUS_ID = "focusid";
	
	/**
	 * For milestone requests by goal, whether unbound milestones are included.
	 * @see #getIncludeUnboundMilestones(Scope)
	 */
	public static final String ATTR_INCLUDE_UNBOUND_MILESTONES = "unboundmilestones";
	
	/**
	 * Specify the Message-Id of a message to find, for request types of
	 * {@link #TYPE_MESSAGE}.
	 */
	public static final String ATTR_MESSAGEID = "messageid";
	
	/**
	 * The name of a variable that contains an already loaded {@link EntryIterator},
	 * from the {@link #PROP_VARIABLE} configuration property.
	 */
	private volatile String variable;
	
	public Entries(Configuration config) {
		super(config);
		variable = SimpleProperties.loadString(config,PROP_VARIABLE,null);
	}


	/** If none specified, returns null.  Note that there is no default value. */
	public String getRenderer(Scope scope) {
		return getAttributeValue(ATTR_RENDERER, scope, null);
	}

	
	/** If none specified, returns null.  Note that there is no default value. */
	public String getTitle(Scope scope) {
		return getAttributeValue(ATTR_TITLE, scope, null);
	}
	
	public String getType(Scope scope) {
		// If the attribute is specified, return it immediately.
		String t = getAttributeValue(ATTR_TYPE, scope, null);
		if (t != null) return t;
		
		return SimpleProperties.loadString(getConfiguration(),
				"entries_type", "single");
	}

	/** If none, returns null.  Note that there is no default value. */
	public String getFind(Scope scope) {
		return getAttributeValue(ATTR_FIND, scope, null);
	}
	
	/** If none, returns null.  Note that there is no default value. */
	public String getSearch(Scope scope) {
		return getAttributeValue(ATTR_SEARCH, scope, null);
	}
	
	/** Whether search exceptions should be reported; true by default. */
	public boolean getReportSearchExceptions() {
		return true;
	}
	
	public String getSlice(Scope scope) {
		return getAttributeValue(ATTR_SLICE, scope, null);
	}
	
	public String getSdate(Scope scope) {
		return getAttributeValue(ATTR_SDATE, scope, null);
	}
	
	public String getEdate(Scope scope) {
		return getAttributeValue(ATTR_EDATE, scope, null);
	}

	public String getVolume(Scope scope) {
		return getAttributeValue(ATTR_VOLUME, scope, null);
	}
	
	public String getCommentVolume(Scope scope) {
		return getAttributeValue(ATTR_COMMENT_VOLUME, scope, null);
	}
	
	public boolean getDuplicates(Scope scope) {
		return NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_DUPLICATES,scope),true);
	}

	/** If no min specified, returns -1. */
	public int getMin(Scope scope) {
		return NativeTypeConversion.stringToInt(getAttributeValue(ATTR_MIN,scope,null),-1);
	}
	
	/** If no max is provided, -1 is returned. */
	public int getMax( Scope scope ) {
		return NativeTypeConversion.stringToInt(getAttributeValue("max",scope,null),-1);
	}
	

	public boolean getRefresh(Scope scope) {
		return NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_REFRESH,scope),true);
	}

	/** If none, returns null.  Note that there is no default value. */
	public String getProj(Scope scope) {
		return getAttributeValue(ATTR_PROJ, scope, null);
	}
	
	/** If none, returns the URL's rec value. */
	public String getAuthorId(Scope scope) {
		return getAttributeValue(ATTR_AUTHORID, scope, scope.getContext().getUrl().getRec());
	}
	
	public String getTractionId(Scope scope) {
		return getAttributeValue(ATTR_TRACTIONID, scope, null);
	}
	
	public String getFqid(Scope scope) {
		return getAttributeValue(ATTR_FQID, scope, null);
	}
	
	public boolean getIncludeThreadRoot(Scope scope) {
		return NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_INCLUDE_THREAD_ROOT,scope,null),true);
	}
	
	public String getMessageId(Scope scope) {
		return getAttributeValue(ATTR_MESSAGEID, scope, null);
	}
	
	/**
	 * Returns null only when no attribute is given and the URL has no entries.
	 */
	public TractionId[] getTractionIds(Scope scope) {
		TractionId[] ids = null;
		
		String tractionid = getTractionId(scope);
		boolean hasTractionId = tractionid != null && tractionid.trim().length() > 0;
		Context context = scope.getContext();
		
		if (hasTractionId) {
			Debug.sdltag.println("<entries> tractionid=",tractionid);
			
			ids = context.getRapidSelector().parseTractionIds(tractionid);
		} else {
			String fqid = getFqid(scope);
		
			// fqid is trimmed in place; a single value becomes one ID, and a comma list becomes
			// one ID per item, with unparsable values passed as -1.
			if ( fqid != null && (fqid = fqid.trim()).length() > 0 ) {
			Debug.sdltag.println("<entries> fqid=",fqid);
			
			SdkFactory sdk = context.getSdkFactory();
			
			if ( fqid.indexOf(',') == -1 ) {
				ids = new TractionId[1];
				
				ids[0] = sdk.createTractionId(
					context,
					NativeTypeConversion.string2long(fqid,-1L));
			} else {
				ArrayList<String> fqids = new ArrayList<String>();
				
				NativeTypeConversion.string2list(fqid,fqids);
				
				ids = new TractionId[fqids.size()];
				
				for ( int i=0; i<fqids.size(); ++i ) {
					ids[i] = sdk.createTractionId(
						context,
						NativeTypeConversion.string2long(fqids.get(i),-1L));
				}
			}
		} else {
			Debug.sdltag.println("<entries> no tractionid=");
			
			// With neither tractionid nor fqid, the IDs come from the URL's entries.
			ids = context.getUrl().getEntries();
		}
		}
		
		Debug.sdltag.println("<entries> ids=",ids);
		int sz = (ids != null) ? ids.length : 0;
		
		for ( int i=0; i<sz; ++i ) {
			Debug.sdltag.println("<entries> id[" + i,"]=",ids[i]);
		}
		
		return ids;
	}
	
	@Override
	public int getMaxAttribute( Scope scope ) {
		int max = getMax(scope);
		// A max of -1 means no max attribute, which becomes unlimited.
		return max == -1 ? Integer.MAX_VALUE : max;
	}

	public String getCollection(Scope scope) {
		String collname = getAttributeValue(ATTR_COLLECTION, scope, null);
		
		if (collname == null) {
			// If a collection was selected in the URL,
			// pipe the data into collname to be parsed below.
			collname = SimpleProperties.loadString(scope.getContext().getUrl(),
					"collection", null);
			// A URL collection is qualified with the current user's name so that it is parsed
			// below as user | collection.
			if (collname != null) collname = scope.getContext().getUser().getName() + " | " + collname;
		}
		
		return collname;
	}
	
	public TractionId[] getCollectionIds(Scope scope) {
		boolean tried = false;

		String collectionKey = getCollection(scope);
		
		if (collectionKey != null) {
			try {
				tried = true;
				
				// A key without a pipe leaves tried true, so the variable fallback is skipped and
				// null (no filter) is returned.
				int pipe = collectionKey.indexOf('|');
				if (pipe != -1) {
					String u = collectionKey.substring(0,pipe).trim();
					String c = collectionKey.substring(pipe+1).trim();
					
					SdkFactory sdk = scope.getContext().getSdkFactory();
					
					User user = sdk.createUser(u);
					IdCollectionSet collections = user.getIdCollections(scope.getContext());
					
					CIdCollection collection = collections.getCollection(c);
					if (collection == null) {
						Debug.logWarning("No collection found for "+u+" called "+c);
						// An unknown collection returns an empty array, which filters out every
						// entry, unlike null which means no filter.
						return new TractionId[0];
					}
					return collection.getTractionIds();
				}
			} catch (Exception e) {
				// let it fall through
				Debug.sdk.println(e);
			}
		}
		
		// If !tried, then no collection was defined.
		//
		// Otherwise, we tried above and failed, so don't continue.
		if (!tried) {
			// check the variable
			String collectionVarName = getAttributeValue(ATTR_COLLECTIONVAR, scope, "current.CIdCollection");
			
			try {
				CIdCollection collection = (CIdCollection) scope.getVariable(collectionVarName);
				if (collection == null) return null; // no filter
				return collection.getTractionIds();
			} catch (Exception e) {
				// let it fall through
				Debug.sdk.println(e);
			}
		}
		
		return null; // no filter
	}
	
	public String getIncludeTypes(Scope scope) {
		return getAttributeValue(ATTR_INCLUDETYPES, scope, null);
	}
	
	public String getExcludeTypes(Scope scope) {
		return getAttributeValue(ATTR_EXCLUDETYPES, scope, null);
	}
	
	public boolean getLabels(Scope scope, RapidSelector rs, Project curproj, ArrayList<LabelName> cats, StringBuffer catparam) {
		return getLabelsFromAttributes(scope, rs, curproj, cats, catparam);
	}
	
	protected final boolean getLabelsFromAttributes(Scope scope, RapidSelector rs, Project curproj, ArrayList<LabelName> cats, StringBuffer catparam) {
		boolean topicsAdded = addAttributeLabelsToList(ATTR_TOPIC, scope, rs, curproj, cats, catparam);
		boolean labelsAdded = addAttributeLabelsToList(ATTR_LABEL, scope, rs, curproj, cats, catparam);
		boolean catsAdded = addAttributeLabelsToList(ATTR_CAT, scope, rs, curproj, cats, catparam);
		return topicsAdded || labelsAdded || catsAdded;
	}
	
	public void getLabelsDefault(Scope scope, Project rsproj, ArrayList<LabelName> cats, StringBuffer catparam) {
		// Get the current label name data.
		for (LabelName ln : scope.getContext().getUrl().getLabelNames()) {
			cats.add(ln);
		}
		catparam.append(scope.getContext().getUrl().getCat());
	}
	
	/**
	 * If the {@link #ATTR_SORT sort} attribute was not set (note that it
	 * can be zero), returns -1.
	 */
	public int getSort(Scope scope) {
		return NativeTypeConversion.string2int(
				getAttributeValue(ATTR_SORT, scope, null), -1);
	}
	
	protected final boolean getIncludeInactiveThreadsFromUrlOrDefault(Context context) {
		return SimpleProperties.loadBoolean(context.getUrl(),"emptythreads",
				context.getServer().getSettings().getActiveThreadsIncludeEmpty());
	}
	
	/**
	 * If the {@value #ATTR_INCLUDE_EMPTY_THREADS} attribute is not found, falls back to
	 * the same parameter in the URL, and then to the server's default.
	 * 
	 * @return True if this request should work as described in {@link JournalRequest#setIncludeInactiveThreadRoots(boolean)}.
	 */
	public boolean getIncludeInactiveThreads( Scope scope ) {
		return NativeTypeConversion.stringToBoolean(
					getAttributeValue(ATTR_INCLUDE_EMPTY_THREADS, scope, null),
					getIncludeInactiveThreadsFromUrlOrDefault(scope.getContext()));
	}
	
	public TractionId getEntryId( Scope scope ) {
		return scope.getContext().getRapidSelector().parseTractionId(getTractionId(scope));
	}
	
	public TractionId getGoalId( Scope scope ) {
		String goalIdSpec = getAttributeValue(ATTR_GOALID, scope, null);
		
		return scope.getContext().getRapidSelector().parseTractionId(goalIdSpec);
	}
	
	public boolean getIncludeUnboundMilestones( Scope scope ) {
		return NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_INCLUDE_UNBOUND_MILESTONES,scope,null),true);
	}
	
	public TractionId getMilestoneId( Scope scope ) {
		String goalIdSpec = getAttributeValue(ATTR_MILESTONEID, scope, null);
		
		return scope.getContext().getRapidSelector().parseTractionId(goalIdSpec);
	}
	
	public TractionId getTaskId( Scope scope ) {
		String taskIdSpec = getAttributeValue(ATTR_TASKID, scope, null);
		
		return scope.getContext().getRapidSelector().parseTractionId(taskIdSpec);
	}
	
	public TractionId getRelatedFocusId( Scope scope ) {
		String focusIdSpec = getAttributeValue(ATTR_RELATED_FOCUS_ID, scope, null);
		
		return scope.getContext().getRapidSelector().parseTractionId(focusIdSpec);
	}
	
	/**
	 * Subclasses should override this if they intend to support certain request
	 * types for goals, milestones, and entries.
	 */ 
	public Entry getEntry( Scope scope ) {
		return null;
	}
	
	public Entry getGoalEntry( Scope scope ) {
		return null;
	}
	
	public Entry getMilestoneEntry( Scope scope ) {
		return null;
	}
	
	public Entry getTaskEntry( Scope scope ) {
		return null;
	}
	
	public Entry getRelatedFocusEntry( Scope scope ) {
		return null;
	}
	
	private final EntryIterator getSingletonOrEmptyIterator( Entry singleEntry ) {
		if ( singleEntry != null ) {
			return new CollectionEntryIterator(Collections.singletonList(singleEntry),0);
		} else {
			return EntryIterator.EMPTY_ENTRY_ITERATOR;
		}
	}
	
	public String getDocumentId( Scope scope ) {
		return getAttributeValue(ATTR_DOCUMENTID, scope, null);
	}
	
	private final class EntriesTagAttributeFilterProvider extends GenericFilterProvider {
		private final Scope scope;
		
		private EntriesTagAttributeFilterProvider( Scope scope ) {
			super(scope.getContext());
			
			this.scope = scope;
		}
		
		protected final String getAuthorFilterTypeName() {
			return Entries.this.getAuthorFilterTypeName(scope);
		}
		
		protected final String getAuthorIdsSpec() {
			return Entries.this.getAuthorIdsSpec(scope);
		}
		
		protected final GenericFilterProvider.EntryTypeFilterProvider getEntryTypeFilterProvider() {
			return Entries.this.getEntryTypeFilterProvider(scope);
		}
	}
	
	protected String getAuthorFilterTypeName( Scope scope ) {
		return getAttributeValue(ATTR_AUTHORFILTERTYPE, scope, null);
	}
	
	protected String getAuthorIdsSpec( Scope scope ) {
		return getAttributeValue(ATTR_AUTHORIDS, scope, null);
	}
	
	private final GenericFilterProvider.EntryTypeFilterProvider getEntryTypeFilterProvider( Scope scope ) {
		return new GenericFilterProvider.EntryTypeFilterProvider() {
			public final String getSpecificTypes() {
				return getEntryTypeFilterSpecificTypes(scope);
			}
			
			public final String getFamily() {
				return getEntryTypeFilterFamily(scope);
			}
			
			public final boolean getIncludeSystem() {
				return getEntryTypeFilterIncludeSystem(scope);
			}
			
			public final boolean getIncludeNormal() {
				return getEntryTypeFilterIncludeNormal(scope);
			}
		};
	}
	
	protected String getEntryTypeFilterSpecificTypes( Scope scope ) {
		return getAttributeValue(ATTR_ENTRYTYPESFILTER, scope, null);
	}
	
	protected String getEntryTypeFilterFamily( Scope scope ) {
		return getAttributeValue(ATTR_ENTRY_TYPE_FILTERS_FAMILY, scope, null);
	}
	
	protected boolean getEntryTypeFilterIncludeSystem( Scope scope ) {
		return NativeTypeConversion.stringToBoolean(
				getAttributeValue(ATTR_ENTRY_TYPE_FILTERS_FAMILY_INCLUDE_SYSTEM, scope, null),
				false);
	}
	
	protected boolean getEntryTypeFilterIncludeNormal( Scope scope ) {
		return NativeTypeConversion.stringToBoolean(
				getAttributeValue(ATTR_ENTRY_TYPE_FILTERS_FAMILY_INCLUDE_NORMAL, scope, null),
				true);
	}
	
	/**
	 * Provides a filter provider based on the {@link #getAuthorFilterTypeName(Scope)}
	 * and possibly other attributes.
	 */
	public final JournalRequest.FilterProvider getFilterProvider( Scope scope ) {
		return new EntriesTagAttributeFilterProvider(scope);
	}
	
	@Override
	public void eval( Scope scope, PrintWriter out ) throws IOException {
		int loopcounter = 0;

		EntryIterator entries = null;
		
		Scope localScope = scope.create(this);
		JournalRequest localjreq = null;
		
		List<TractionId> entriesDisplayed = new ArrayList<TractionId>();
		setEntriesDisplayed(localScope,entriesDisplayed);
		
		boolean skipComments = NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_SKIPCOMMENTS,scope),false);
		
		// Non-null only when duplicate entries should be suppressed.
		Set<TractionId> duplicates = getOrLoadDuplicatesSet(getDuplicates(scope),scope);
		
		EntrySet entrySet = getEntrySet(scope);
		
		if ( entrySet != null ) {
			entries = entrySet.getAllEntries();
			localjreq = entrySet.getJournalRequest().copy();
		} else if ( variable != null ) {
			entries = scope.getVariable(variable,EntryIterator.class);
			if (entries != null) entries.reset();
		} else {
			Context context = scope.getContext();
			
			Journal journal = context.getJournal();
			
			String type = getType(scope);
			
			localScope.setVariable(VAR_ENTRIES_TYPE,type);
			
			boolean isAttach = "attach".equals(type);
			boolean isSingle = "single".equals(type);
			boolean isExactEntry = TYPE_EXACTENTRY.equals(type) || TYPE_EXACTENTRY_ALIAS.equals(type);
			boolean isSidebarEntry = TYPE_SIDEBARENTRY.equals(type);
			boolean isDocument = TYPE_DOCUMENT.equals(type);
			boolean isFlatThread = "flatthread".equals(type);
			boolean isFlatSubThread = "flatsubthread".equals(type);
			boolean isMessage = TYPE_MESSAGE.equals(type);
			
			// Order is important!
			// sticky applied to original request
			JournalRequest stickyjreq = localScope.getCurrentJournalRequest().copy();
			boolean stickyAttrsOK = applyStickyAttributesToJournalRequest(this, stickyjreq, scope, localScope, getDefaultEntryFormatForRequestType(type), skipComments, getFilterProvider(scope), type);
			// Copy after the sticky attributes so the local request inherits them, but local
			// limits stay off the sticky request.
			localjreq = stickyjreq.copy();
			// local applied to copy of sticky request
			applyLocalAttributesToJournalRequest(localjreq,scope,type,getLocalParameters(scope));
			// localscope now uses the sticky request
			localScope.setCurrentJournalRequest(stickyjreq);

			// A proj attribute that named no valid project returns false, and then no entries are
			// loaded and only the none branch runs.
			if ( stickyAttrsOK ) {
				TractionUrlGenerator urlgen = localScope.getCurrentUrlGenerator();
				
				// Carry the title attribute on the URL.
				String title = getTitle(scope);
				if ( title != null ) {
					TractionUrl url = urlgen.getUrl(context).copy();
					url.setParameter("title",title);
					urlgen = url.getUrlGenerator();
				}
				
				// If we're doing a find search, remove it from view.
				if ( localjreq.getSearchActive() && localjreq.getSearch() != null ) {
					CTractionUrl curl = urlgen.getUrl(context);
					if ( curl.getFind() != null ) {
						TractionUrl url = curl.copy();
						url.removeFind();
						urlgen = url.getUrlGenerator();
					}
				}

				if (isSingle || isExactEntry || isSidebarEntry) {
					TractionId[] ids = null;
					
					if (isSingle || isExactEntry) {
						ids = getTractionIds(scope); // from attributes
					} else {
						// If the request type was sidebar, let's have the requester determine what the entry is.
						TractionId sidebarId = context.getViewGenUtil().getSidebarEntryId(context, localjreq);
						if (sidebarId != null) {
							ids = new TractionId[1];
							ids[0] = sidebarId;
						}
					}
					
					if ( ids != null && ids.length > 0 ) {
						int skip = getSkipAttribute( scope );
						// Any positive skip hides the single entry, since there is only one result
						// to skip past.
						if ( skip <= 0 ) {
							int max = getMaxAttribute( scope );
							int jreqmax = localjreq.getMaxResults();
							// The request's own max results wins only when it is positive and
							// smaller than the tag's max.
							if ( 0 < jreqmax && jreqmax < max ) {
								max = jreqmax;
							}
							
							try {
								Entry e = null;
								
								// Make use of any entries already loaded in the view.
								ViewAssembly assembly = context.getViewAssembly();
								TractionView view = assembly.getView();
								Entry main = view.getMainEntry();
								
								// The view's main entry is reused only when refresh is false and
								// the view type matches this request type; otherwise the entry is
								// loaded again from the journal.
								if ( main != null && main.getTractionId().equals(ids[0]) && !getRefresh(scope) ) {
									// check view type
									String viewtype = SimpleProperties.loadString(
											assembly.getConfiguration(),
											"viewtype", assembly.getConfiguration().getName());
									if (viewtype != null && viewtype.equals(type)) {
										e = main;
									}
								}
								
								if ( e == null ) {
									if ( isExactEntry ) {
										e = journal.getExactEntry(ids[0],localjreq);
									} else {
										e = journal.getEntry(ids[0],localjreq);
									}
								}
								
								// A comment is skipped entirely when skipComments is set, so it is
								// neither displayed nor added to the set list.
								if (! (skipComments && e.isComment())) {
									modifyScopeForSingleEntry(localScope, e,
											urlgen, localjreq, entriesDisplayed);
									
									// The loop counter is only incremented when the continuation
									// check runs, so a skipped check leaves loopcounter at zero
									// for evalNones.
									if (skipLoopContinuationCheck(localScope) || shouldContinueLoop( loopcounter++, false, localScope, max)) {
										onBeforeEvalChildren(localScope);
										
										evalChildren( localScope, out );
										
										// Only entries whose children were evaluated are recorded
										// as duplicates.
										if (duplicates != null) duplicates.add(ids[0]);
									}
									
									addToSetList( this, scope, e );
								}
							} catch ( AuthenticationException e ) {
								context.getTractionView().addErrorMessage(e.getMessage());
								logFailureToLoadSingle(localScope, e, ids[0], isSingle, isExactEntry, isSidebarEntry);
							} catch ( JournalException e ) {
								context.getTractionView().addErrorMessage(e.getMessage());
								logFailureToLoadSingle(localScope, e, ids[0], isSingle, isExactEntry, isSidebarEntry);
							}
						}
					}
				} else if ( isMessage ) {
					String messageId = getMessageId(scope);
					if ( messageId != null && messageId.trim().length() > 0 ) {
						int skip = getSkipAttribute(scope);
						
						if ( skip <= 0 ) {
							int max = getMaxAttribute(scope);
							int jreqmax = localjreq.getMaxResults();
							if ( 0 < jreqmax && jreqmax < max ) {
								max = jreqmax;
							}
						
							try {
								Entry e = journal.getEntry(messageId, localjreq);
								TractionId id = e.getTractionId();
								localScope.setCurrentEntry(e);
								// isExactEntry is always false in this branch, so the single-entry
								// URL is used.
								localScope.setVariable(VAR_ENTRIES_URL,isExactEntry ? urlgen.exactEntry(id) : urlgen.singleEntry(id));
								
								// Loading an unpublished entry turns on draft preview mode for the
								// rest of this request.
								if ( !e.isPublished() && !localjreq.isDraftPreviewMode() ) {
									localjreq.setDraftPreviewMode(true);
								}
							
								if ( skipLoopContinuationCheck(localScope) || shouldContinueLoop(loopcounter++,false,localScope,max )) {
									entriesDisplayed.add(id);
									setDocumentType(localScope, DocumentType.ENTRY);
									onBeforeEvalChildren(localScope);
									evalChildren(localScope, out);
									
									if ( duplicates != null ) duplicates.add(id);
								}
								
								addToSetList(this, scope, e);
							} catch (AuthenticationException e) {
								context.getTractionView().addErrorMessage(e.getMessage());
								logInfo(localScope,e,"Failed to load an entry with Message-Id " + messageId);
							} catch (JournalException e) {
								context.getTractionView().addErrorMessage(e.getMessage());
								logInfo(localScope,e,"Failed to load an entry with Message-Id " + messageId);
							}
						}
					}
				} else if (isAttach) { // attach
					final String entriesurl;
					
					// This means blast back everything that matches...
					localjreq.setMinResults(-1);
					localjreq.setMaxResults(-1);
					entries = journal.getEntries(localjreq);
					
					entriesurl = urlgen.view("attach");
					localScope.setVariable(VAR_ENTRIES_URL,entriesurl);	

					// Now we need to retrieve all attachments.
					// Note that we probably have more attachments than entries!

					// first make a big list of all the attachments
					ArrayList<AttachData> attachments = new ArrayList<AttachData>();

					//create the array list filled with all the attachments for sorting later
					while (entries.hasNext()) {
						Entry msg = entries.nextEntry();
						AttachmentIterator iter = msg.getAttachments();
						while (iter.hasNext()) {
							AttachData cur = new AttachData();
							cur.attachment = iter.nextAttachment();
							cur.msg = msg;
							attachments.add(cur);
						}
					}

					// now sort the array by date modified
					Collections.sort(attachments, new AttachModifiedComparator());				

					Iterator<AttachData> iter = attachments.iterator();
					applySkipAttribute(scope,iter);
					int max = getMaxAttribute(scope);

					while (iter.hasNext()) {
						AttachData cur = iter.next();
						localScope.setCurrentEntry(cur.msg);
						modifyScopeForDocument(localScope, cur.attachment, null, false);
						
						// The continuation check runs after the scope is set for the attachment,
						// so a failing check leaves that attachment in scope without evaluating
						// children.
						if (!skipLoopContinuationCheck(localScope) && !shouldContinueLoop(loopcounter++,iter,localScope,max)) {
							break;
						}
						
						setDocumentType(localScope,DocumentType.ATTACHMENT);
						onBeforeEvalChildren(localScope);
						evalChildren( localScope, out );
					}
				} else if (isDocument) {
					String documentId = getDocumentId(scope);
					if ( documentId != null ) {
						try {
							Document doc = journal.getDocument(documentId, localjreq);
							if ( doc == null ) {
								// Thrown to reach the catch below, which logs the ID as possibly
								// diverged from the external index.
								throw new IllegalArgumentException("Unable to retrieve a document for the ID " + documentId + ".");
							}
							// The entries URL for a document is taken from the search URL
							// variable, which is null if no search set it.
							localScope.setVariable(VAR_ENTRIES_URL,localScope.getVariable(VAR_SEARCH_URL));
							
							modifyScopeForDocument(localScope, doc, entriesDisplayed, true);
							
							if ( skipLoopContinuationCheck(localScope) || shouldContinueLoop(loopcounter++, false, localScope, getMaxAttribute(scope))) {
								onBeforeEvalChildren(localScope);
								evalChildren(localScope, out);
							}
						} catch ( Exception e ) {
							logInfo(localScope,e,
								"This could indicate that the source of the ID (e.g., an external search engine index) has diverged from this journal(" + documentId + ")");
						}
					}
				} else if ( isFlatThread ) {
					TractionId[] ids = getTractionIds(scope);
					if ( ids != null && ids.length > 0 ) {
						TractionId threadMember = ids[0];
						final String entriesurl;
						
						try {
							entries = journal.getThreadEntries(threadMember, localjreq, getIncludeThreadRoot(scope) );
							
							TractionUrl url = urlgen.getUrl(context).copy();
							url.setProj(threadMember.getProject().getName());
							url.setRec(String.valueOf(threadMember.getEntry()));
							urlgen = url.getUrlGenerator();
							
							entriesurl = urlgen.view("flatthread");
							localScope.setVariable(VAR_ENTRIES_URL,entriesurl);
						} catch ( AuthenticationException e ) {
							context.getTractionView().addErrorMessage(e.getMessage());
							logInfo(localScope,e,"Failed to load the flat thread containing an entry with ID " + threadMember);
						} catch ( JournalException e ) {
							context.getTractionView().addErrorMessage(e.getMessage());
							logInfo(localScope,e,"Failed to load the flat thread containing an entry with ID " + threadMember);
						}
					}
				} else if (isFlatSubThread ) {
					TractionId[] ids = getTractionIds(scope);
					if ( ids != null && ids.length > 0 ) {
						TractionId threadMember = ids[0];
						final String entriesurl;
						
						try {
							entries = journal.getSubThreadEntries(threadMember, localjreq, getIncludeThreadRoot(scope));
							
							TractionUrl url = urlgen.getUrl(context).copy();
							url.setProj(threadMember.getProject().getName());
							url.setRec(String.valueOf(threadMember.getEntry()));
							urlgen = url.getUrlGenerator();

							entriesurl = urlgen.view("flatsubthread");
							localScope.setVariable(VAR_ENTRIES_URL,entriesurl);
						} catch ( AuthenticationException e ) {
							context.getTractionView().addErrorMessage(e.getMessage());
							logInfo(localScope,e,"Failed to load the flat sub-thread for an entry with ID " + threadMember);
						} catch ( JournalException e ) {
							context.getTractionView().addErrorMessage(e.getMessage());
							logInfo(localScope,e,"Failed to load the flat sub-thread for an entry with ID " + threadMember);
						}
					}
				} else {
					String entriesurl = null;
					
					// Label status codes passed to getLabelChangedEntries: cat 0, addcat 1,
					// addcatpresent 101, remcat 11, remcatgone 1001; -1 means the type is not a
					// label request.
					final int labelstatus = "cat".equals(type) ? 0 :
						"addcat".equals(type) ? 1 :
							"addcatpresent".equals(type) ? 101 :
								"remcat".equals(type) ? 11 :
									"remcatgone".equals(type) ? 1001 :
										-1;
					
					if (labelstatus != -1) {
						RapidSelector rs = context.getRapidSelector();
						
						// With more than one project in the request, labels are parsed without a
						// project.
						Project rsproj = localjreq.getProjects().length > 1 ? 
							null : localjreq.getProject();

						StringBuffer catparam = new StringBuffer();

						ArrayList<LabelName> cats = new ArrayList<LabelName>();

						boolean hadLabels = getLabels(scope, rs, rsproj, cats, catparam);
						
						final LabelName[] labels;
					
						// Labels from attributes take priority; if label attributes existed but
						// none resolved, labels stays null and no entries are loaded, and only
						// with no label attributes at all do the URL's labels apply.
						if (!cats.isEmpty()) {
							labels = cats.toArray(new LabelName[cats.size()]);
						} else if (hadLabels) {	
							labels = null;
						} else {
							// Reset so the default cat parameter does not follow partial text from
							// the attributes.
							catparam = new StringBuffer();
						
							getLabelsDefault(scope, rsproj, cats, catparam);
						
							labels = cats.toArray(new LabelName[cats.size()]);
						}
						
						if ( labels != null ) {
							entries = journal.getLabelChangedEntries(labels, labelstatus, localjreq );
							entriesurl = urlgen.labelsChanged(rsproj, catparam.toString(), labelstatus);
						}
					} else if ("correct".equals(type) || "history".equals(type)) {
						// Try to find the entry to get the history for.
						TractionId[] ids = getTractionIds(scope);
						
						// getTractionIds can return null when the URL has no entries, so null is
						// checked before the length.
						if ( ids != null && ids.length > 0 ) {
							try {
								entries = journal.getHistory(ids[0], localjreq);
								entriesurl = urlgen.history(null, ids[0]);
							} catch ( AuthenticationException e ) {
								context.getTractionView().addErrorMessage(e.getMessage());
								logInfo(localScope,e,"Failed to load the history for an entry with ID " + ids[0]);
							} catch ( JournalException e ) {
								context.getTractionView().addErrorMessage(e.getMessage());
								logInfo(localScope,e,"Failed to load the history for an entry with ID " + ids[0]);
							}
						}
					} else if ( "authoredby".equals(type) ) {
						final String authorId = getAuthorId(scope);
						SdkFactory sdk = context.getSdkFactory();
						User[] users = sdk.createUsersFromIds(authorId);
						
						localjreq.setRequestedAuthors(ArraysUtil.set(users));
						
						entries = journal.getEntries(localjreq);
						entriesurl = urlgen.authoredBy(users);
					} else if ( "multi".equals(type)) {
						TractionId[] ids = getTractionIds(scope);
						if ( ids != null ) {
							// prune off any invalid ids
							ArrayList<TractionId> keepers = new ArrayList<TractionId>();
							for ( TractionId id : ids ) {
								// Invalid IDs and IDs whose project is invalid are dropped before
								// loading; a null ID list becomes an empty array.
								if (id.isValid() && id.getProject().isValid()) {
									keepers.add(id);
								}
							}
							ids = keepers.toArray(new TractionId[keepers.size()]);
						}
						else {
							ids = new TractionId[0];
						}
						
						entries = journal.getEntries(ids, localjreq);
						entriesurl = urlgen.multipleEntries(ids);
					} else if ( "recent".equals(type)) {
						entries = journal.getEntries(localjreq);
						entriesurl = urlgen.view("rchron");
					} else if ( "collection".equals(type) ) {
						TractionId[] ids = getCollectionIds(scope);
						entries = journal.getEntries(ids,localjreq);
						entriesurl = urlgen.multipleEntries(ids);
					} else if ( "updated".equals(type)) {
						entries = journal.getUpdated(localjreq);
						entriesurl = urlgen.view("updated");
					} else if ( "activethreads".equals(type)) {
						if ( getIncludeInactiveThreads(scope) ) {
							localjreq.setIncludeInactiveThreadRoots(true);
							TractionUrl url = urlgen.getUrl(context).copy();
							url.setParameter("emptythreads","true");
							url.stickParameter("emptythreads");
							urlgen = url.getUrlGenerator();
						}
						
						entries = journal.getActiveThreads(localjreq);
						
						entriesurl = urlgen.view("activethreads");
					} else if ( "addedpages".equals(type)) {
					  entries = journal.getAddedPages(localjreq);
					  entriesurl = urlgen.view("addedpages");
					} else if ( "renamedpages".equals(type)) {
					  entries = journal.getRenamedPages(localjreq);
					  entriesurl = urlgen.view("renamedpages");
					} else if ( "orphanedpages".equals(type)) {
					  entries = journal.getOrphanedPages(localjreq);
					  entriesurl = urlgen.view("orphanedpages");
					} else if ( "published".equals(type)) {
					  entries = journal.getPublished(localjreq);
					  entriesurl = urlgen.view("published");
					} else if ( "unpublished".equals(type)) {
					  entries = journal.getUnpublished(localjreq);
					  entriesurl = urlgen.view("unpublished");
					} else if ( "rejected".equals(type)) {
					  entries = journal.getRejected(localjreq);
					  entriesurl = urlgen.view("rejected");
					} else if ( "unrejected".equals(type)) {
					  entries = journal.getUnrejected(localjreq);
					  entriesurl = urlgen.view("unrejected");
					} else if ( "locked".equals(type)) {
					  entries = journal.getLocked(localjreq);
					  entriesurl = urlgen.view("locked");
					} else if ( "unlocked".equals(type)) {
					  entries = journal.getUnlocked(localjreq);
					  entriesurl = urlgen.view("unlocked");
					} else if ( "namerefs".equals(type)) {
						PageName pagename = PageNameHistory.getPageNameFromAttributes(this, scope);
						if ( pagename == null ) {
							pagename = PageNameTag.getCurrentPageName(scope);
						}
						
						entries = journal.getReferencesToPageName(pagename, localjreq);
						
						ArrayList<TractionId> ids = new ArrayList<TractionId>();
						// The iterator is walked once to build the multi-entry URL and then reset
						// so the main loop starts from the first entry.
						while ( entries.hasNext() ) {
							Entry e = entries.nextEntry();
							ids.add(e.getTractionId());
						}
						entries.reset();
						
						entriesurl = urlgen.multipleEntries(ids.toArray(new TractionId[ids.size()]));
					} else if ( TYPE_GOALS.equals(type) ) {
						// Goal lookup order: task entry, task ID, milestone entry, milestone ID,
						// entry, entry ID, and finally all goals.
						Entry taskEntry = getTaskEntry(scope);
						if ( taskEntry != null ) {
							entries = taskEntry.getTaskGoals(localjreq);
						} else {
							TractionId taskId = getTaskId(scope);
							if ( taskId != null && taskId.isValid() ) {
								entries = journal.getTaskGoals(taskId, localjreq);
							} else {
								Entry milestoneEntry = getMilestoneEntry(scope);
								if ( milestoneEntry != null ) {
									entries = milestoneEntry.getMilestoneGoals(localjreq);
								} else {
									TractionId milestoneId = getMilestoneId(scope);
									if ( milestoneId != null && milestoneId.isValid() ) {
										entries = journal.getMilestoneGoals(milestoneId, localjreq);
									} else {
										Entry entry = getEntry(scope);
										if ( entry != null ) {
											entries = entry.getEntryGoals(localjreq);
										} else {
											TractionId entryId = getEntryId(scope);
											if ( entryId != null && entryId.isValid() ) {
												entries = journal.getEntryGoals(entryId, localjreq);
											} else {
												entries = journal.getGoals(localjreq);
											}
										}
									}
								}
							}
						}
					} else if ( "milestones".equals(type) ) {
						TractionId goalId = getGoalId(scope);
						if ( goalId != null && goalId.isValid() ) {
							entries = journal.getGoalMilestones(goalId, localjreq, getIncludeUnboundMilestones(scope));
						} else {
							Entry taskEntry = getTaskEntry(scope);
							if ( taskEntry != null ) {
								entries = taskEntry.getTaskMilestones(localjreq);
							} else {
								TractionId taskId = getTaskId(scope);
								if ( taskId != null && taskId.isValid() ) {
									entries = journal.getTaskMilestones(taskId, localjreq);
								} else {
									Entry entry = getEntry(scope);
									if ( entry != null ) {
										entries = entry.getEntryMilestones(localjreq);
									} else {
										TractionId entryId = getEntryId(scope);
										if ( entryId != null && entryId.isValid() ) {
											entries = journal.getEntryMilestones(entryId, localjreq);
										} else {
											entries = journal.getMilestones(localjreq);
										}
									}
								}
							}
						}
					} else if ( "tasks".equals(type) ) {
						// Note: No unbound supported.
						TractionId goalId = getGoalId(scope);
						if ( goalId != null && goalId.isValid() ) {
							entries = journal.getGoalTasks(goalId, localjreq);
						} else {
							TractionId milestoneId = getMilestoneId(scope);
							if ( milestoneId != null && milestoneId.isValid() ) {
								entries = journal.getMilestoneTasks(milestoneId, localjreq);
							} else {
								entries = journal.getTasks(localjreq);
							}
						}
					} else if ( TYPE_GOAL.equals(type) ) {
						Entry taskEntry = getTaskEntry(scope);
						if ( taskEntry != null ) {
							// Unlike goals, a single goal yields at most one entry, and with no
							// source at all the result is empty rather than every goal.
							entries = getSingletonOrEmptyIterator(taskEntry.getTaskGoal(localjreq));
						} else {
							TractionId taskId = getTaskId(scope);
							if ( taskId != null && taskId.isValid() ) {
								entries = journal.getTaskGoals(taskId, localjreq);
							} else {
								Entry milestoneEntry = getMilestoneEntry(scope);
								if ( milestoneEntry != null ) {
									entries = getSingletonOrEmptyIterator(milestoneEntry.getMilestoneGoal(localjreq));
								} else {
									TractionId milestoneId = getMilestoneId(scope);
									if ( milestoneId != null && milestoneId.isValid() ) {
										entries = journal.getMilestoneGoals(milestoneId, localjreq);
									} else {
										Entry entry = getEntry(scope);
										if ( entry != null ) {
											entries = getSingletonOrEmptyIterator(entry.getEntryGoal(localjreq));
										} else {
											TractionId entryId = getEntryId(scope);
											if ( entryId != null && entryId.isValid() ) {
												entries = journal.getEntryGoals(entryId, localjreq);
											} else {
												entries = EntryIterator.EMPTY_ENTRY_ITERATOR;
											}
										}
									}
								}
							}
						}
					} else if ( TYPE_MILESTONE.equals(type) ) {
						Entry taskEntry = getTaskEntry(scope);
						if ( taskEntry != null ) {
							entries = getSingletonOrEmptyIterator(taskEntry.getTaskMilestone(localjreq));
						} else {
							TractionId taskId = getTaskId(scope);
							if ( taskId != null && taskId.isValid() ) {
								entries = journal.getTaskMilestones(taskId, localjreq);
							} else {
								Entry entry = getEntry(scope);
								if ( entry != null ) {
									entries = getSingletonOrEmptyIterator(entry.getEntryMilestone(localjreq));
								} else {
									TractionId entryId = getEntryId(scope);
									if ( entryId != null && entryId.isValid() ) {
										entries = journal.getEntryMilestones(entryId, localjreq);
									} else {
										entries = EntryIterator.EMPTY_ENTRY_ITERATOR;
									}
								}
							}
						}
					} else if ( TYPE_RELATED_GOALS.equals(type) ) {
						Entry focusEntry = getRelatedFocusEntry(scope);
						if ( focusEntry != null ) {
							entries = focusEntry.getRelatedGoals(localjreq);
						} else {
							TractionId focusId = getRelatedFocusId(scope);
							if ( focusId != null && focusId.isValid() ) {
								entries = journal.getRelatedGoals(focusId, localjreq);
							} else {
								entries = EntryIterator.EMPTY_ENTRY_ITERATOR;
							}
						}
					} else if ( TYPE_RELATED_MILESTONES.equals(type) ) {
						Entry focusEntry = getRelatedFocusEntry(scope);
						if ( focusEntry != null ) {
							entries = focusEntry.getRelatedMilestones(localjreq);
						} else {
							TractionId focusId = getRelatedFocusId(scope);
							if ( focusId != null && focusId.isValid() ) {
								entries = journal.getRelatedMilestones(focusId, localjreq);
							} else {
								entries = EntryIterator.EMPTY_ENTRY_ITERATOR;
							}
						}
					} else if ( TYPE_RELATED.equals(type) ) {
						Entry focusEntry = getRelatedFocusEntry(scope);
						if ( focusEntry != null ) {
							entries = focusEntry.getRelatedEntries(localjreq);
						} else {
							TractionId focusId = getRelatedFocusId(scope);
							if ( focusId != null && focusId.isValid() ) {
								entries = journal.getRelatedEntries(focusId, localjreq);
							} else {
								entries = EntryIterator.EMPTY_ENTRY_ITERATOR;
							}
						}
					} else if ( TYPE_WITH_SECTIONS.equals(type) ) {
						try {
							entries = journal.getEntriesWithSections(localjreq);
						} catch (SearchFailedException e) {
							context.getTractionView().addErrorMessage(e.getMessage());
							logWarning(localScope, e, "Unexpected failure attempting to find entries with sections");
						} catch (ConfigurationException e) {
							context.getTractionView().addErrorMessage(e.getMessage());
							logWarning(localScope, e, "Unexpected failure attempting to find entries with sections");
						}
						entriesurl = urlgen.view("searchsections");
					} else if ( TYPE_EXTSEARCH_ENTRIES.equals(type) ) {
						localScope.setVariable(VAR_ENTRIES_TYPE, "extsearch");
						
						try {
							SearchResultIterator<?> searchResults = SearchEngineResultDocuments.getSearchResultsFromCurrentOrNamedSearchEngineQueryResult( localScope, this );
							if ( searchResults != null ) {
								entries = searchResults.toEntryIterator(localjreq);
							} else {
								entries = EntryIterator.EMPTY_ENTRY_ITERATOR;
							}
						} catch ( RuntimeException e ) {
							context.getTractionView().addErrorMessage(e.getMessage());
							logWarning(localScope, e, "Unexpected failure attempting to retrieve EntryIterator for current extsearch query result");
						}
						
						// External search results have no entries URL, so a placeholder is used.
						entriesurl = "#";
					} else {
						entries = journal.getEntries(localjreq);
						// Author and type filters are carried on the URL as af and tf,
						// comma-separated; types with a known index type use its short query name.
						if ( localjreq.hasEntryTypeFilter() || localjreq.hasAuthorFilter()) {
							TractionUrl url = urlgen.getUrl(context).copy();
							
							if ( localjreq.hasAuthorFilter() ) {
								StringBuilder af = new StringBuilder();
								for ( User author : localjreq.getRequestedAuthors() ) {
									if ( af.length() > 0 ) {
										af.append(',');
									}
									af.append(author.getId());
								}
								url.setParameter("af",af.toString());
							}
							
							if ( localjreq.hasEntryTypeFilter() ) {
								StringBuilder tf = new StringBuilder();
								IndexEntryTypeFactory ietf = ServerConfiguration.getInstance().getIndexEntryTypeFactory();
								
								for ( String tName : localjreq.getRequestedEntryTypes() ) {
									if ( tf.length() > 0 ) {
										tf.append(',');
									}
									IndexEntryType iet = ietf.getIndexEntryType(tName);
									if ( iet == null ) {
										tf.append(tName);
									} else {
										tf.append(iet.getShortQueryTypeName());
									}
									
								}
								url.setParameter("tf",tf.toString());
							}
							
							urlgen = url.getUrlGenerator();
						}
						
						entriesurl = urlgen.view(getEntriesUrlType(type));
					}
					
					if (localjreq.getSearchActive()) {
						SearchExpression search = localjreq.getSearch();
						if (search != null && entriesurl != null) {
							// Only set when the URL generator produced a URL.
							entriesurl = entriesurl + "&find=" + FormUtil.encodeURL(search.getPrefixExpression());
						}
					}
					localScope.setVariable(VAR_ENTRIES_URL,entriesurl);
				}
			} // stickyAttrsOK
		} // non-eset
		
		if ( entries != null ) {
			final boolean supportsChunking = supportschunking(scope);
			
			int max;
			
			if ( supportsChunking ) {
				// With chunking, the request already carries the page window, so the page size is
				// max results minus the offset; for example max 40 with offset 20 leaves 20 to
				// show.
				max = localjreq.getMaxResults() - localjreq.getResultsOffset();
			} else {
				// Without chunking, skip is applied to the iterator itself, because the request
				// was not limited by an offset.
				applySkipAttribute(scope,entries);
				max = getMaxAttribute(scope);
			}
			
			String setVarName = getAttributeValue(ATTR_SET, scope, null);
			if (setVarName != null) scope.setGlobalVariable(setVarName, entries);
			
			// A negative max from the subtraction above or from an explicit -1 is treated as
			// unlimited.
			if ( max < 0 ) {
				// Needed for the loop below to ever end.
				max = Integer.MAX_VALUE;
			}
			
			Debug.sdltag.println("<entries> max=",max);
			
			GroupedEntryIterator groupedEntries = getGroupedEntryIterator(
					entries, scope, localScope, localjreq, max);
			
			ChunkNavigation chunkNav = supportsChunking
				? scope.getContext().getTractionView().getChunkNavigation() : null;
				
			// The grouped iterator enforces max and the per-group max; the loop ends when either
			// the entries run out or the iterator refuses to continue, so max must be positive for
			// anything to render.
			while (groupedEntries.hasNext() && groupedEntries.shouldContinueLoop(localScope)) {
				final TractionId usedId = groupedEntries.useNext(localScope, entriesDisplayed);
				
				onBeforeEvalChildren(localScope);
				
				if (chunkNav != null) chunkNav.countResult();
				
				evalChildren(localScope, out);
						
				// Now keep track of entries we've been to.
				if (duplicates != null) duplicates.add(usedId);
			}
			
			loopcounter += groupedEntries.getLoopCounter();
		}

		// Nested continuation-skipping scopes suppress the none children.
		if ( !skipLoopContinuationCheck(localScope) ) {
			evalNones( loopcounter, localScope, out );
		}
	}
	
	private final void logFailureToLoadSingle( Scope scope, Throwable e, TractionId id, boolean isSingle, boolean isExact, boolean isSidebar ) {
		StringBuilder message = new StringBuilder();
		message.append("Failed to load an entry with ID ");
		message.append(id);
		message.append(" via type=");
		if ( isSingle ) {
			message.append("single");
		} else if ( isExact ) {
			message.append("exact");
		} else if ( isSidebar ) {
			message.append("sidebarentry");
		}
		
		logInfo(scope,e,message.toString());
	}
	
	/**
	 * Called right before the children are evaluated for each item.
	 * Subclasses can override this; it does nothing by default.
	 */
	protected void onBeforeEvalChildren( Scope localScope ) {
	}
	
	/**
	 * Subclasses can override this to control how the entries from the journal are
	 * grouped.  By default, uses {@link #getStandardGroupOptions(Scope, int)}
	 * and {@link #getGrouperProvider(Scope, CJournalRequest, EntryIterator)}.
	 */
	protected GroupedEntryIterator getGroupedEntryIterator( EntryIterator entries, Scope scope, Scope localScope, JournalRequest localjreq, int max ) {
		return GroupedEntryIterator.getInitializedIterator(this, localjreq,
				entries, getStandardGroupOptions(scope, max),
				getGrouperProvider(scope, localjreq, entries));
	}
	
	/**
	 * @return Basic grouping options from {@link #getGroupOptions(Scope)}, with
	 * the overall <code>max</code> applied.
	 * 
	 * @see #getGroupOptions(Scope)
	 */
	protected GroupedEntryIterator.Options getStandardGroupOptions( Scope scope, int max ) {
		GroupedEntryIterator.Options groupOptions = getGroupOptions(scope);
		
		groupOptions.max = max;
		
		return groupOptions;
	}
	
	/**
	 * @return Return a new {@link GroupedEntryIterator.Options} instance,
	 * configured with options from the <code>scope</code> as needed.  Subclasses
	 * should not set {@link GroupedEntryIterator.Options#max} because it is
	 * overwritten by {@link #getStandardGroupOptions(Scope, int)}.
	 */
	protected GroupedEntryIterator.Options getGroupOptions(Scope scope) {
		GroupedEntryIterator.Options options = new GroupedEntryIterator.Options();
		
		options.perGroupMax = getPerGroupMax(scope);
		
		return options;
	}
	
	/**
	 * Implement another {@link EntryGrouperProvider} in a subclass to extend the
	 * algorithm or provide a different scheme.
	 * 
	 * @return The standard provider for the mode from {@link #getEntryGrouperStandardMode(Scope)}.
	 */
	protected EntryGrouperProvider getGrouperProvider( Scope scope, CJournalRequest jrequest, EntryIterator entries ) {
		return EntryGrouperProviders.getStandardSupported(entries,
				getEntryGrouperStandardMode(scope),
				getSdlTagDateFormatter(scope));
	}
	
	/**
	 * Retrieve the grouping mode for the current entries tag from the {@value #ATTR_STANDARD_GROUPING}
	 * attribute.  If not set, returns a default based on {@link #groupDueDateSortingInBuckets(Scope)}
	 * (if that setting is true, chooses {@link EntryGrouperProviders.StandardMode#COMPLETION_STATUS_AND_DUE_DATE}
	 * instead of {@link EntryGrouperProviders.StandardMode#DEFAULT}).
	 */
	protected EntryGrouperProviders.StandardMode getEntryGrouperStandardMode( Scope scope ) {
		return EntryGrouperProviders.StandardMode.get(getAttributeValue(ATTR_STANDARD_GROUPING, scope, null),
				groupDueDateSortingInBuckets(scope)
					? EntryGrouperProviders.StandardMode.COMPLETION_STATUS_AND_DUE_DATE
					: EntryGrouperProviders.StandardMode.DEFAULT);
	}
	
	/**
	 * @return {@link #ATTR_DUE_DATE_GROUPING} (false by default).
	 */
	protected boolean groupDueDateSortingInBuckets( Scope scope ) {
		return NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_DUE_DATE_GROUPING, scope, null), false);
	}
	
	/**
	 * Get the value from the {@value #ATTR_GROUP_MAX} attribute.
	 * 
	 * @return the requested value, or {@link Integer#MAX_VALUE} if not set or not positive
	 */
	protected int getPerGroupMax( Scope scope ) {
		int ret = NativeTypeConversion.stringToInt(getAttributeValue(ATTR_GROUP_MAX, scope, null), Integer.MAX_VALUE);
		
		// Zero and negative values mean no per-group limit, the same as a missing attribute.
		if ( ret <= 0 ) {
			ret = Integer.MAX_VALUE;
		}
		
		return ret;
	}
	
	private final String getEntriesUrlType(String requestType) {
		final String entriesurl;
		
		if ( "all".equals(requestType)) {
			entriesurl = "all";
		} else if ( "feed".equals(requestType)) {
			entriesurl = "feed";
		} else {
			entriesurl = "rchron";
		}
		return entriesurl;
	}
	
	/**
	 * Evaluates every attribute named <code>attrname</code> and passes the result to
	 * {@link #addLabelsToList(String, RapidSelector, Project, ArrayList, StringBuffer)}.
	 * Subclasses can override this to ignore the <code>attrname</code> or
	 * to add more values if they exist elsewhere.
	 * 
	 * @return True if the <code>attrname</code> was found.
	 */
	protected boolean addAttributeLabelsToList( String attrname, Scope scope, RapidSelector rs, Project curproj, ArrayList<LabelName> list, StringBuffer catparam) {
		Attribute[] attributes = getAttributesByName(attrname).toArray(new Attribute[0]);
		
		int sz = (attributes != null) ? attributes.length : 0;
		
		for ( int i=0; i<sz; ++i ) {
			String cur = attributes[i].eval(scope);
			if (Debug.sdltag.enabled()) {
				Debug.sdltag.println("attrname[" + i + "]: " + cur);
			}
			addLabelsToList(cur, rs, curproj, list, catparam);
		}
		
		return sz != 0;
	}
	
	/**
	 * Uses {@link FormUtil#parseCommaSpaceSemicolonSeperatedList(String, boolean)}
	 * to interpret the string and get a list of names to be resolved in a loop
	 * with {@link RapidSelector#parseLabelNames(String, Project)}.
	 * <p>
	 * {@link UnrecognizedLabelException Unrecognized labels} are skipped.
	 */
	protected void addLabelsToList( String rsLabelString, RapidSelector rs, Project curproj, ArrayList<LabelName> list, StringBuffer catparam ) {
		if ( StringUtils.isBlank(rsLabelString) ) {
			return;
		}
		
		ArrayList<String> rsLabelList = FormUtil.parseCommaSpaceSemicolonSeperatedList(rsLabelString, true);
		for (String rsLabel : rsLabelList) {
			try {
				LabelName [] labels = rs.parseLabelNames(rsLabel, curproj);
				for (int j = 0; j < labels.length; j++) {
					list.add(labels[j]);
				}
				// Only labels that parse are appended to catparam, comma-separated, so the URL
				// lists only recognised labels.
				if (catparam.length() > 0) catparam.append(',');
				catparam.append(rsLabel);
			} catch (UnrecognizedLabelException e) {
				// Unrecognized labels are skipped.
			}
		}
	}
	
	/**
	 * Subclasses can return an {@link EntrySet} whose entries and
	 * {@link JournalRequest} are used instead of loading entries with a
	 * new request.  Returns null by default.
	 */
	protected EntrySet getEntrySet( Scope scope ) {
		return null;
	}
	
	/**
	 * @return The parameters passed to {@link #applyLocalAttributesToJournalRequest(JournalRequest, Scope, String, LocalParameters)}
	 * by {@link #eval(Scope, PrintWriter)}.  Subclasses can override this to force such things as
	 * {@link JournalRequest#getMinResults() minimum} or {@link JournalRequest#getMaxResults() maximum} results.
	 */
	public LocalParameters getLocalParameters(Scope scope) {
		return defaultLocalParameters;
	}
	
	public static interface LocalParameters {
		/**
		 * @return Whether chunking navigation should modify the request; by
		 * default, the value of {@link Entries#supportschunking(Scope)}.
		 */
		public boolean supportsChunking( Scope dataScope );
		
		/**
		 * @return This is only called {@link #supportsChunking(Scope) if chunking
		 * is not supported}.  This returns the value to set for
		 * {@link JournalRequest#getMinResults()}.
		 */
		public int getMin( Scope dataScope );
		
		/**
		 * @return This is only called {@link #supportsChunking(Scope) if chunking
		 * is not supported}.  This returns the value to set for
		 * {@link JournalRequest#getMaxResults()}.
		 */
		public int getMax( Scope dataScope );
		
		/**
		 * @return This is only called {@link #supportsChunking(Scope) if chunking
		 * is not supported}.  This returns the {@link TractionId}s to set as
		 * {@link JournalRequest#setEntriesToSkip(Set) entries to skip}.
		 * By default, the set from {@link Entries#getOrLoadDuplicatesSet(boolean, Scope)}
		 * when duplicates are suppressed, otherwise null.
		 */
		public Set<TractionId> getEntriesToSkip( Scope dataScope );
	}
	
	private static String getDefaultEntryFormatForRequestTypeOrNull( String type ) {
		if ( type == null ) {
			return null;
		}
		switch ( type ) {
		case "single":
		case "message":
			return ENTRYFORMAT_SINGLE;
		case "cat":
		case "addcat":
		case "addcatpresent":
		case "remcat":
		case "remcatgone":
			return ENTRYFORMAT_TOPIC;
		case "correct":
		case "history":
			return ENTRYFORMAT_HISTORY;
		case "multi":
		case "flatthread":
		case "flatsubthread":
			return ENTRYFORMAT_SPECIFIC;
		case "rchron":
		case "authoredby":
		case "attach":
		case "recent":
		case "collection":
		case "activethreads":
		case "addedpages":
		case "renamedpages":
		case "orphanedpages":
		case "published":
		case "unpublished":
		case "rejected":
		case "unrejected":
		case "locked":
		case "unlocked":
		case "namerefs":
			return ENTRYFORMAT_STACKED;
		case "all":
		case "feed":
		case "goals":
		case "tasks":
		case "milestones":
		case "goal":
		case "milestone":
			return ENTRYFORMAT_ALL;
		case "withsections":
			return ENTRYFORMAT_STACKED;
		default:
			return null;
		}
	}
	
	private static String getDefaultEntryFormatForRequestType( String type ) {
		String entryformat = getDefaultEntryFormatForRequestTypeOrNull(type);
		if ( entryformat == null ) {
			Debug.sdk.println("No default entry format for <entries> request type ", type, "; using default ",
					ENTRYFORMAT_DEFAULT);
			return ENTRYFORMAT_DEFAULT;
		}
		Debug.sdk.println("Got default entry format for <entries> request type ", type, ": ", entryformat);
		return entryformat;
	}
	
	public static final Set<TractionId> getDuplicateEntriesSet(Scope scope) {
		return scope.getGlobalVariable(VAR_DUPLICATE_ENTRY_IDS,Set.class);
	}
	
	/**
	 * Retrieve the duplicate entry IDs set (helping to prevent duplicates),
	 * creating it if needed.
	 * 
	 * @param duplicates Whether duplicate entries are shown.  Pass false to
	 * track and suppress duplicate entries.
	 * 
	 * @return null if duplicate entries are shown, otherwise the {@link Set}
	 * of IDs
	 */
	public static final Set<TractionId> getOrLoadDuplicatesSet( boolean duplicates, Scope scope ) {
		Set<TractionId> set = null;
		
		if ( !duplicates ) {
			// The duplicates set is global, so every entries tag that suppresses duplicates shares
			// it within the evaluation.
			set = getDuplicateEntriesSet(scope);
			if ( set == null ) {
				set = new HashSet<TractionId>();
				setDuplicateEntriesSet(scope, set);
			}
		}
		
		return set;
	}
	
	public static final void setDuplicateEntriesSet(Scope scope, Set<TractionId> duplicates) {
		scope.setGlobalVariable(VAR_DUPLICATE_ENTRY_IDS,duplicates);
	}
	
	public static final void modifyScopeForSingleEntry( Scope scope, Entry e, TractionUrlGenerator urlgen, JournalRequest localjreq, Collection<? super TractionId> entriesDisplayed ) {
		scope.setCurrentEntry(e);
		scope.setVariable(VAR_ENTRIES_URL,e.isExact() ? urlgen.exactEntry(e.getTractionId()) : urlgen.singleEntry(e.getTractionId()));
		
		if ( !e.isPublished() && !localjreq.isDraftPreviewMode() ) {
			localjreq.setDraftPreviewMode(true);
		}
		
		modifyScopeForDocument(scope, e, entriesDisplayed, true);
	}
	
	/**
	 * @param allMatchingTypes If true, then {@link FileTag#setCurrentFile(Scope, File)}
	 * is called for any {@link File}; otherwise, it is not called for
	 * {@link Attachment}s.
	 */
	@Beta
	public static final void modifyScopeForDocument( Scope scope, Document doc, Collection<? super TractionId> entriesDisplayed, boolean allMatchingTypes ) {
		if ( doc instanceof Attachment ) {
			scope.setCurrentAttachment((Attachment)doc);
		} 
		
		// Attachments are also Files; they set the current file only when allMatchingTypes is
		// true.
		if ( doc instanceof File && (allMatchingTypes || (!(doc instanceof Attachment)))) {
			FileTag.setCurrentFile(scope, (File)doc);
		}
		
		if ( doc instanceof Entry ) {
			Entry e = (Entry)doc;
			
			scope.setCurrentEntry(e);
			
			// entriesDisplayed may be null, in which case displayed IDs are not tracked.
			if ( entriesDisplayed != null ) {
				entriesDisplayed.add(e.getTractionId());
			}
		}
		
		setCurrentDocument(scope, doc);
	}
	
	public static final void setCurrentDocument( Scope scope, Document doc ) {
		scope.setVariable(VAR_DOCUMENT, doc);
		
		DocumentType docType = doc.getDocumentType();
		
		setDocumentType(scope,docType);
		scope.setVariable(VAR_DOCUMENT_ID, doc.getDocumentId());
	}
	
	public static final Document getCurrentDocument( Scope scope ) {
		return scope.getVariable(VAR_DOCUMENT, Document.class);
	}
	
	public static final void setEntriesDisplayed( Scope scope, List<TractionId> entriesDisplayed ) {
		scope.setVariable(VAR_ENTRIES_DISPLAYED, entriesDisplayed);
	}
	
	/**
	 * Returns a {@link List} of {@link TractionId}s displayed by the
	 * {@link Entries} tag.
	 * 
	 * @see #VAR_ENTRIES_DISPLAYED
	 */
	public static final List<TractionId> getEntriesDisplayed( Scope scope ) {
		return scope.getVariable(VAR_ENTRIES_DISPLAYED, List.class);
	}
	
	/**
	 * Uses <code>localScope</code> as both the parent and the local scope:
	 * 
	 * <pre>
	 * return applyStickyAttributesToJournalRequest(t, jreq, localScope, localScope, defaultEntryFormat, false);
	 * </pre>
	 */
	public static boolean applyStickyAttributesToJournalRequest( Tag t, JournalRequest jreq, Scope localScope, String defaultEntryFormatClassName ) {
		return applyStickyAttributesToJournalRequest(t, jreq, localScope, localScope, defaultEntryFormatClassName, false);
	}
	
	/**
	 * Just calls this with default values for convenience:
	 * 
	 * <pre>
	 * return applyStickyAttributesToJournalRequest(t, jreq, parentScope, localScope, defaultEntryFormatClassName, false);
	 * </pre>
	 */
	public static boolean applyStickyAttributesToJournalRequest( Tag t, JournalRequest jreq, Scope parentScope, Scope localScope, String defaultEntryFormatClassName ) {
		return applyStickyAttributesToJournalRequest(t, jreq, parentScope, localScope, defaultEntryFormatClassName, false);
	}
	
	/**
	 * Just calls this with default values for convenience:
	 * 
	 * <pre>
	 * return applyStickyAttributesToJournalRequest(t, jreq, parentScope, localScope, defaultEntryFormatClassName, skipComments, null);
	 * </pre>
	 */
	public static boolean applyStickyAttributesToJournalRequest( Tag t, JournalRequest jreq, Scope parentScope, Scope localScope, String defaultEntryFormatClassName, boolean skipComments ) {
		return applyStickyAttributesToJournalRequest(t, jreq, parentScope, localScope, defaultEntryFormatClassName, skipComments, null);
	}
	
	/**
	 * Just calls this with a request type of null for
	 * convenience.
	 */
	public static boolean applyStickyAttributesToJournalRequest( Tag t, JournalRequest jreq, Scope parentScope, Scope localScope, String defaultEntryFormatClassName, boolean skipComments, JournalRequest.FilterProvider jrfp ) {
		return applyStickyAttributesToJournalRequest(t, jreq, parentScope, localScope, defaultEntryFormatClassName, skipComments, jrfp, null);
	}
	
	/**
	 * Applies the tag's request attributes (entry types, renderer, volume,
	 * dates, project, search, filters, entry format and sort) to the request,
	 * and updates the URL generator of <code>localScope</code> with the
	 * sticky parameters.  Invalid search expressions are ignored.
	 * 
	 * @param parentScope Used to resolve the values of the attributes.
	 * 
	 * @param defaultEntryFormatClassName The entry format to use if none is
	 * specified; if null, the entry format is left alone.
	 * 
	 * @param skipComments If true, comments are excluded with a {@link FilterEntryFormat}.
	 * 
	 * @param jrfp If non-null, it is set as the filters of the request.
	 * 
	 * @param requestType Used to decide whether an entry format required by
	 * the filters applies.
	 * 
	 * @return False if the project attribute names no valid project.
	 */
	public static boolean applyStickyAttributesToJournalRequest( Tag t, JournalRequest jreq, Scope parentScope, Scope localScope, String defaultEntryFormatClassName, boolean skipComments, JournalRequest.FilterProvider jrfp, String requestType  ) {
		boolean ret = true;
		
		Entries et = null;
		if ( t instanceof Entries ) {
			et = (Entries)t;
		}
		
		FilterEntryFormat filter = null;
		
		if ( skipComments ) {
			// The filter wraps the request's current entry format so existing formatting is kept
			// while types are excluded or included.
			if ( filter == null ) { filter = new FilterEntryFormat(jreq.getEntryFormat()); }
			// 30 is the comment entry type
			filter.setExcludeType(30);
		}
		
		String excludetypes = et != null ? et.getExcludeTypes(parentScope) : t.getAttributeValue(ATTR_EXCLUDETYPES, parentScope, null);
		if ( excludetypes != null ) {
			int[] excludedTypes = Entry.TypeName.toTypes(excludetypes);
			if ( excludedTypes.length > 0 ) {
				if ( filter == null ) { filter = new FilterEntryFormat(jreq.getEntryFormat()); }
				
				for ( int i=0; i<excludedTypes.length; ++i ) {
					filter.setExcludeType(excludedTypes[i]);
				}
			}
		}
		
		String includetypes = et != null ? et.getIncludeTypes(parentScope) : t.getAttributeValue(ATTR_INCLUDETYPES, parentScope, null);
		if ( includetypes != null ) {
			int[] includedTypes = Entry.TypeName.toTypes(includetypes);
			if ( includedTypes.length > 0 ) {
				if ( filter == null ) { filter = new FilterEntryFormat(jreq.getEntryFormat()); }
				
				for ( int i=0; i<includedTypes.length; ++i ) {
					filter.setIncludeType(includedTypes[i]);
				}
			}
		}
		
		if ( filter != null ) {
			jreq.setEntryFormat(filter);
		}
		
		String renderer = et != null ? et.getRenderer(parentScope) : t.getAttributeValue(ATTR_RENDERER, parentScope, null);
		
		if ( renderer != null ) {
			jreq.setRenderer(renderer);
		}
		
		String volume = et != null ? et.getVolume(parentScope) : t.getAttributeValue(ATTR_VOLUME,parentScope,null);
		if ( volume != null && (volume=volume.trim()).length() > 0 ) {
			if ( volume.equals(VOLUME_BRIEF) ) {
				jreq.setVolume('y');
			} else if ( volume.equals(VOLUME_FULL) ) {
				jreq.setVolume('n');
			} else if ( volume.equals(VOLUME_COMMENTS) ) {
				jreq.setVolume('c');
			} else if ( volume.equals(VOLUME_FEED) ) {
				jreq.setVolume('f');
			} else {
				// Unknown volume names pass their first character through as the volume code.
				jreq.setVolume(volume.charAt(0));
			}
		}
		
		String commentvolume = et != null ? et.getCommentVolume(parentScope) : t.getAttributeValue(ATTR_COMMENT_VOLUME, parentScope, null);
		if ( commentvolume != null && (commentvolume=commentvolume.trim()).length() > 0 ) {
			if ( commentvolume.equals(COMMENT_VOLUME_EXPANDED) ) {
				jreq.setCommentVolume('e');
			} else if ( commentvolume.equals(COMMENT_VOLUME_COLLAPSED) ) {
				jreq.setCommentVolume('c');
			} else if ( commentvolume.equals(COMMENT_VOLUME_HIDDEN) ) {
				jreq.setCommentVolume('h');
			} else {
				jreq.setCommentVolume(commentvolume.charAt(0));
			}
		}
		
		String sdate = et != null ? et.getSdate(parentScope) : t.getAttributeValue(ATTR_SDATE,parentScope,null);
		String edate = et != null ? et.getEdate(parentScope) : t.getAttributeValue(ATTR_EDATE,parentScope,null);
		
		String slice = et != null ? et.getSlice(parentScope) : t.getAttributeValue(ATTR_SLICE,parentScope,null);
		
		// An explicit date range takes priority over slice; the URL keeps the context dates as
		// normalsdate and normaledate so they can be restored.
		if ( (sdate != null && (sdate=sdate.trim()).length() > 0) ||
				(edate != null && (edate=edate.trim()).length() > 0) ) {
			StandardDateRange range = new StandardDateRange(sdate, edate);
			
			jreq.setFocusRange(range);
			
			TractionUrl url = localScope.getCurrentUrlGenerator().getUrl(localScope.getContext()).copy();
			
			CTractionUrl contextUrl = localScope.getContext().getUrl();
			url.setParameter("normalsdate",contextUrl.getSdate());
			url.setParameter("normaledate",contextUrl.getFqedate());
			url.stickParameter("normalsdate");
			url.stickParameter("normaledate");
			
			url.setParameter("sdate", sdate);
			url.setParameter("edate", edate);
			
			localScope.setCurrentUrlGenerator( url.getUrlGenerator() );
		} else if ( slice != null && (slice=slice.trim()).length() > 0 ) {
			int rangeUnit;
			if ( slice.equals("day") ) {
				rangeUnit = 10;
			} else if ( slice.equals("month") ) {
				rangeUnit = 12;
			} else if ( slice.equals("quarter") ) {
				rangeUnit = 13;
			} else if ( slice.equals("year") ) {
				rangeUnit = 14;
			} else if ( slice.equals("all") ) {
				rangeUnit = 15;
			} else {
				// Any slice name not listed falls back to range unit 11.
				rangeUnit = 11;
			}
			
			jreq.setFocusRange(new StandardDateRange(jreq.getFocusRange().getFocusDate(),rangeUnit));
			TractionUrl url = localScope.getCurrentUrlGenerator().getUrl(localScope.getContext()).copy();
			String contextEdate = localScope.getContext().getUrl().getFqedate();
			url.setParameter("normaledate",contextEdate);
			url.stickParameter("normaledate");
			url.setParameter("edate", slice);
			localScope.setCurrentUrlGenerator( url.getUrlGenerator() );
		}
		
		// Use the proj if it's there AND it's valid.
		String proj = et != null ? et.getProj(parentScope) : t.getAttributeValue(ATTR_PROJ, parentScope, null);
		if ( proj != null && (proj=proj.trim()).length() > 0 ) {
			Context context = localScope.getContext();
			
			Project[] projs = context.getSdkFactory().createProjects(context, proj, false);
			
			// The wildcard project is accepted even when createProjects returns null.
			if ( projs != null || "*".equals(proj) ) {
				jreq.setProjects(projs);
				
				TractionUrl url = localScope.getCurrentUrlGenerator().getUrl(localScope.getContext()).copy();
				url.setProj(proj);
				localScope.setCurrentUrlGenerator( url.getUrlGenerator() );
			} else {
				ret = false;
			}
		}
		
		boolean setFind = false;
		
		String find = et != null ? et.getFind(parentScope) : t.getAttributeValue(ATTR_FIND,parentScope,null);
		if ( find != null ) {
			if ( (find=find.trim()).length() > 0 ) {
				Context context = localScope.getContext();
				
				try {
					SearchExpression exp = context.getSdkFactory().createPrefixExpression(find,jreq.getProjects(),context);
					jreq.setSearch(exp);
					jreq.setSearchActive(true);
					setFind = true;
				} catch ( InvalidSearchException ise ) {
					Debug.sdltag.println(ise + " [ " + find + " ]");
					// An invalid search is only logged; ret stays true so the request still runs
					// without the search.
					ret = true;
				}
			} else {
				jreq.setSearchActive(false);
			}
		}
		
		// A valid find takes priority over search; an empty find turns searching off but still
		// lets search apply.
		if ( !setFind ) {
			String search = et != null ? et.getSearch(parentScope) : t.getAttributeValue(ATTR_SEARCH,parentScope,null);
			if ( search != null ) {
				if ( (search=search.trim()).length() > 0 ) {
					Context context = localScope.getContext();
					
					try {
						SearchExpression exp = context.getSdkFactory().createInfixExpression(search,2, jreq.getProjects(),context);
						jreq.setSearch(exp);
						jreq.setSearchActive(true);
					} catch ( InvalidSearchException ise ) {
						Debug.sdltag.println(ise + " [ " + search + " ]");
						ret = true;
					}
				} else {
					jreq.setSearchActive(false);
				}
			}
		}
		
		if ( jrfp != null ) {
			jreq.setFilters(jrfp);
		}
		
		applyEntryFormat(t,jreq,parentScope,defaultEntryFormatClassName,requestType);
		
		int sort = et != null ? et.getSort(parentScope)
				: NativeTypeConversion.string2int(
						t.getAttributeValue(ATTR_SORT, parentScope, null), -1);
		if ( sort != -1 ) {
			jreq.setSortOrder(sort);
			
			TractionUrl url = localScope.getCurrentUrlGenerator().getUrl(localScope.getContext()).copy();
			
			url.setParameter("sort",String.valueOf(sort));
			url.stickParameter("sort");
			
			localScope.setCurrentUrlGenerator( url.getUrlGenerator() );
		}
		
		CTractionUrl url = localScope.getCurrentUrlGenerator().getUrl(localScope.getContext());
		// Set last so the request's URL includes every sticky parameter added above.
		jreq.setUrl(url,true);
		
		return ret;
	}
	
	/**
	 * Called from {@link #applyStickyAttributesToJournalRequest(Tag, JournalRequest, Scope, Scope, String, boolean, JournalRequest.FilterProvider, String)}.
	 * <p>
	 * Does nothing if <code>defaultEntryFormatClassName</code> is null or the
	 * {@value #ATTR_ENTRYFORMAT} attribute is empty.  If the request's filters
	 * require an {@link EntryFormat} and the <code>requestType</code> is compatible
	 * (see {@link #applyRequiredEntryFormat(JournalRequest, String)}), that one
	 * is used; otherwise, the named {@link EntryFormat} class is instantiated
	 * and set on the request.
	 */
	public static void applyEntryFormat(Tag t, JournalRequest jreq,
			Scope parentScope, String defaultEntryFormatClassName,
			String requestType) {
		// If no default, then no default.  Well, at least not here.
		if ( defaultEntryFormatClassName == null ) {
			return;
		}
		
		// An empty entryformat attribute disables setting a format, even when a default is given.
		String entryformat = t.getAttributeValue(ATTR_ENTRYFORMAT,parentScope,defaultEntryFormatClassName);
		if ( "".equals(entryformat) ) {
			return;
		} else if ( applyRequiredEntryFormat(jreq,requestType) ) {
			Debug.sdk.println("Ignoring requested EntryFormat ",entryformat,
					" because this request requires a special EntryFormat for requests of type ",requestType);
			return;
		}
		try {
			// The class must be an EntryFormat subclass with a no-argument constructor; any
			// failure is logged and the request keeps its current format.
			Class<? extends EntryFormat> cls = Class.forName(entryformat).asSubclass(EntryFormat.class);
			Debug.sdk.println("entries tag trying to use EntryFormat class ",entryformat);
			jreq.setEntryFormat(cls.newInstance());
		} catch (Exception e) {
			Debug.logWarning(Debug.sdl,e,"There was a problem setting the EntryFormat class on the JournalRequest");
		}
	}
	
	public static final boolean applyRequiredEntryFormat( JournalRequest jreq, String requestType ) {
		EntryFormat required = jreq.getRequiredEntryFormatForFilters();
		if ( required == null ) {
			// Don't mess with the entry format.
			return false;
		}
		
		if ( !isFilterCompatibleRequest(requestType) ) {
			// Don't mess with the entry format.
			return false;
		}
		
		jreq.setEntryFormat(required);
		return true;
	}
	
	// Currently only these are compatible.
	private static final boolean isFilterCompatibleRequest( String requestType ) {
		// Null and empty request types count as compatible, as for the plain request variants
		// listed.
		if ( requestType == null ) {
			return true;
		} else if ( "".equals(requestType) ) {
			return true;
		} else if ( "recent".equals(requestType) ) {
			return true;
		} else if ( "feed".equals(requestType) ) {
			return true;
		} else if ( "all".equals(requestType) ) {
			return true;
		} else if ( "rchron".equals(requestType) ) {
			return true;
		} else {
			return false;
		}
	}
	
	public static final boolean supportschunking(Tag tag, Scope scope) {
		return NativeTypeConversion.stringToBoolean(
				tag.getAttributeValue(ATTR_SUPPORTS_CHUNKING,scope,null),
				false);
	}
	
	protected boolean supportschunking(Scope scope) {
		return supportschunking(this,scope);
	}
	
	/**
	 * Sets both the {@link #VAR_DOC_TYPE} name and the {@link #VAR_DOCUMENT_TYPE}
	 * variables.
	 */
	public static final void setDocumentType(Scope scope, DocumentType docType) {
		scope.setVariable(VAR_DOC_TYPE,docType.getName());
		scope.setVariable(VAR_DOCUMENT_TYPE, docType);
	}
	
	public static final DocumentType getDocumentType( Scope scope ) {
		return scope.getVariable(VAR_DOCUMENT_TYPE, DocumentType.class);
	}
	
	/**
	 * Lets the view's {@link ChunkNavigation}, if any, modify the request,
	 * then saves the request as the view's main journal request.
	 * 
	 * @see #supportschunking
	 */
	public static final void modifyJournalRequestForChunking( Scope scope, JournalRequest jreq ) {
		TractionView view = scope.getContext().getTractionView();
		ChunkNavigation chunknav = view.getChunkNavigation();
		if ( chunknav != null ) {
			chunknav.modifyJournalRequest(jreq);
		}
		
		// The main journal request is set even without chunk navigation.
		view.setMainJournalRequest(jreq);
	}
	
	public static final void modifyJournalRequestForNoChunking(JournalRequest jreq, int min, int max) {
		// If the tag can't support chunking, set min and max to the tag defaults
		jreq.setResultsOffset(0);
		jreq.setMinResults(min);
		jreq.setMaxResults(max);
		jreq.setLastResultId(null);
	}
	
	public static final void applyLocalAttributesToJournalRequest(JournalRequest jreq, Scope parentScope, String type, LocalParameters params) {
		// Attachment requests never chunk, because all entries are loaded and then limited after
		// sorting attachments.
		if ("attach".equals(type) || !params.supportsChunking(parentScope)) {
			modifyJournalRequestForNoChunking(jreq, params.getMin(parentScope), params.getMax(parentScope));
			// For attachments, all entries are loaded and then limited.
			jreq.setEntriesToSkip(params.getEntriesToSkip(parentScope));
		} else modifyJournalRequestForChunking(parentScope,jreq);
	}
	
	/**
	 * Appends the entry to the global list variable named by the
	 * {@value #ATTR_SET} attribute, if that attribute is present.
	 */
	public static final void addToSetList(Tag tag, Scope scope, Entry e) {
		String setVarName = tag.getAttributeValue(ATTR_SET, scope, null);
		if (setVarName == null) return;
		
		@SuppressWarnings("unchecked")
		List<Entry> getSet = scope.getGlobalVariable(setVarName,List.class);
		
		List<Entry> entryList = null;
		// The list is created on first use and stored globally, so entries accumulate across tags
		// that share the set name.
		if (getSet == null) {
			entryList = new ArrayList<Entry>();
		} else entryList = getSet;
		
		entryList.add(e);
		
		scope.setGlobalVariable(setVarName,entryList);
	}
	
	/**
	 * See {@link #NO_CHUNKING_PARAMETERS}.
	 */
	protected final LocalParameters defaultLocalParameters = new LocalParameters() {
		public final boolean supportsChunking(Scope dataScope) {
			return Entries.this.supportschunking(dataScope);
		}
		
		public final int getMin(Scope dataScope) {
			return Entries.this.getMin(dataScope);
		}
		
		public final int getMax(Scope dataScope) {
			return Entries.this.getMax(dataScope);
		}
		
		public final Set<TractionId> getEntriesToSkip(Scope dataScope) {
			// When duplicates are suppressed, the request skips entries already in the shared
			// duplicates set, creating it if needed.
			return !getDuplicates(dataScope) ? getOrLoadDuplicatesSet(false,dataScope) : null;
		}
	};
}
