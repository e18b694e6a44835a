package com.bralatix.gwt.traction.server;

import com.google.common.collect.ImmutableSet;
import com.bralatix.gwt.traction.RpcFactory;
import com.bralatix.gwt.traction.client.ContentDetails;
import com.bralatix.gwt.traction.client.EmailAddress;
import com.bralatix.gwt.traction.client.EntryContent;
import com.bralatix.gwt.traction.client.EntryDetails;
import com.bralatix.gwt.traction.client.EntryDetailsNode;
import com.bralatix.gwt.traction.client.Goal;
import com.bralatix.gwt.traction.client.GwtTractionException;
import com.bralatix.gwt.traction.client.ItemDetails;
import com.bralatix.gwt.traction.client.Milestone;
import com.bralatix.gwt.traction.client.Principal;
import com.bralatix.gwt.traction.client.StatusChangeResult;
import com.bralatix.gwt.traction.client.User;
import com.bralatix.gwt.traction.client.rpc.TemplateEvaluationParameters;
import com.bralatix.gwt.traction.client.rpc.query.AbstractEntryQueryParameters;
import com.bralatix.gwt.traction.client.rpc.query.EntryQueryParameters;
import com.bralatix.gwt.traction.client.rpc.query.GoalQueryParameters;
import com.bralatix.gwt.traction.client.rpc.query.ItemQueryParameters;
import com.bralatix.gwt.traction.client.rpc.query.MilestoneQueryParameters;
import com.bralatix.gwt.traction.client.rpc.query.QueryParameters;
import com.bralatix.gwt.traction.client.rpc.query.UserQueryParameters;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.Item;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.Reference;
import com.bralatix.sdk.ReferenceSet;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.admin.EmailCompletion;
import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.admin.Permissions;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.edit.NewEdit;
import com.bralatix.sdk.edit.NewStatusChange;
import com.bralatix.sdk.edit.SubmitException;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.iter.ReferenceIterator;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.query.tag.Entries;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.SdlEvaluator;
import com.bralatix.sdk.sdl.Template;
import com.bralatix.sdk.sdl.tag.content.EntryPropertyUserSetTag;
import com.bralatix.sdk.sdl.tag.lang.PropertyProvider;
import com.bralatix.sdk.search.SearchQuery;
import com.bralatix.sdk.util.ActiveStatusFilter;
import com.bralatix.sdk.util.SdkServiceUtil;
import com.bralatix.sdk.util.SearchApplyResult;
import com.bralatix.sdk.util.StandardSnippetSize;
import com.bralatix.sdk.util.ThreadLocalData;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.StackedEntryFormat;
import com.tractionsoftware.commons.util.CollectionsUtil;

import core.traction.journal.atom.Project_;
import core.traction.journal.atom.data.ProjectDataInterpreter;
import core.traction.sdk.admin.LiveGroupDefinition;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;

import tsi.sdk.props.GroupProperty;
import tsi.sdk.view.Completer;
import tsi.sdk.view.EmailCompleter;

/**
 * A collection of utility methods that make it easier for
 * {@link GwtSdkServiceImpl} to do its job.
 * 
 * This class implements the logic behind some of the
 * operations of the {@link GwtSdkService}.
 */
public final class GwtSdkServiceUtil {

	/**
	 * An abstract class for taking a set of items or entry results or something similar results and returning them back
	 * to the user sorted so that ones that start with the specified query text are at the top.
	 * @param <T> the type that something is resolved to.
	 * @param <S> the type that the iterator returns.
	 */
	public static abstract class SortedAbstractContentDetails<S, T extends ContentDetails> {
		
		/** the HashSet of TractionIDs we add to save us from doing duplicate work */
		private final HashSet<TractionId> alreadyAdded;
		
		/**
		 * A map of the sortkeys to the ContentDetail instance.
		 */
		private final HashMap<String, T> content2result = new HashMap<String, T>();
		
		/**
		 * Our list of sort keys; the key is the lowercased content appended with a '#' and the fqid
		 * so that two entries or items with the same title are both kept (since they're still distinct
		 * keys in the map) and identical titles sort in ID order.
		 */
		private final ArrayList<String> contentList = new ArrayList<String>();

		/**
		 * The string query we do a comparison on to get "ordering"
		 */
		private final String query;

		/**
		 * the lowercased query split into space-separated terms.
		 */
		private final String[] queryTerms;
		
		/**
		 * Constructor that provides the query string and a optional HashSet
		 * of already seen TractionId's we want to skip.
		 */
		public SortedAbstractContentDetails(String query, HashSet<TractionId> alreadyAdded) {
			// A null query becomes the empty string; splitting it then yields one empty term,
			// which every content contains, so nothing is filtered out.
			this.query = StringUtils.defaultString(query).toLowerCase();
			// Splitting on single spaces keeps empty terms between repeated spaces; they match
			// anything, so "a  b" behaves like "a b".
			queryTerms = this.query.split(" ");
			// The caller's set is used directly, not copied, so IDs seen here are also added to it
			// and several instances sharing one set never report the same ID twice.
			this.alreadyAdded = (alreadyAdded == null ? new HashSet<TractionId>() : alreadyAdded);
		}
		
		protected abstract TractionId getTractionId(S object);
		protected abstract String getContent(S object);
		protected abstract T getDetails(S object);
		
		/** 
		 * Internal implementation that gets the current S in a template using the appropriate
		 * Scope API.
		 */
		protected abstract S getCurrent(Scope scope);
		
		/**
		 * Add the specified {@link S} to the internal list, keyed by its content
		 * and its {@link TractionId}, if it contains all of the query terms.
		 * Objects whose {@link TractionId} has already been seen are skipped.
		 */
		public final void add(S object) {
			TractionId id = getTractionId(object);
			
			//only add if we haven't done it already.
			if ( !alreadyAdded.contains(id) ) {
				String content = getContent(object);

				//only add it to the list if it actually has our query terms.
				if (containsTerms(content)) {
					T details = getDetails(object);
					
					//the key includes the ID so that 2 entries with identical titles are both kept
					//and sort in ID order.
					String sortkey = details.getContentText().toLowerCase() + "#" + details.getId().getFqid();
					
					// The sort key holds the fqid, so two results with the same lowercased text
					// still get distinct keys and neither overwrites the other in the map.
					contentList.add(sortkey);
					content2result.put(sortkey, details);
				}
				
				// The ID is recorded even when the content lacks the terms, so a second sighting
				// of a rejected object is skipped without evaluating its content again.
				alreadyAdded.add(id);
			}
		}
		
		
		/**
		 * This method creates a new callback {@link Template} instance that can be
		 * registered with an {@link SdlEvaluator}; the callback takes the scope's
		 * current instance and calls {@link #add(Object)} to include it in the results.
		 * 
		 * Once the template has been executed, call #getResults to collect
		 * the results.
		 */
		public final Template getCallbackTemplate() {
			return new Template() {
				/** use a custom toString for debugging */
				@Override
				public final String toString() {
					return "callback Template for " + SortedAbstractContentDetails.this;
				}
				
				@Override
				public final void eval(Scope scope, PrintWriter out) {
					S object = getCurrent(scope);
					// A scope with no current object makes the callback do nothing, so a template
					// may call it outside an entry or item loop.
					if (object != null) {
						add(object);
					}
				}
			};
		}
		
		/**
		 * @return true if the content has all of the query terms.
		 */
		private final boolean containsTerms(String content) {
			content = content.toLowerCase();
			for (String term : queryTerms) {
				if (!content.contains(term)) {
					return false;
				}
			}
			return true;
		}
		
		/**
		 * Adds up to maxresults of the collected ContentDetails to results, those
		 * starting with the query first and then the rest in sorted order.
		 */
		public final void getResults(int maxresults, List<T> results) {
			//sort the keys so that the results come out in content order.
			Collections.sort(contentList);
			
			// The query is never null here because the constructor defaults it, so this pass
			// always runs; an empty query prefixes every key and puts all results in pure sort
			// order.
			if (query != null) {
				String queryLowercase = query.toLowerCase();
								
				//first add any results that start with the query and remove them from the map
				//so they are excluded below, since these are the things the user probably wants.
				for (String title : contentList) {
					if (title.startsWith(queryLowercase)) {
						// Removing the match from the map is what keeps the second pass from
						// adding it again; the key stays in the list, so the second pass finds
						// null and skips it.
						T details = content2result.remove(title);
						if ( details != null ) {
							results.add(details);
							
							// A maxresults of 0 or less still lets one result through here,
							// because the size is checked only after adding.
							if (results.size() >= maxresults) {
								break;
							}
						}
					}
				}
			}
			
			//add all remaining ones.
			if (results.size() < maxresults) {
				for ( String title : contentList) {
					T details = content2result.get(title);
					if ( details != null ) {
						results.add(details);
						
						if (results.size() >= maxresults) {
							return;
						}
					}
				}
			}
		}
	}
	
	/**
	 * An implementation of {@link SortedAbstractContentDetails} for {@link Item}s.
	 */
	public static final class SortedItemDetails extends SortedAbstractContentDetails<Item, ItemDetails> {

		/**
		 * Constructor
		 */
		public SortedItemDetails(String query, HashSet<TractionId> alreadyAdded) {
			super(query, alreadyAdded);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		protected final TractionId getTractionId(Item object) {
			return object.getTractionId();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		protected final String getContent(Item object) {
			return object.getContentText();
		}
		
		
		/**
		 * {@inheritDoc}
		 */
		@Override
		protected final ItemDetails getDetails(Item object) {
			return RpcFactory.createItemDetails(object);
		}
		
		
		/**
		 * {@inheritDoc}
		 */
		@Override
		protected final Item getCurrent(Scope scope) {
			return scope.getCurrentItem();
		}
	}
	
	
	/**
	 * An implementation of {@link SortedAbstractContentDetails} for content details (which
	 * is implicitly {@link Entry}s or {@link Entry} subtypes).
	 */
	public static final class SortedEntryDetails<E extends EntryDetails> extends SortedAbstractContentDetails<Entry, E> {

		/**
		 * Function that creates the expected result type from the entry.
		 */
		private final Function<? super Entry, ? extends E> toEntryDetails;

		/**
		 * Constructor
		 * @param toEntryDetails a <i>non-null</i> function that creates the <i>E</i> from the entry.
		 */
		public SortedEntryDetails(String query, HashSet<TractionId> alreadyAdded, Function<? super Entry, ? extends E> toEntryDetails) {
			super(query, alreadyAdded);
			this.toEntryDetails = toEntryDetails;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		protected final TractionId getTractionId(Entry object) {
			return object.getTractionId();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		protected final String getContent(Entry object) {
			return object.getTitleText();
		}
		
		
		/**
		 * {@inheritDoc}
		 */
		@Override
		protected final E getDetails(Entry object) {
			return toEntryDetails.apply(object);
		}
		
		
		/**
		 * {@inheritDoc}
		 */
		@Override
		protected final Entry getCurrent(Scope scope) {
			return scope.getCurrentEntry();
		}
	}

	/** really just a wrapper that creates the details for an Entry and
	 * sets their display HTML from a custom template.
	 */
	public static final class EntryDetailsProviderWithModifiedDisplay<T extends EntryDetails> implements Function<Entry,T> {
		
		/** the function that does all the real work */
		private final Function<Entry,T> normal;
		
		/** our SDL evaluator that we will use to get the results we want */
		private final SdlEvaluator sdl;
		
		/**
		 * Factory method that creates the desired {@link Function Function<Entry,EntryDetails>}.
		 * If the template can't be found, the provided entry details function is returned unmodified.
		 */
		public static final <T extends EntryDetails> Function<Entry,T> getInstance(Context context, String query, Function<Entry,T> normal, String sdlTemplateSpec) {
			SdlEvaluator sdl = context.getSdlFactory().createSdlEvaluator(context, sdlTemplateSpec);
			if (!sdl.isValid()) {
				Debug.logWarning(Debug.gwt, new ConfigurationException("Can't find the template "+sdlTemplateSpec+"."), 
						"This will prevent entry results from being displayed in a customized way");
				return normal;
			}
			
			// The query is exposed to the template as its q variable; it is set once here and
			// stays the same for every entry.
			sdl.setVariable("q", query);
			
			return new EntryDetailsProviderWithModifiedDisplay<T>(normal, sdl);
		}
		
		/**
		 * Constructor
		 */
		private EntryDetailsProviderWithModifiedDisplay(Function<Entry,T> normal, SdlEvaluator sdl) {
			this.normal = normal;
			this.sdl = sdl;
		}
		
		/**
		 * {@inheritDoc}
		 */
		@Override
		public final String toString() {
			return "Modified EntryDetails creator ("+normal+")[display="+sdl+"]";
		}
		
		
		/**
		 * {@inheritDoc}
		 */
		@Override
		public final T apply(Entry entry) {
			T details = normal.apply(entry);
			
			//now modify the details
			sdl.getScope().setCurrentEntry(entry);
			String display = sdl.eval(); 
			details.setDisplayHtml(display);
			
			return details;
		}		
	}

	
	/*---------Service Methods -------------*/
	
	/**
	 * Finds {@link User} matching the search criteria expressed in params.
	 */
	public static final ArrayList<User> findUsers(Context context, UserQueryParameters params) {
		ArrayList<User> results = new ArrayList<User>();
		// Fast mode is closed by try-with-resources even when the finder throws.
		try (Resource fastMode = ThreadLocalData.startFastMode()) {
			
			// The FindUsers object encapsulates everything we need to find and loop
			// over all the items that match the search criteria expressed in params.
			FindUsers finder = FindUsers.get(context, params);
			Debug.gwt.println("findUsers: ", finder);

			// The allMatches() to create a lazy iterator and then addFromIterator()
			// convenience method simply to add all of those results into our ArrayList.
			CollectionsUtil.addFromIterator(finder.allMatches(), results);
			Debug.gwt.println("findUsers: returning ", results.size(), " results");
		}

		// Return the list of all matching items.
		return results;
	}

	public static final ArrayList<EmailAddress> findEmailAddresses(
			Context context, String queryText, int maxResults) {
		ArrayList<EmailAddress> results = new ArrayList<EmailAddress>();
		try (Resource fastMode = ThreadLocalData.startFastMode()) {
			Iterable<Completer.Hit<EmailCompletion>> hits = EmailCompleter.getEmailHits(
					context, queryText, maxResults, false);
			for (Completer.Hit<EmailCompletion> hit : hits) {
				// A hit that can't be converted is logged and dropped so one bad address doesn't
				// fail the whole lookup.
				try {
					results.add(RpcFactory.createEmailAddress(hit.match));
				} catch (RuntimeException e) {
					Debug.logWarning(Debug.gwt, e, "findEmailAddress failed to create EmailAddress for hit " + hit.toDebugString());
				}
			}
		}
		return results;
	}
	
	
	/**
	 * Checks whether there is nothing to query entries by.
	 * 
	 * @return true if no query text, entry types or authors are given.
	 */
	public static final boolean noEntryQuery(String query, String indexEntryTypesSpec, String authorSpecs) {
		//can't do a simple query if only looking for certain entry classes
		if (StringUtils.isNotBlank(indexEntryTypesSpec)) {
			return false;
		}

		if (StringUtils.isNotBlank(authorSpecs)) {
			return false;
		}
		
		if (StringUtils.isNotBlank(query) ) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * See if the user may be looking up an entry by its page name.
	 * 
	 * If this returns FALSE, we can skip the single entry lookup.
	 * 
	 * @param indexEntryTypesSpec user specified list of entry types (default '')
	 * @param authorSpecs user specified list of author ids (default '')
	 * @return true if neither entry types nor authors are specified.
	 */
	public static final boolean shouldFindEntryByPageName(String indexEntryTypesSpec, String authorSpecs) {
		//can't do a simple query if only looking for certain entry classes
		if (StringUtils.isNotBlank(indexEntryTypesSpec)) {
			return false;
		}

		//you can't look up by people when doing this, either
		if (StringUtils.isNotBlank(authorSpecs)) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Wraps the given entry details function so that the display HTML of its results
	 * is set from the given SDL template, if that template can be found.
	 */
	public static final <T extends EntryDetails> Function<Entry, T> addDisplayWithProvider(Context context,
			String query, Function<Entry, T> normal,
			String sdlTemplateSpec) {
		return EntryDetailsProviderWithModifiedDisplay.getInstance(context, query, normal, sdlTemplateSpec);
	}
	
	/* -----------------------------------------------
	 * Hierarchy Body Tag Support 
	 * ----------------------------------------------- */
	
	/**
	 * Collects the root entries of the project, and their children down to the
	 * given depth.  Drafts are skipped unless in draft preview mode.
	 * 
	 * @return the root nodes, or null if the project is missing or invalid.
	 */
	public static final ArrayList<EntryDetailsNode> getProjectRoots(Context context, Project project, boolean isDraftPreviewMode, int depth) {
		if (project != null && project.isValid()) {
			//create a wrapper journal request
			CJournalRequest jreq = context.getDefaultJournalRequest();
			jreq = RpcFactory.applyDraftPreviewMode(jreq, isDraftPreviewMode);
		
			ArrayList<EntryDetailsNode> ret = new ArrayList<EntryDetailsNode>();
			
			// Iterate over this project's roots, skipping drafts unless in draft preview mode.
			EntryIterator entries = context.getJournal().getProjectRoots(project, jreq);
			while (entries.hasNext()) {
				Entry cur = entries.next();
				EntryDetailsNode node = new EntryDetailsNode(RpcFactory.createEntryDetailsWithDraftIndicator(cur));
				// The node is built before the draft test because the draft flag is read from its
				// details; the request's own mode decides whether drafts are kept.
				if (node.details.isDraft() && !jreq.isDraftPreviewMode()) {
					continue;
				}
			
				//grab the children if set
				//depth = 1: my kids (null)
				//depth = 2: my kids have kids
				if (depth > 0) {
					node.children = new ArrayList<EntryDetailsNode>();
					getChildren(jreq, cur.getTractionId(), null, node.children, depth-1);
				}
				
				ret.add(node);
			}
			
			return ret;
		}
		
		return null;
	}

	/**
	 * Do the work of getting all children of an entry and appending them and their children to 
	 * the results.
	 */
	public static final void getChildren(CJournalRequest jreq, TractionId id, Entry entry, ArrayList<EntryDetailsNode> children, int depth) {
		try {
			// A null entry is loaded by ID; a non-null one saves that lookup.
			if (entry == null) {
				entry = jreq.getContext().getJournal().getEntry(id, jreq);
			}
			ReferenceSet refs = entry.getReferences();
			ReferenceIterator iter = refs.getChildren();
			while (iter.hasNext()) {
				Reference ref = iter.next();
				EntryDetailsNode node = new EntryDetailsNode(RpcFactory.createEntryDetails(ref));

				if (depth > 0) {
					node.children = new ArrayList<EntryDetailsNode>();
					getChildren(jreq, ref.getTractionId(), null, node.children, depth-1);
				}
				
				children.add(node);
			}
		} catch (AuthenticationException e) {
			Debug.logWarning(Debug.gwt, e, "Unexpected error in getChildren");
		} catch (JournalException e) {
			Debug.logWarning(Debug.gwt, e, "Unexpected error in getChildren");
		}
	}

	/**
	 * {@link GwtSdkServiceImpl#getValidAdminProject(com.bralatix.gwt.traction.client.Project)}
	 */
	public static final Project getValidAdminProject(Context context, com.bralatix.gwt.traction.client.Project project)
			throws GwtTractionException {
		
		if ( project == null ) {
			throw new GwtTractionException("No space specified.");
		}
		
		Project sdkProject = context.getSdkFactory().createProject(project.getId());
		if ( !sdkProject.isValid() ) {
			throw new GwtTractionException("Invalid space " + project + ".");
		}
		
		try {
			// The checked authentication failure is rewrapped as the service's exception type.
			context.getSecurityManager().checkAdminX(sdkProject);
		} catch (AuthenticationException e) {
			//ensure it is a gwt exception
			throw new GwtTractionException(e);
		}
		
		return sdkProject;
	}
	
	/**
	 * {@link GwtSdkServiceImpl#getRoleUsers(String, String, Entry.UserRole, boolean)} 
	 */
	public static final Iterator<com.bralatix.sdk.User> getRoleUsers(Context context, String entryFqidSpec, String requiredCustomEntryType, Entry.UserRole userRole, boolean activeOnly)
			throws AuthenticationException, JournalException, GwtTractionException {

		Entry entry = getValidEntryFromFqidSpec(context, entryFqidSpec, requiredCustomEntryType);

		// activeOnly selects active users only; otherwise users of either status are returned.
		return userRole.getUsersForEntry(entry).get( activeOnly ? ActiveStatusFilter.ACTIVE : ActiveStatusFilter.EITHER ); 
	}

	/**
	 * {@link GwtSdkServiceImpl#getUsersFromEntryProperty(String, String)}
	 */
	public static final ArrayList<com.bralatix.sdk.User> getUsersFromEntryProperty(Entry entry, String propertyName) throws GwtTractionException {
		return new ArrayList<>(EntryPropertyUserSetTag.getUsersFromEntryProperty(entry, propertyName));
	}

	/**
	 * Acquires an enty from an fqid, and optionally bails if it's not an instance
	 * of the expected entry class.
	 * 
	 * @param fqidSpec hte string form of the fqid.
	 * @param requiredEntryClassName the entry class this entry must be an instance of.
	 * @throws GwtTractionException if no such entry exists (or is not an entry) or context throws exceptions.
	 */
	public static final Entry getValidEntryFromFqidSpec(Context context, String fqidSpec, String requiredEntryClassName) throws GwtTractionException {
		try {
			Entry entry = getEntry(context, getValidIdFromFqidSpec(context, fqidSpec));
			requireEntryClass(context, requiredEntryClassName, entry.getEntryClass());
			return entry;
		} catch (AuthenticationException e) {
			throw new GwtTractionException(e);
		} catch (JournalException e) {
			throw new GwtTractionException(e);
		}
	}
	
	/**
	 * {@link GwtSdkServiceImpl#updateEntryPropertyUsers(...)}
	 */
	public static final ArrayList<User> updateEntryFromValidIdSpecWithNewUsersEntryProperty(Context context, String fqidSpec, String requiredEntryClassName, 
			String propertyName, Collection<User> newUsers) throws GwtTractionException {
		// Preconditions
		TractionId targetId = getValidIdFromFqidSpec(context, fqidSpec);
		
		try {
			NewEdit edit = context.getSdkFactory().createNewEntryEdit(targetId);
			requireEntryClass(context, requiredEntryClassName, edit.getEntryClass());
			// A LinkedHashSet drops duplicate users while keeping the caller's order, and users
			// that are not valid are left out of the property.
			Set<com.bralatix.sdk.User> sdkUsers = new LinkedHashSet<com.bralatix.sdk.User>();
			for (User user : newUsers) {
				com.bralatix.sdk.User sdkUser = context.getSdkFactory().createUser(user.getId());
				if (sdkUser.isValid()) {
					sdkUsers.add(sdkUser);
				}
			}
			// The property is stored as comma-separated user IDs; for users 3 and 7 it becomes
			// "3,7". An empty collection stores the empty string.
			StringBuilder newValue = new StringBuilder();
			for (com.bralatix.sdk.User sdkUser : sdkUsers) {
				if (!newValue.isEmpty()) {
					newValue.append(",");
				}
				newValue.append(sdkUser.getId());
			}
			edit.getProperties().putProperty(propertyName, newValue.toString());
			edit.submit();
			
			// The entry is read again after submit so the result reflects what was actually
			// stored, not the requested list.
			return RpcFactory.createUsers(context, getUsersFromEntryProperty(getEntry(context, targetId), propertyName));
		} catch (AuthenticationException e) {
			throw new GwtTractionException(e);
		} catch (JournalException e) {
			throw new GwtTractionException(e);
		} catch (SubmitException e) {
			throw new GwtTractionException(e);
		}
	}

	/**
	 * {@link GwtSdkServiceImpl#findEntriesByTemplateEvaluation(EntryQueryParameters)}
	 */
	public static final ArrayList<EntryDetails> findEntriesByTemplateEvaluation(Context context, EntryQueryParameters params) throws GwtTractionException {
		return findEntriesByTemplateEvaluationImpl(context, params, RpcFactory::createEntryDetails);
	}

	/**
	 * {@link GwtSdkServiceImpl#findGoalsByTemplateEvaluation(GoalQueryParameters)}
	 */
	public static final ArrayList<Goal> findGoalsByTemplateEvaluation(Context context, GoalQueryParameters params)
			throws GwtTractionException {
		return findEntriesByTemplateEvaluationImpl(context, params, RpcFactory::createGoal);
	}

	/**
	 * {@link GwtSdkServiceImpl#findMilestonesByTemplateEvaluation(MilestoneQueryParameters)}
	 */
	public static final ArrayList<Milestone> findMilestonesByTemplateEvaluation(Context context, MilestoneQueryParameters params)
			throws GwtTractionException {
		return findEntriesByTemplateEvaluationImpl(context, params, RpcFactory::createMilestone);
	}
	
	/**
	 * {@link GwtSdkServiceImpl#findEntryOrItemByTemplateEvaluation(ItemQueryParameters)}
	 */
	public static final ArrayList<ItemDetails> findEntryOrItemByTemplateEvaluation(Context context, ItemQueryParameters params) throws GwtTractionException {
		SortedItemDetails sorted = new SortedItemDetails(params.text, new HashSet<TractionId>());
		findByTemplateEvaluation(context, params, sorted.getCallbackTemplate(), "*item");
		ArrayList<ItemDetails> ret = new ArrayList<ItemDetails>();
		sorted.getResults(params.options.maxResults, ret);
		return ret;
	}
	
	/**
	 * Uses an SDL template evaluation to "search" for the provided query.
	 * 
	 * The template is evaluated with the given callback registered under
	 * callbackFunctionName, which the template calls for each result.
	 */
	public static final void findByTemplateEvaluation(Context context, QueryParameters<?,?> queryParams,
			Template callback, String callbackFunctionName) throws GwtTractionException {
		Objects.requireNonNull(context, "Context");
		Objects.requireNonNull(queryParams, "query parameters");
		// The evaluation parameters come from the options; callers reach this only when
		// customSdlQuery is non-null.
		TemplateEvaluationParameters templateParams = queryParams.options.customSdlQuery;
		Objects.requireNonNull(templateParams, "template evaluation paramters");
		
		try {
			SdlEvaluator eval = context.getSdlFactory().createSdlEvaluator(context, templateParams.templateSpec);
			if ( !eval.isValid() ) {
				throw new GwtTractionException( new ConfigurationException("Invalid SDL template '" + templateParams.templateSpec + "'.") );
			}
			
			// Set up the #callback Template.
			Scope scope = eval.getScope();
			// The callback is registered under the given name, such as "*entry" or "*item", which
			// the template calls for each result it yields.
			scope.setVariable(callbackFunctionName, callback);
			
			//setup the get Property to our SimpleProperties
			PropertyProvider.setCurrentGetProperty(scope, SimpleProperties.asGetPutProperty(templateParams.attributes));
			
			//set the #attributes and #values variable manually.
			scope.setVariable("attributes", templateParams.attributes);
			scope.setVariable("values", templateParams.values);
			
			//set the query
			scope.setVariable("query", queryParams.text);
			scope.setVariable("project", queryParams.props.general.get("proj"));
			
			eval.evalIgoringOutput();
		} catch (IOException e) {
			Debug.logError(e, "There was an unexpected error evaluating the SDL template for " + templateParams.templateSpec + " to find entries/items");
		}
	}
	
	/**
	 * {@link GwtSdkServiceImpl#getProjectPermissions(com.bralatix.gwt.traction.client.Project)}
	 */
	public static final String getProjectPermissions(Context context, Project project) {
		Permissions permissions = context.getSecurityManager().getPermissions();
		Set<Permission> perms = permissions.getPermissions(project);
		StringBuilder ret = new StringBuilder();
		for (Permission p : perms) {
			ret.append(p.getChar());
		}
		
		return ret.toString();
	}
	
	/**
	 * Collects the children of the entry with the given fqid, down to the given depth.
	 * @param fqidStr the string form of the fqid
	 * @return the child nodes, or null if the fqid can't be parsed.
	 */
	public static final ArrayList<EntryDetailsNode> getChildren(Context context, String fqidStr, boolean isDraftPreviewMode, int depth) throws GwtTractionException {
		
		// A value that can't be parsed gives -1, and that is taken to mean "no entry", so a
		// literal fqid of -1 also returns null.
		long fqid = NativeTypeConversion.string2long(fqidStr, -1);
		if (fqid == -1) {
			return null;
		}
		
		//create a wrapper journal request
		CJournalRequest jreq = context.getDefaultJournalRequest();
		jreq = RpcFactory.applyDraftPreviewMode(jreq, isDraftPreviewMode);
		
		TractionId id = context.getSdkFactory().createTractionId(fqid);
		
		ArrayList<EntryDetailsNode> ret = new ArrayList<EntryDetailsNode>();
		
		//and now append the children
		getChildren(jreq, id, null, ret, depth);
		return ret;
	}
	
	/**
	 * Does all of the work to extract all of the parents of the given tractionid all the way to the root of the 
	 * tree.
	 */
	public static final void getParents(CJournalRequest jreq, TractionId id, ArrayList<Entry> parents) {
		getParents(jreq, id, parents, new HashSet());
	}
	
	/**
	 * Does all of the work to extract all of the parents of the given tractionid all the way to the root of the 
	 * tree.
	 */
	public static final void getParents(CJournalRequest jreq, TractionId id, ArrayList<Entry> parents, Set<TractionId> alreadyProcessed) {
		// Guards against cycles in the parent chain; an entry reached a second time ends the walk.
		if (alreadyProcessed.contains(id)) {
			return;
		}
		
		alreadyProcessed.add(id);
		
		try {
			Entry entry = jreq.getContext().getJournal().getEntry(id, jreq);

			ReferenceSet refs = entry.getReferences();
			
			//WE assume there is a single parent.
			ReferenceIterator iter = refs.getParents();
			if (iter.hasNext()) {
				Reference ref = iter.next();
				TractionId parent = ref.getTractionId();
				
				// The parent chain is followed before this entry is added, so parents comes out
				// ordered from the root down to the given entry.
				getParents(jreq, parent, parents, alreadyProcessed);
			}
			
			parents.add(entry);
		} catch (AuthenticationException e) {
			Debug.logWarning(Debug.gwt, e, "Unexpected error in getParents");
		} catch (JournalException e) {
			Debug.logWarning(Debug.gwt, e, "Unexpected error in getParents");
		}
	}

	/**
	 * Try to perform the specified action to the sdkTarget, adding a failure
	 * message on the result in case anything has fails for some reason.
	 * 
	 * @param context the context
	 * @param action the action to performs
	 * @param sdkTarget the tractionid of the entry to change
	 * @param target the wrapped tractionId recorded in the result
	 * @param result the result to update with the outcome
	 */
	public static final void tryToPerformRequestedAction(Context context, NewStatusChange.StatusChangeAction action,
			TractionId sdkTarget, com.bralatix.gwt.traction.client.TractionId target, StatusChangeResult result) {
		try {
			NewStatusChange change = context.getSdkFactory().createNewStatusChange(action, sdkTarget.getProject());
			// A target the change won't accept is recorded as skipped, not failed, and nothing is
			// submitted.
			if (change.addTarget(sdkTarget)) {
				change.submit();
				result.addSuccess(target);	
			} else {
				result.addSkipped(target);
			}
		} catch (Exception e) {
			//catch ANY kind of exception, incase it ends up that Authentication Exception
			//wasn't the only possible problem.
			Debug.logWarning(Debug.gwt, e, "Failed to perform status change operation " + action + " on " + sdkTarget);
			result.addFailure(target, i18n.
				core("gwtsdksvc_status_change_error_message_unexpected", new String[] { target.toString(), e.getMessage() }));
		}
	}
	
	/** Evaluates the template for each entry and pairs the output with the entry's details. */
	public static final ArrayList<EntryContent> getEntryContent(EntryIterator entries, SdlEvaluator evaluator) {
		ArrayList<EntryContent> ret = new ArrayList<EntryContent>();
		for (;entries.hasNext();) {
			Entry entry = entries.next();
			// The scope is reset for each entry before evaluating, so the output of one entry
			// doesn't carry state from the previous one.
			Entries.modifyScopeForDocument(evaluator.getScope(), entry, null, true);
			evaluator.getScope().setCurrentJournalRequest(entry.getJournalRequest());
			String displayContent = evaluator.eval();
			ret.add(new EntryContent(RpcFactory.createEntryDetails(entry), displayContent));
		}
		return ret;
	}

	/**
	 * Returns a copy of the default journal request that uses the 'f' volume
	 * and a stacked entry format.
	 */
	public static final CJournalRequest getJournalRequestForSpecificEntries(Context context) {
		// Works on a copy so the context's default request stays unchanged.
		JournalRequest jreq = context.getDefaultJournalRequest().copy();
		jreq.setVolume('f');
		jreq.setEntryFormat(new StackedEntryFormat());
		return jreq;
	}

	/**
	 * {@link GwtSdkServiceImpl#getMemberPrincipals(Project)}
	 */
	public static final ArrayList<Principal> getMemberPrincipals(Context context, com.bralatix.gwt.traction.client.Project project) throws GwtTractionException {
		return RpcFactory.createPrincipals(getSdkMemberPrincipals(getValidAdminProject(context, project)));
	}
	
	// Utility implementation methods.
	
	/**
	 * Shared logic between Goal and Milestone queries to build
	 * the search query and filter to incomplete statuses.  This will
	 * add the given {@code queryText} to the {@code jreq}
	 * journal request title search strategy.
	 * 
	 * @param jreq the journal request under construction
	 * @param queryText text to search
	 * @param debugInfo used for debug logging when something goes wrong.
	 */
	private static final void applyGoalOrMilestoneSearches(
			JournalRequest jreq, String queryText, String debugInfo) {
		SearchApplyResult result = SdkServiceUtil.addConjunctionOrSetContentSearch(jreq, queryText,
				SearchQuery.WildcardMode.PREFIX, "title", false);
		if (result.hadError()) {
			Debug.logWarning(Debug.gwt, new ConfigurationException(),
					"Failed to apply fulltext search for this " + debugInfo + " request (" + queryText + ")");
		}
		
		//Restrict the results to incomplete statuses.
		result = SdkServiceUtil.addConjunctionOrSetIncompleteStatusFilterSearch(jreq);
		if (result.hadError()) {
			Debug.logWarning(Debug.gwt, new ConfigurationException(),
					"Failed to apply incomplete status filter to this " + debugInfo + " request ");
		}
	}

	/**
	 * Gets all principals that are members of this project per its "project data".
	 * @param sdkProject the SDK Project instance or {@code null}.
	 * @return the set of members of this project or an empty set.
	 * @see ProjectDataInterpreter#getMembersPrincipalGroupEncoding()
	 */
	private static final Set<com.bralatix.sdk.admin.Principal> getSdkMemberPrincipals(Project sdkProject) {
		if (sdkProject != null && sdkProject.isValid()) {
			// Cast to the implementation class to get access to its project data.
			ProjectDataInterpreter projData = ((Project_) sdkProject).getProjectDataInterpreter();
			String membersGroupPrincipalEncoding = projData.getMembersPrincipalGroupEncoding();
			if (membersGroupPrincipalEncoding == null) {
				return ImmutableSet.of();
			} else {
				for (GroupProperty group : projData.getGroupsProperty().getGroups()) {
					com.bralatix.sdk.admin.Principal groupPrincipal = group.getPrincipal();
					// Only the first group whose encoding matches is used.
					if (groupPrincipal.getEncoding().equals(membersGroupPrincipalEncoding)) {
						LiveGroupDefinition groupDef = group.toLiveGroup();
						if (groupDef == null) {
							Debug.logWarning(Debug.gwt, new NullPointerException("group definition"),
									"Failed to load live group definition for members group " + groupPrincipal);
							return ImmutableSet.of();
						} else {
							return groupDef.getMembers();
						}
					}
				}
				return ImmutableSet.of();
			}
		} else {
			return ImmutableSet.of();
		}
	}
	
	/*---------Service Methods -------------*/
	
	/**
	 * Finds {@link Entry} instances matching the search criteria expressed in params.
	 */
	public static final ArrayList<EntryDetails> findEntries(Context context, EntryQueryParameters params)
			throws GwtTractionException {
		adjustOptions(params, "com.bralatix.sdl.gwtrpc.data.search#entry-html");
		
		// The FindEntries object encapsulates everything we need to find and loop
		// over all the entries that match the search criteria expressed in params.
		//Note : Thread-local data opened for fast caching of reads to improve future performance.
		if (params.options.customSdlQuery != null) {
			return findEntriesByTemplateEvaluation(context, params);
		}
		try (Resource fastMode = ThreadLocalData.startFastMode()) {
			defaultToShortSnippets(context);
			FindEntries finder = FindEntries.get(context, params);
			ArrayList<EntryDetails> results = new ArrayList<EntryDetails>();
			
			//If it looks like we were looking for a page name and we found a result for that purpose,
			//we should see if we have a match and use that as the top result.
			CollectionsUtil.addIfNotNull(FindTractionId.tryToGetSingleEntry(finder), results);
			
			//Add the rest.
			Debug.gwt.println("findEntries: ", finder);
			CollectionsUtil.addFromIterator(finder.allMatches(), results);
			Debug.gwt.println("findEntries: returning ", results.size(), " results");

			// Return the list of all matching entries.
			return results;
		}
	}
	
	/**
	 * Finds {@link Goal} instances matching the search criteria expressed in params.
	 */
	public static final ArrayList<Goal> findGoals(Context context, GoalQueryParameters params)
			throws GwtTractionException {
		adjustOptions(params, "com.bralatix.sdl.gwtrpc.data.search#goal-html");
		
		if (params.options.customSdlQuery != null) {
			return findGoalsByTemplateEvaluation(context, params);
		} 
		try (Resource fastMode = ThreadLocalData.startFastMode()) {
			defaultToShortSnippets(context);
			
			FindGoals finder = FindGoals.get(context, params);
			ArrayList<Goal> results = new ArrayList<Goal>();
			
			//If it looks like we were looking for a page name and we found a result for that purpose,
			//we should see if we have a match and use that as the top result.
			CollectionsUtil.addIfNotNull(FindTractionId.tryToGetSingleEntry(finder), results);
			
			//Add the rest.
			Debug.gwt.println("findGoals: ", finder);
			CollectionsUtil.addFromIterator(finder.allMatches(), results);
			Debug.gwt.println("findGoals: returning ", results.size(), " results");

			// Return the list of all matching user goals.
			return results;
		}
	}
	
	/**
	 * Finds {@link Milestone} instances matching the search criteria expressed in params.
	 */
	public static final ArrayList<Milestone> findMilestones(Context context, MilestoneQueryParameters params)
			throws GwtTractionException {
		adjustOptions(params, "com.bralatix.sdl.gwtrpc.data.search#milestone-html");
		
		if (params.options.customSdlQuery != null) {
			return findMilestonesByTemplateEvaluation(context, params);
		}
		
		try (Resource fastMode = ThreadLocalData.startFastMode()) {
			defaultToShortSnippets(context);
			
			FindMilestones finder = FindMilestones.get(context, params);
			ArrayList<Milestone> results = new ArrayList<Milestone>();
			
			//If it looks like we were looking for a page name and we found a result for that purpose,
			//we should see if we have a match and use that as the top result.
			CollectionsUtil.addIfNotNull(FindTractionId.tryToGetSingleEntry(finder), results);
			
			//Add the rest.
			Debug.gwt.println("findMilestones: ", finder);
			CollectionsUtil.addFromIterator(finder.allMatches(), results);
			Debug.gwt.println("findMilestones: returning ", results.size(), " results");

			// Return the list of all matching milestones.
			return results;
		}
	}
	
	/**
	 * Finds any {@link Item}s that match the specified params
	 * @param context the context to use
	 * @param params the search parameters
	 * @return a list of items
	 */
	public static final ArrayList<ItemDetails> findItems(Context context, ItemQueryParameters params) throws GwtTractionException {
		adjustOptions(params, "com.bralatix.sdl.gwtrpc.data.search#entry-html");
		
		if (params.options.customSdlQuery != null) {
			return findEntryOrItemByTemplateEvaluation(context, params);
		}
		
		try (Resource fastMode = ThreadLocalData.startFastMode()) {
			defaultToShortSnippets(context);
			
			// The FindItems object encapsulates everything we need to find and loop
			// over all the items that match the search criteria expressed in params.
			FindItems finder = FindItems.get(context, params);
			Debug.gwt.println("findItems: ", finder);

			ArrayList<ItemDetails> results = new ArrayList<ItemDetails>();

			//If it looks like we were looking for a page name and we found a result for that purpose,
			//we should see if we have a match and use that as the top result.
			CollectionsUtil.addIfNotNull(FindTractionId.tryToGetSingleItem(finder), results);
			
			CollectionsUtil.addFromIterator(finder.allMatches(), results);
			Debug.gwt.println("findItems: returning ", results.size(), " results");

			// Return the list of all matching items.
			return results;
		}

	}

	/**
	 * Throws an exception if requiredEntryClassName is non-null and the actual
	 * entry class does not have that name.
	 * 
	 * @param requiredEntryClassName the unique, internal "name" of the entry class to look for.
	 * @throws GwtTractionException if the entry class does not match.
	 */
	private static final void requireEntryClass(Context context, String requiredEntryClassName, EntryClass actualEntryClass) throws GwtTractionException {
		if (requiredEntryClassName == null) {
			return;
		}
		
		// A matching name returns early, so the entry class configuration is only consulted to
		// build the error message.
		if (actualEntryClass.getName().equals(requiredEntryClassName)) {
			return;
		}

		// The display name is used in the message when the class is known; otherwise the raw name
		// is shown.
		EntryClass entryClass = ServerConfiguration.getInstance().getEntryClassFactory().getEntryClass(requiredEntryClassName);
		if (entryClass != null) {
			throw new GwtTractionException("This entry is not an instance of the " + entryClass.getDisplayName() + " entry class.");
		} else {
			throw new GwtTractionException("This entry is not an instance of the " + requiredEntryClassName + " entry class.");
		}		
	}
	
	/**
	 * Acquires an entry form an id.
	 * 
	 * @param context the context to use
	 * @param entryId the tractionid of the entry
	 * @throws AuthenticationException
	 * @throws JournalException
	 */
	private static final Entry getEntry(Context context, TractionId entryId) throws AuthenticationException, JournalException {
		return context.getJournal().getEntry(entryId, context.getDefaultJournalRequest());
	}
	
	/**
	 * Creates a TractionID from the fqid (in string form).
	 * 
	 * @param context the context
	 * @param fqidSpec the long/string for of the fqid
	 * @return the ID if valid, throws a gwt exception otherwise
	 * @throws GwtTractionException
	 */
	private static final TractionId getValidIdFromFqidSpec(Context context, String fqidSpec) throws GwtTractionException {
		if (fqidSpec == null) {
			throw new GwtTractionException("No ID for the target entry.");
		}

		// An unparsable fqid becomes Long.MIN_VALUE instead of throwing, so a malformed spec is
		// rejected by the isValid check below rather than by the parser.
		TractionId ret = context.getSdkFactory().createTractionId(NativeTypeConversion.stringToLong(fqidSpec, Long.MIN_VALUE));
		if (!ret.isValid()) {
			throw new GwtTractionException("Invalid ID " + fqidSpec + "?");
		}
		
		return ret;
	}
	
	/**
	 * Update the given parameters by clamping their maximum
	 * results to between 1 and 50 and slapping in the default
	 * display template if none has been set.
	 */
	private static final void adjustOptions(QueryParameters<?, ?> params, String defaultResultDisplaySdlTemplate) {
		//if no template was explicitly selected, use our default
		if (params.options.customResultDisplaySdlTemplate == null) {
			params.options.customResultDisplaySdlTemplate = defaultResultDisplaySdlTemplate;
		}

		//make sure you're actually wanting to ask for something.
		params.options.maxResults = Math.min(Math.max(params.options.maxResults, 1), 50);
	}
	
	/**
	 * Shared internal guts of the Entry-derived 
	 * results searches that use a template to
	 * evaluate the content instead of the 
	 * direct search approach.
	 * @param <E> the desired/expected results type
	 * @param context the server context.
	 * @param params the raw query parameters
	 * @param toEntryDetails an instance of the type that can consume an entry to make it.
	 * @return the list.
	 */
	private static final <E extends EntryDetails> ArrayList<E> findEntriesByTemplateEvaluationImpl(
			Context context,
			AbstractEntryQueryParameters<E, ?> params, 
			Function<? super Entry, ? extends E> toEntryDetails)
			throws GwtTractionException {
		// A null set means a fresh set of seen IDs is created for each search.
		SortedEntryDetails<E> sorted = new SortedEntryDetails<>(params.text, null, toEntryDetails);
		findByTemplateEvaluation(context, params, sorted.getCallbackTemplate(), "*entry");
		ArrayList<E> ret = new ArrayList<E>();
		sorted.getResults(params.options.maxResults, ret);
		return ret;
	}
	
	/** Switches the default journal request to short snippets when no snippet size has been set. */
	private static final void defaultToShortSnippets(Context context) {
		Scope scope = context.getCurrentScope();
		CJournalRequest jrequest = scope.getCurrentJournalRequest();
		// A snippet size that is already set is respected; only requests with none get short
		// snippets.
		if (!jrequest.hasDefaultSnippetSize()) {
			JournalRequest jreq = jrequest.copy();
			jreq.setDefaultSnippetSize(StandardSnippetSize.SHORT);
			// Both the context default and the current scope are updated so later reads through
			// either see the same request.
			context.setDefaultJournalRequest(jreq);
			scope.setCurrentJournalRequest(jreq);
		}
	}
}
