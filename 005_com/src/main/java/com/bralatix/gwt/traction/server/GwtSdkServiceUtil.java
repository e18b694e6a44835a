/*
 * Server-side helpers that turn SDK journal objects (entries, items, goals, milestones, users and
 * principals) into GWT RPC objects, and that run the queries, edits and status changes behind the
 * GWT service. Finders evaluate an SDL template whose scope holds a callback Template. The
 * template calls back for each entry or item, and a SortedAbstractContentDetails collector filters
 * those objects by query terms, skips duplicates and ranks them. Goal and milestone lookups narrow
 * the journal request to incomplete items and split the results into the current space and all
 * others, each group sorted by space name and then title. Tree helpers walk entry references
 * recursively to build child trees or parent chains.
 */
package com.bralatix.gwt.traction.server;

import com.google.common.collect.ImmutableSet;
import com.bralatix.gwt.traction.RpcFactory;
import com.bralatix.gwt.traction.client.EmailAddress;
import com.bralatix.gwt.traction.client.EntryContent;
import com.bralatix.gwt.traction.client.EntryDetails;
import com.bralatix.gwt.traction.client.EntryDetailsNode;
import com.bralatix.gwt.traction.client.Goal;
import com.bralatix.gwt.traction.client.GwtTractionException;
import com.bralatix.gwt.traction.client.ItemDetails;
import com.bralatix.gwt.traction.client.Milestone;
import com.bralatix.gwt.traction.client.Principal;
import com.bralatix.gwt.traction.client.SearchableStringsProvider;
import com.bralatix.gwt.traction.client.StatusChangeResult;
import com.bralatix.gwt.traction.client.TractionId;
import com.bralatix.gwt.traction.client.User;
import com.bralatix.gwt.traction.client.rpc.EntryQueryParameters;
import com.bralatix.gwt.traction.client.rpc.QueryParameters;
import com.bralatix.gwt.traction.client.rpc.TemplateEvaluationParameters;
import com.bralatix.gwt.traction.client.rpc.UserQueryParameters;
import com.bralatix.gwt.traction.client.util.GwtUtil;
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
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.SdlEvaluator;
import com.bralatix.sdk.sdl.Template;
import com.bralatix.sdk.sdl.tag.Entries;
import com.bralatix.sdk.sdl.tag.EntryPropertyUsers;
import com.bralatix.sdk.sdl.tag.PropertyProvider;
import com.bralatix.sdk.util.ActiveStatusFilter;
import com.bralatix.sdk.util.SdkServiceUtil;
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
import java.util.Comparator;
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
 * Util methods for the GWT SDK service implementation.
 */
public final class GwtSdkServiceUtil
{
    /**
     * Wraps another Entry-to-details converter and overwrites the display HTML of each result with
     * the output of an SDL template evaluated for that entry. Every instance holds one evaluator
     * and reuses it for every entry. Each apply call changes that evaluator's scope, so calls on
     * one instance must not overlap.
     */
    public static final class EntryDetailsProviderWithModifiedDisplay<T extends EntryDetails> implements Function<Entry, T> {

        /**
         * Falls back to returning the plain converter when the template can't be found. The caller
         * then still gets details, only without the custom display, and a warning is logged
         * instead of an exception being thrown.
         */
        public static final <T extends EntryDetails> Function<Entry, T>
        getInstance(Context context,
                    String query,
                    Function<Entry, T> normal,
                    String sdlTemplateSpec)
        {
            // The evaluator is created once here and shared by every later apply call on the
            // returned function.
            SdlEvaluator sdl =
                    context.getSdlFactory().createSdlEvaluator(context, sdlTemplateSpec);

            if (!sdl.isValid()) {
                Debug.logWarning(Debug.gwt,
                                 new ConfigurationException("Can't find the template " +
                                                            sdlTemplateSpec + "."),
                                 "This will prevent entry results from being " +
                                 "displayed in a customized way");

                return normal;
            }

            // The query is bound to the template variable "q" only once, so every entry rendered
            // by this instance sees the same query text.
            sdl.setVariable("q", query);

            return new EntryDetailsProviderWithModifiedDisplay(normal, sdl);
        }

        private final Function<Entry, T> normal;
        private final SdlEvaluator sdl;

        private EntryDetailsProviderWithModifiedDisplay(Function<Entry, T> normal,
                                                        SdlEvaluator sdl)
        {
            this.normal = normal;
            this.sdl = sdl;
        }

        @Override // Object
        public final String toString()
        {
            return "Modified EntryDetails creator (" + this.normal + ")[display=" + this.sdl + "]";
        }

        @Override // Function<Entry,T>
        public final T apply(final Entry entry)
        {
            // The wrapped converter builds the full details object first. Only its display HTML is
            // replaced afterwards, so every other field comes from the normal conversion.
            final T ret = this.normal.apply(entry);

            // The current entry must be set before eval, because the template reads the entry from
            // the scope. Without this step each result would show the HTML of whichever entry was
            // set last.
            this.sdl.getScope().setCurrentEntry(entry);

            final String display = this.sdl.eval();

            ret.setDisplayHtml(display);

            return ret;
        }
    }

    /** A way to index the content of a thing */
    public static abstract class SortedAbstractContentDetails<S, D extends ItemDetails>
    {
        /**
         * Terms come from splitting the lowercased query on single spaces. Double spaces therefore
         * yield empty terms, which every string contains. For example "road  map" gives ["road",
         * "", "map"], and an empty query gives [""], which matches all content.
         */
        private final String[] queryTerms;
        /**
         * Never null: the constructor turns a null query into an empty string before lowercasing
         * it.
         */
        private final String query;
        /**
         * This set is owned by the caller and changed in place. add records every id it is given,
         * whether or not the object matched, so a set passed in with ids already in it excludes
         * those objects.
         */
        private final HashSet<com.bralatix.sdk.TractionId> alreadyAdded;
        /**
         * Maps each sort key to its details. getResults removes the prefix matches from this map
         * during its first pass, so that the second pass can tell which keys were already taken.
         */
        private final HashMap<String, D> content2result = new HashMap<String, D>();
        /**
         * Holds the sort keys in insertion order until getResults sorts them. Because each id is
         * added at most once and the key ends in the fqid, no key appears twice.
         */
        private final ArrayList<String> contentList = new ArrayList<String>();


        public SortedAbstractContentDetails(String query,
                                            HashSet<com.bralatix.sdk.TractionId> alreadyAdded)
        {
            this.query = StringUtils.defaultString(query).toLowerCase();
            this.queryTerms = this.query.split(" ");
            this.alreadyAdded = alreadyAdded;
        }


        /**
         * Filters on getContent, but builds the sort key from the details' content text plus "#"
         * and the fqid. The suffix keeps two objects with equal text from overwriting each other
         * in the map. For example, two items reading "Plan" with fqids 12 and 40 become "plan#12"
         * and "plan#40".
         */
        public final void add(final S obj)
        {
            final com.bralatix.sdk.TractionId id = getTractionId(obj);

            if (this.alreadyAdded.contains(id)) {
                return;
            }

            final String title = getContent(obj);

            if (containsTerms(title)) {
                final D details = getDetails(obj);

                final String sortkey =
                        details.getContentText().toLowerCase() + "#" + details.getId().getFqid();

                this.contentList.add(sortkey);
                this.content2result.put(sortkey, details);
            }

            // The id is recorded even when the terms don't match. If the template reaches the same
            // object again, it is skipped without running the match a second time.
            this.alreadyAdded.add(id);
        }

        protected abstract com.bralatix.sdk.TractionId getTractionId(S obj);
        protected abstract String getContent(S obj);
        protected abstract D getDetails(S obj);
        /**
         * Returns the object the SDL scope currently points at. A null result makes the callback
         * do nothing.
         */
        protected abstract S getCurrent(Scope scope);


        /**
         * get an SDL template that when evaluated will notify the
         * comensurate content that it got a callback when called with
         * a current entry.
         */
        public final Template getCallbackTemplate()
        {
            // The callback writes nothing to the output. Its only effect is to pass the scope's
            // current object to add, each time the SDL template invokes the variable this Template
            // is bound to.
            return new Template() {

                public final String toString()
                {
                    return "callback Template for " + SortedAbstractContentDetails.this;
                }

                public final void eval(final Scope scope,
                                       final PrintWriter out)
                {
                    final S obj = getCurrent(scope);

                    if (obj != null) {
                        add(obj);
                    }
                }
            };
        }


        /**
         * Every term must occur somewhere in the content as a substring, in any order and ignoring
         * case, because both sides are lowercased. For example, the query "road map" matches "Map
         * of the road".
         */
        private final boolean containsTerms(String content)
        {
            content = content.toLowerCase();

            for (final String term : this.queryTerms) {
                if (!content.contains(term)) {
                    return false;
                }
            }

            return true;
        }


        /**
         * Appends to the caller's list, so items already in that list count toward maxresults. The
         * limit is checked only after each add, so a maxresults of zero or less still lets the
         * first pass add one match. The first pass removes entries from the map, so this should be
         * called once per collector.
         */
        public final void getResults(final int maxresults, final List<D> results)
        {
            // Lexicographic order on the keys sorts by lowercased text, and then by the fqid as a
            // string, for objects whose text is equal.
            Collections.sort(this.contentList);

            if (this.query != null) {
                final String queryLowercase = this.query.toLowerCase();

                /*
                 * Add all of the ones with matching start words
                 */
                for (final String title : this.contentList) {
                    // Each key begins with the lowercased content text, so this is a prefix test
                    // on the text. The query "pro" matches "project plan#12" but not "my
                    // project#7", which waits for the second pass.
                    if (title.startsWith(queryLowercase)) {
                        // Removing the key here is what stops the second pass from adding the same
                        // details again.
                        final D details = this.content2result.remove(title);

                        if (details != null) {
                            results.add(details);

                            if (results.size() >= maxresults) {
                                break;
                            }
                        }
                    }
                }
            }

            /*
             * Fill in with entries that match the rest of the words.
             */
            if (results.size() < maxresults) {
                // Walks the same sorted keys again. Keys taken in the first pass now map to
                // nothing, so each remaining match is appended in sort order, and each one at most
                // once.
                for (final String title : this.contentList) {
                    // This one didn't match the start word but it might match a
                    // later one (or the end of the last one)
                    final D details = this.content2result.get(title);

                    if (details != null) {
                        results.add(details);

                        if (results.size() >= maxresults) {
                            break;
                        }
                    }
                }
            }
        }
    } // end SortedAbstractContentDetails


    /**
     * Collector for items that matches the query against each item's content text. It is fed by
     * the "*item" callback in findEntryOrItemByTemplateEvaluation.
     */
    public final static class SortedItemDetails
    extends SortedAbstractContentDetails<Item, ItemDetails>
    {
        public SortedItemDetails(String query, HashSet<com.bralatix.sdk.TractionId> alreadyAdded)
        {
            super(query, alreadyAdded);
        }


        @Override // SortedAbstractContentDetails<Item,ItemDetails>
        protected final com.bralatix.sdk.TractionId getTractionId(final Item item)
        {
            return item.getTractionId();
        }

        @Override // SortedAbstractContentDetails<Item,ItemDetails>
        protected final String getContent(final Item item)
        {
            return item.getContentText();
        }

        @Override // SortedAbstractContentDetails<Item,ItemDetails>
        protected final ItemDetails getDetails(final Item item)
        {
            return RpcFactory.createItemDetails(item);
        }

        @Override // SortedAbstractContentDetails<Item,ItemDetails>
        protected final Item getCurrent(final Scope scope)
        {
            return scope.getCurrentItem();
        }
    }


    /**
     * Collector for entries that matches the query against entry titles. The sort key still comes
     * from the content text of the created details.
     */
    public final static class SortedEntryDetails
    extends SortedAbstractContentDetails<Entry, EntryDetails>
    {
        public SortedEntryDetails(String query, HashSet<com.bralatix.sdk.TractionId> alreadyAdded)
        {
            super(query, alreadyAdded);
        }

 
        @Override // SortedAbstractContentDetails<Entry,EntryDetails>
        protected final com.bralatix.sdk.TractionId getTractionId(final Entry entry)
        {
            return entry.getTractionId();
        }

        @Override // SortedAbstractContentDetails<Entry,EntryDetails>
        protected final String getContent(final Entry entry)
        {
            return entry.getTitleText();
        }

        @Override // SortedAbstractContentDetails<Entry,EntryDetails>
        protected final EntryDetails getDetails(final Entry entry)
        {
            return RpcFactory.createEntryDetails(entry);
        }

        @Override // SortedAbstractContentDetails<Entry,EntryDetails>
        protected final Entry getCurrent(final Scope scope)
        {
            return scope.getCurrentEntry();
        }
    }

    /**
     * Searchable strings of entry details: the title and the space name.
     */
    public static final SearchableStringsProvider<EntryDetails>
    DEFAULT_ENTRY_DETAILS_SEARCHABLE_STRINGS_PROVIDER =
    
    new SearchableStringsProvider<EntryDetails>()
    {
        public final String toString()
        {
            return "default SearchableStringsProvider for EntryDetails";
        }

        // A query can match either the entry title or the name of the space that holds the entry.
        // findEntryMatches uses this provider.
        public final String[] getSearchableStrings(final EntryDetails entry)
        {
            return new String[] {
                 entry.getTitleText(),   
                 entry.getId().getProject().getDisplayName()
            };
        }
    };

    /**
     * Searchable strings of milestones. Includes goal in searchable field.
     */
    public static final SearchableStringsProvider<Milestone>
    DEFAULT_MILESTONE_DETAILS_SEARCHABLE_STRINGS_PROVIDER =
    
    new SearchableStringsProvider<Milestone>()
    {
        public final String toString()
        {
            return "default SearchableStringsProvider for Milestones";
        }

        // The goal title is added as a third searchable string only when the milestone has a goal.
        // Otherwise only the title and the space name can match.
        public String[] getSearchableStrings(Milestone milestone)
        {
            // The goal can be null, skip it if not applicable.
            final Goal goal = milestone.getGoal();
            if (goal != null) {
            	return new String[] {
                        milestone.getTitleText(),   
                        milestone.getId().getProject().getDisplayName(),
                        goal.getTitleText()
                };
			} else {
				return new String[] {
			           milestone.getTitleText(),   
			           milestone.getId().getProject().getDisplayName()
				}; 
			}
        }
    };
    
    /**
     * Sort key for the first level of GOAL_AND_MILESTONE_COMPARATOR. It returns null when the
     * details or their id are missing.
     */
    private static final Function<EntryDetails, String> ENTRY_DETAILS2PROJECT_DISPLAY_NAME =
        new Function<EntryDetails, String>()
    {
        @Override // Function<EntryDetails, String>
        public final String toString()
        {
            return "EntryDetails-to-Space-Display-Name";
        }

        @Override // Function<EntryDetails, String>
        public final String apply(final EntryDetails entry)
        {
            if (entry == null) {
                return null;
            }
            
            final TractionId id = entry.getId();
            if (id == null) {
                return null;
            }
            
            return id.getProject().getDisplayName();
        }
    };
    
    /**
     * Sort key for the second level of GOAL_AND_MILESTONE_COMPARATOR. It returns null for null
     * details.
     */
    private static final Function<EntryDetails, String> ENTRY_DETAILS_2_TITLE =
        new Function<EntryDetails, String>()
    {
        @Override // Function<EntryDetails, String>
        public final String toString()
        {
            return "EntryDetails-to-title";
        }

        @Override // Function<EntryDetails, String>
        public final String apply(final EntryDetails entry)
        {
            if (entry == null) {
                return null;
            }
            
            return entry.getTitleText();
        }
    };
    
    /**
     * Orders by space display name and then by title, both ignoring case. For example, an item in
     * space "alpha" titled "Zeta" sorts before one in space "Beta" titled "Apple".
     */
    private static final Comparator<EntryDetails> GOAL_AND_MILESTONE_COMPARATOR =

        Comparator.comparing(ENTRY_DETAILS2PROJECT_DISPLAY_NAME,
                             String.CASE_INSENSITIVE_ORDER)
                  .thenComparing(ENTRY_DETAILS_2_TITLE,
                                 String.CASE_INSENSITIVE_ORDER);


    /**
     * The fast-lookup flag is set only while the finder runs. The previous value is restored in
     * finally, so an outer caller that had already set the flag keeps it after this call returns
     * or throws.
     */
    public static final User[] findUsers(final Context context,
                                         final UserQueryParameters params)
                                                                       throws GwtTractionException
    {
        final ArrayList<User> results = new ArrayList<>();

        final boolean wasInLookup =
                                  ThreadLocalData.setInFastLookup(true);
        try {
            final FindUsers finder = FindUsers.get(context, params);
            Debug.gwt.println("findUsers: ", finder);
            // Drains every match the finder's iterator yields into the list, so the number of
            // results depends only on the finder.
            CollectionsUtil.addFromIterator(finder.allMatches(), results);
            Debug.gwt.println("findUsers: returning ", results.size(), " results");
        }
        finally {
            ThreadLocalData.setInFastLookup(wasInLookup);
        }
        return results.toArray(new User[results.size()]);
    }

    /**
     * Converts each completer hit into an RPC address. A hit whose conversion throws a
     * RuntimeException is logged and left out, so one bad hit doesn't lose the others. The result
     * can therefore hold fewer than maxResults addresses.
     */
    public static final EmailAddress[] findEmailAddresses(final Context context,
                                                          final String queryText,
                                                          final int maxResults)
    {
        final boolean wasInLookup =
                                  ThreadLocalData.setInFastLookup(true);
        final List<EmailAddress> results = new ArrayList<>();
        try {
            Iterable<Completer.Hit<EmailCompletion>> hits =
                    EmailCompleter.getEmailHits(context, queryText, maxResults, false);

            for (Completer.Hit<EmailCompletion> hit : hits) {
                try {
                    results.add(RpcFactory.createEmailAddress(hit.match));
                } catch (RuntimeException ex) {
                    Debug.logWarning(Debug.gwt, ex, "findEmailAddress failed to "
                            + "create EmailAddress for hit " + hit.toDebugString());
                }
            }
        } finally {
            // Restores the caller's fast-lookup state even if the completer itself throws.
            ThreadLocalData.setInFastLookup(wasInLookup);
        }
        return results.toArray(new EmailAddress[results.size()]);
    }
    

    /**
     * Does this look like a no-entry-query? We detect these based on a lack of any text
     * to search, a lack of any entry-type constraints and a lack of any author constraints.
     */
    public static final boolean
    noEntryQuery(String query, String indexEntryTypesSpec, String authorSpecs)
    {
        // Returns true only when all three inputs are null, empty or whitespace. Any one non-blank
        // value, such as only an author spec, makes it false.
        if (StringUtils.isNotBlank(indexEntryTypesSpec)) {
            return false;
        }

        if (StringUtils.isNotBlank(authorSpecs)) {
            return false;
        }

        if (StringUtils.isNotBlank(query)) {
            return false;
        }

        return true;
    }

    /**
     * Should we search for entries based on "page" name?. We only do this when there are no additional filters.
     * @param indexEntryTypesSpec i.e "electronicDocument"
     * @param authorSpecs an author spec
     * @return should we search via page name?
     */
    public static final boolean
    shouldFindEntryByPageName(String indexEntryTypesSpec, String authorSpecs)
    {
        // Same checks as noEntryQuery but without the query text, so a text search with no type or
        // author filter still returns true.
        if (StringUtils.isNotBlank(indexEntryTypesSpec)) {
            return false;
        }

        if (StringUtils.isNotBlank(authorSpecs)) {
            return false;
        }

        return true;
    }
    
    /**
     * Adds display content with provider.
     * @param context Traction context
     * @param query Query string
     * @param normal specific Function that converts a entry into an entry details based on the type of entry details desired
     * @param sdlTemplateSpec sdl template spec to use to generate display
     * @return New function that returns modified display
     */
    public static final <T extends EntryDetails> Function<Entry, T>
    addDisplayWithProvider(final Context context,
                              final String query,
                              final Function<Entry, T> normal,
                              final String sdlTemplateSpec)
    throws GwtTractionException
    {
        // Returns the wrapped converter, or the unchanged converter when the template is missing,
        // as getInstance decides.
        return EntryDetailsProviderWithModifiedDisplay.getInstance(context, query, normal, sdlTemplateSpec);
    }

    /**
     * A blank query returns the same list instance with no filtering and no cap, so maxresults is
     * ignored in that case. Otherwise the trimmed query is matched against titles and space names.
     */
    public static final <T extends EntryDetails> ArrayList<T>
    findEntryMatches(final ArrayList<T> list,
                           final String query,
                           final int maxresults)
    {
        ArrayList<T> trimmedList = list;
        if (StringUtils.isNotBlank(query)) {
            trimmedList = GwtUtil.findMatches(list,
            		DEFAULT_ENTRY_DETAILS_SEARCHABLE_STRINGS_PROVIDER,
                                              query.trim(),
                                              maxresults);
        }

        return trimmedList;
    }

    /**
     * Works like findEntryMatches, but goal titles are searchable too. A blank query returns the
     * input list uncapped.
     */
    public static final ArrayList<Milestone>
    findMilestoneMatches(final ArrayList<Milestone> list, final String query,
                         final int maxresults)
    {
        ArrayList<Milestone> trimmedList = list;
        if (StringUtils.isNotBlank(query)) {
            trimmedList = GwtUtil.findMatches(list,
            		DEFAULT_MILESTONE_DETAILS_SEARCHABLE_STRINGS_PROVIDER,
                                              query.trim(),
                                              maxresults);
        }

        return trimmedList;
    }

    /**
     * Returns null, not an empty list, for a null or invalid space. depth counts the levels below
     * the roots: 0 gives roots only, and 2 gives roots, their children and their grandchildren.
     */
    public static final ArrayList<EntryDetailsNode> getProjectRoots(final Context context, final Project project, final boolean isDraftPreviewMode, final int depth)
    {
        if (project == null || !project.isValid()) {
            return null;
        }

        CJournalRequest jreq = context.getDefaultJournalRequest();
        // The draft-preview setting may produce a different request object, so the result is
        // reassigned and later used both for the draft check and for loading children.
        jreq = RpcFactory.applyDraftPreviewMode(jreq, isDraftPreviewMode);

        final ArrayList<EntryDetailsNode> ret = new ArrayList<EntryDetailsNode>();
        final EntryIterator entries = context.getJournal().getProjectRoots(project, jreq);
        
        while (entries.hasNext()) {
            final Entry cur = entries.nextEntry();

            final EntryDetailsNode node = new EntryDetailsNode(RpcFactory.createEntryDetailsWithDraftIndicator(cur));

            // Don't include draft entries in the outcome unless draft preview
            // mode is on.
            if (node.details.isDraft() && !jreq.isDraftPreviewMode()) {
                continue;
            }

            // Only roots that pass the draft check get children. The children are loaded with the
            // same request and one level less depth.
            if(depth > 0) {
            	node.children = new ArrayList<EntryDetailsNode>();
            	getChildren(jreq, cur.getTractionId(), null, node.children, depth - 1);
            }

            ret.add(node);
        }

        return ret;
    }

    /**
     * Appends one node per child reference and recurses while depth is above zero. Passing a null
     * entry makes it load the entry by id under the given request. Authentication and journal
     * errors are logged and swallowed, so the list keeps whatever was added before the failure.
     */
    public static final void getChildren(final CJournalRequest jreq, final com.bralatix.sdk.TractionId id, Entry entry, final ArrayList<EntryDetailsNode> children, final int depth)
    {
        try {
            if (entry == null) {
                entry = jreq.getContext().getJournal().getEntry(id, jreq);
            }

            final ReferenceSet refs = entry.getReferences();
            final ReferenceIterator iter = refs.getChildren();

            while (iter.hasNext()) {
                final Reference ref = iter.nextReference();

                // Child details are built from the reference together with the request's context,
                // not from a loaded child entry.
                final EntryDetailsNode node = new EntryDetailsNode(RpcFactory.createEntryDetails(ref, jreq.getContext()));

                if (depth > 0) {
                    node.children = new ArrayList<EntryDetailsNode>();
                    getChildren(jreq, ref.getTractionId(), null, node.children, depth - 1);
                }

                children.add(node);
            }
        }
        catch (final AuthenticationException e) {
            Debug.logWarning(Debug.gwt, e, "Unexpected error in getChildren");
        }
        catch (final JournalException e) {
            Debug.logWarning(Debug.gwt, e, "Unexpected error in getChildren");
        }
    }


    /**
     * Find the goals across all the spaces in a traction site, skipping any
     * goals that are done.
     * 
     * @param jreq
     *            request
     * @param currentProject
     *            current Traction space
     * @param converter
     *            converter function from Entry to Goal GWT entry
     * 
     * @return Trimmed list of goals
     */
    public final static ArrayList<Goal>
    getGoals(final JournalRequest jreq,
             final Project currentProject,
             final Function<Entry,Goal> converter)
    {
        // Goals from the current space come first, followed by goals from all other spaces. Each
        // group is sorted separately with the space-then-title comparator.
        ArrayList<Goal> cur = new ArrayList<Goal>();
        ArrayList<Goal> others = new ArrayList<Goal>();
        ArrayList<Goal> ret = new ArrayList<Goal>();
        
        addAllGoals(jreq, currentProject, cur, others, converter);
        // Sort the goals from the current project.
        cur.sort(GOAL_AND_MILESTONE_COMPARATOR);
        
        if (cur.size() > 0) {
            // Add goals from the current project first.
            ret.addAll(cur);
        }
        
        if (others.size() > 0) {
	        // Then add goals from the others.
	        others.sort(GOAL_AND_MILESTONE_COMPARATOR);
	        ret.addAll(others);
        }

        return ret;
    }

    /**
     * Changes the caller's request in place: it narrows the request to the context's author
     * projects, adds the incomplete-status filter and turns search on. A goal goes into cur only
     * when its space equals currentProject, and into others in every other case.
     */
    public static void addAllGoals(
        final JournalRequest jreq, final Project currentProject,
        ArrayList<Goal>cur, ArrayList<Goal> others,
        final Function<Entry, Goal> converter)
    {
        Context context = jreq.getContext();
        jreq.setProjects(context.getProjects().getAuthor());
        jreq.setMaxResults(-1);
        // Combines the status filter with any search already on the request, or sets it as the
        // only search.
        jreq.addConjunctionOrSetSearch(SdkServiceUtil.createSearchExpressionFromInfix(
            jreq, getIncompleteStatusFilterSearchExpressionInfixFormat()));
        jreq.setSearchActive(true);

        EntryIterator iter = context.getJournal().getGoals(jreq);

        while (iter.hasNext()) {
            Entry entry = iter.nextEntry();
            Project p = entry.getTractionId().getProject();
            Goal goal = converter.apply(entry);
            if (p.equals(currentProject)) {
            	cur.add(goal);
            }
            else {
                others.add(goal);
            }
        }
    }


    /**
     * Get Milestones for access in guifu.
     * 
     * @param jreq
     *            query parameters
     * @param project
     *            current Traction space
     * @param id
     *            id of the goal in question
     * @param converter
     *            function to convert from Entry to Milestone gwt object
     * @param includeAllMilestones
     *            true if milestones from all goals and milestones should be
     *            included
     * 
     * @return ArrayList<Milestone>
     */
    public final static ArrayList<Milestone>
    getMilestones(final JournalRequest jreq, final Project project,
        final com.bralatix.sdk.TractionId id, final Function<Entry, Milestone> converter,
        final boolean includeAllMilestones)
    {
        // Changes the caller's request the same way addAllGoals does, then splits the milestones
        // into same-space and other-space groups. Each group is sorted, and the other-space group
        // is appended last.
        Context context = jreq.getContext();
        ArrayList<Milestone> ret = new ArrayList<Milestone>();
        ArrayList<Milestone> others = new ArrayList<Milestone>();

        jreq.setProjects(context.getProjects().getAuthor());
        jreq.setMaxResults(-1);

        StringBuilder searchSpec = new StringBuilder();
        searchSpec.append(getIncompleteStatusFilterSearchExpressionInfixFormat());

        // If no goal is specified, and the users as asked only to see
        // milestones that are not part of goals, return only the milestones
        // without goals.
        if (id == null && includeAllMilestones == false) {
            // For example, with no goal and includeAllMilestones false, the search becomes the
            // to-do status filter followed by " AND f(goal:)".
            searchSpec.append(" AND f(goal:)");
        }

        jreq.addConjunctionOrSetSearch(SdkServiceUtil
            .createSearchExpressionFromInfix(jreq, searchSpec.toString()));
        jreq.setSearchActive(true);
        EntryIterator iter = context.getJournal().getGoalMilestones(id, jreq);

        while (iter.hasNext()) {
            Entry entry = iter.nextEntry();
            Milestone milestone = converter.apply(entry);
            // isDifferentProject decides which group a milestone joins. The grouping depends on
            // whether a goal id was given.
            if (isDifferentProject(project, id, entry)) {
                others.add(milestone);
            }
            else {
            	ret.add(milestone);
            }
        }
        
        // Sort the milestones from the current project, then append the sorted others.
        ret.sort(GOAL_AND_MILESTONE_COMPARATOR);
        
        if (!others.isEmpty()) {
        	others.sort(GOAL_AND_MILESTONE_COMPARATOR);
        	ret.addAll(others);
        }
        
        return ret;
    }


    /**
     * With a goal id, a milestone counts as different when it lives outside the goal's space.
     * Without one, it counts as different when it lives outside the given space.
     */
    private final static boolean
    isDifferentProject(final Project project, final com.bralatix.sdk.TractionId goal, final Entry entry)
    {
        final Project entryProject = entry.getTractionId().getProject();
        if (goal != null) {
            return !entryProject.equals(goal.getProject());
        }
        else {
            return !entryProject.equals(project);
        }
    }

    /**
     * Get the infix format of the filter expression to capture any entries till
     * they are completed.
     * 
     * @return infix search expression for unresolved goals and milestones.
     */
    public final static String
    getIncompleteStatusFilterSearchExpressionInfixFormat()
    {
        // The filter value is the localized label of the to-do completion option, so the search
        // text follows the active i18n resources.
        return "f(tododone:" +
               i18n.core("taskform_completion_status_label_option_text_todo") +
               ")";
    }

    /**
     * Each of the three failure cases becomes a GwtTractionException: a null space, an invalid
     * space, and a failed admin check, whose AuthenticationException is wrapped.
     */
    public static final Project getValidAdminProject(final Context context,
                                                     final com.bralatix.gwt.traction.client.Project project)
                                                                 throws GwtTractionException
    {
       if (project == null) {
           throw new GwtTractionException("No space specified.");
       }

       final Project sdkProject = context.getSdkFactory().createProject(context, project.getId());
       
       if (!sdkProject.isValid()) {
           throw new GwtTractionException("Invalid space " + project + ".");
       }

       // Make sure we have SPACE_ADMIN permissions
       try {
           context.getSecurityManager().checkAdminX(sdkProject);
       }
       catch (final AuthenticationException ex) {
           throw new GwtTractionException(ex);
       }
       
       return sdkProject;
    }


    /**
     * The entry is loaded and checked against the required type before the role is asked for its
     * users. activeOnly chooses between active users only and users of either status.
     */
    public static final Iterator<com.bralatix.sdk.User>
    getRoleUsers(final Context context,
                 final String entryFqidSpec,
                 final String requiredCustomEntryType,
                 final Entry.UserRole userRole,
                 final boolean activeOnly)
    throws AuthenticationException,
           JournalException,
           GwtTractionException
    {
        final Entry entry = getValidEntryFromFqidSpec(context, entryFqidSpec, requiredCustomEntryType);
        return userRole
            .getUsersForEntry(entry).get(
                activeOnly ? ActiveStatusFilter.ACTIVE : ActiveStatusFilter.EITHER);
    }

    /**
     * @param entry the current context for the entry
     * @param propertyName the custom prop id to use to dig out the user properties embedded in the custom
     * properties of the entry
     * @return a list of users
     */
    public final static ArrayList<com.bralatix.sdk.User>
    getUsersFromEntryProperty(final Entry entry, final String propertyName)
    throws GwtTractionException
    {
        // Copies the users into a new list, so the caller can change the result.
        return new ArrayList<>(EntryPropertyUsers.getUsersFromEntryProperty(entry, propertyName));
    }

    
    /**
     * Parses the spec, loads the entry and checks its class. Authentication and journal errors are
     * wrapped, so callers handle only GwtTractionException.
     */
    public static final Entry
    getValidEntryFromFqidSpec(final Context context,
                              final String fqidSpec,
                              final String requiredEntryClassName)
    throws GwtTractionException
    {
        try {
            final Entry entry =
                    getEntry(context, getValidIdFromFqidSpec(context, fqidSpec));
            requireEntryClass(context, requiredEntryClassName, entry.getEntryClass());
            return entry;
        }
        catch (AuthenticationException | JournalException ex) {
            throw new GwtTractionException(ex);
        }
    }

    /**
     * A null class name means there is no requirement. Otherwise the names must be equal. The
     * error message uses the class's display name when the configuration knows the class, and the
     * raw name when it doesn't.
     */
    private static final void
    requireEntryClass(final Context context,
                      final String requiredEntryClassName,
                      final EntryClass actualEntryClass)
    throws GwtTractionException
    {
        if (requiredEntryClassName == null) {
            return;
        }

        if (actualEntryClass.getName().equals(requiredEntryClassName)) {
            return;
        }


        final EntryClass entryClass =
                                    ServerConfiguration.getInstance().getEntryClassFactory().getEntryClass(requiredEntryClassName);
        
        if (entryClass != null) {
            throw new GwtTractionException("This entry is not an instance of the " +
                                           entryClass.getDisplayName() + " entry " +
                                           "class.");
        } else {
            throw new GwtTractionException("This entry is not an instance of the " +
                                           requiredEntryClassName + " entry " +
                                           "class.");
        }
    }

    private static final Entry
    getEntry(final Context context, final com.bralatix.sdk.TractionId entryId)
    throws AuthenticationException,
           JournalException
    {
        // Loads the entry with the context's default journal request.
        return context.getJournal().getEntry(entryId, context.getDefaultJournalRequest());
    }

    /**
     * A null spec throws at once. Text that doesn't parse becomes Long.MIN_VALUE, and the id is
     * rejected only if isValid reports it as invalid.
     */
    private static final com.bralatix.sdk.TractionId
    getValidIdFromFqidSpec(final Context context,
                           final String fqidSpec)
    throws GwtTractionException
    {
        if (fqidSpec == null) {
            throw new GwtTractionException("No ID for the target entry.");
        }

        final com.bralatix.sdk.TractionId ret =
                            context.getSdkFactory().createTractionId(context, NativeTypeConversion.stringToLong(fqidSpec, Long.MIN_VALUE));
        
        if (!ret.isValid()) {
            throw new GwtTractionException("Invalid ID " + fqidSpec + "?");
        }
        
        return ret;
    }


    /**
     * Replaces a user-list property on an entry and returns the users as stored. Input users are
     * deduplicated in first-seen order, users that aren't valid are dropped without notice, and
     * the ids are joined with commas, such as "12,40". An empty collection writes an empty string.
     */
    public static final ArrayList<User>
    updateEntryFromValidIdSpecWithNewUsersEntryProperty(final Context context,
                                                        final String fqidSpec,
                                                        final String requiredEntryClassName,
                                                        final String propertyName,
                                                        final Collection<User> newUsers)
    throws GwtTractionException
    {
        final com.bralatix.sdk.TractionId targetId = getValidIdFromFqidSpec(context, fqidSpec);
       
        try {
            final NewEdit edit =
                               context.getSdkFactory().createNewEntryEdit(targetId, context);
            // The class check runs before any property is changed, so an entry of the wrong type
            // throws before anything is submitted.
            requireEntryClass(context, requiredEntryClassName, edit.getEntryClass());
          
            final Set<com.bralatix.sdk.User> sdkUsers =
                                                      new LinkedHashSet<com.bralatix.sdk.User>();
            for (final User user : newUsers) {
                final com.bralatix.sdk.User sdkUser =
                                                    context.getSdkFactory().createUser(user.getId());
                if (sdkUser.isValid()) {
                    sdkUsers.add(sdkUser);
                }
            }

            final StringBuilder newValue = new StringBuilder();
            for (final com.bralatix.sdk.User sdkUser : sdkUsers) {
                if (newValue.length() > 0) {
                    newValue.append(",");
                }
                
                newValue.append(sdkUser.getId());
            }

            edit.getProperties().putProperty(propertyName,
                                             newValue.toString());
            
            edit.submit();
            
            // Reloads the entry after submit and reads the property back. The returned list
            // therefore reflects what was saved, not the caller's input.
            return RpcFactory.createUsers(context,
                                          getUsersFromEntryProperty(getEntry(context, targetId), propertyName));
        }
        catch (final AuthenticationException e) {
            throw new GwtTractionException(e);
        }
        catch (final JournalException e) {
            throw new GwtTractionException(e);
        }
        catch (final SubmitException e) {
            throw new GwtTractionException(e);
        }
    }


    /**
     * Each call starts with an empty set of seen ids. The template calls "*entry" for each
     * candidate, and the results are ranked by the collector against params.text and capped at
     * params.maxResults.
     */
    public static final EntryDetails[]
    findEntryByTemplateEvaluation(final Context context,
                                  final EntryQueryParameters params)
    throws GwtTractionException
    {
        final SortedEntryDetails sorted =
                                             new SortedEntryDetails(params.text, new HashSet<com.bralatix.sdk.TractionId>());
        
        findByTemplateEvaluation(context, params, sorted.getCallbackTemplate(), "*entry");

        final ArrayList<EntryDetails> ret =
                                              new ArrayList<EntryDetails>();
        
        sorted.getResults(params.maxResults, ret);
        return ret.toArray(new EntryDetails[ret.size()]);
    }


    /**
     * Same flow as findEntryByTemplateEvaluation, but the callback is bound to "*item" and it
     * collects items by their content text.
     */
    public static final ItemDetails[]
    findEntryOrItemByTemplateEvaluation(final Context context,
                                        final EntryQueryParameters params)
    throws GwtTractionException
    {
        final SortedItemDetails sorted =
                                             new SortedItemDetails(params.text, new HashSet<com.bralatix.sdk.TractionId>());
        
        findByTemplateEvaluation(context, params, sorted.getCallbackTemplate(), "*item");

        final ArrayList<ItemDetails> ret =
                                             new ArrayList<ItemDetails>();
        
        sorted.getResults(params.maxResults, ret);
        return ret.toArray(new ItemDetails[ret.size()]);
    }


    /**
     * Runs the template only for its side effects: the output goes to a null writer, so results
     * arrive only through the callback. An IOException is logged rather than thrown, so the caller
     * keeps whatever the callback had collected before the error.
     */
    public static final void
    findByTemplateEvaluation(final Context context,
                             final QueryParameters queryParams,
                             final Template callback,
                             final String callbackFunctionName)
    throws GwtTractionException
    {
        Objects.requireNonNull(context, "Context");
        Objects.requireNonNull(queryParams, "query parameters");

        final TemplateEvaluationParameters templateParams =
                                                          queryParams.templateParams;
        Objects.requireNonNull(templateParams, "template evaluation paramters");
        
        try {
            final SdlEvaluator eval =
                                    context.getSdlFactory().createSdlEvaluator(context, templateParams.template);
            
            // A template that can't be found or isn't valid is reported as a GwtTractionException
            // that wraps a ConfigurationException.
            if (!eval.isValid()) {
                throw new GwtTractionException(new ConfigurationException("Invalid SDL template '" +
                                                                          templateParams.template + "'."));
            }

            final Scope scope = eval.getScope();

            // The callback has to be bound before eval, because the template invokes it by this
            // variable name.
            scope.setVariable(callbackFunctionName, callback);


                // The template attributes serve both as the scope's current property source and as
                // the variable "attributes". "project" comes from the general property "proj".
                PropertyProvider.setCurrentGetProperty(scope, SimpleProperties.asGetPutProperty(templateParams.attributes));
                scope.setVariable("attributes", templateParams.attributes);
                scope.setVariable("values", templateParams.values);
                scope.setVariable("query", queryParams.text);
                scope.setVariable("project", queryParams.otherProperties.general.get("proj"));

                eval.eval(context.getSdkFactory().createNullPrintWriter());
        }
        catch (final IOException e) {
            Debug.logError(e, "There was an unexpected error evaluating the SDL " +
                           "template for " + templateParams.template +
                           " to find entries/items");
        }
    }


    /**
     * Joins the character of each permission the current security manager grants on the space, in
     * the set's iteration order. No permissions gives an empty string.
     */
    public static final String
    getProjectPermissions(final Context context,
                          final Project project)
    {
        final Permissions permissions =
                                      context.getSecurityManager().getPermissions();
        
        final Set<Permission> perms =
                                    permissions.getPermissions(project);
        
        final StringBuilder ret =
                                new StringBuilder();
        
        for (final Permission p : perms) {
            ret.append(p.getChar());
        }
        
        return ret.toString();
    }
    
	public final static ArrayList<EntryDetailsNode> getChildren(final Context context,
			                                                    final String fqidStr,
			                                                    final boolean isDraftPreviewMode,
			                                                    final int depth)
    throws GwtTractionException
    {
    	// Text that doesn't parse falls back to -1. That case, and text that really is -1, both
    	// return null rather than an empty list.
    	long fqid = NativeTypeConversion.string2long(fqidStr, -1);
    	if (fqid == -1) {
    		return null;
    	}

        CJournalRequest jreq = context.getDefaultJournalRequest();
        jreq = RpcFactory.applyDraftPreviewMode(jreq, isDraftPreviewMode);

    	com.bralatix.sdk.TractionId id = context.getSdkFactory().createTractionId(context, fqid);

		ArrayList<EntryDetailsNode> ret = new ArrayList<EntryDetailsNode>();

		// depth is passed unchanged here, while getProjectRoots passes depth minus one. At depth 0
		// this call still returns the direct children, just without grandchildren.
		getChildren(jreq, id, null, ret, depth);

    	return ret;
    }

    // Collects the chain of first parents, root first, ending with the entry itself.
	public final static void getParents(final CJournalRequest jreq,
			final com.bralatix.sdk.TractionId id, final ArrayList<Entry> parents) {
		// Starts each lookup with a fresh set of visited ids.
		getParents(jreq, id, parents, new HashSet<com.bralatix.sdk.TractionId>());
	}

	/**
	 * Follows only the first parent reference at each level. The visited set ends the walk when an
	 * id repeats, so a cycle can't recurse forever. If loading fails, the error is logged and that
	 * entry is not added, so the chain just starts lower down.
	 */
	public final static void getParents(final CJournalRequest jreq,
			final com.bralatix.sdk.TractionId id, final ArrayList<Entry> parents, final Set<com.bralatix.sdk.TractionId> alreadyProcessed) {

		// can happen when the front end wants the parents for a canonical
		// entry but we linked that to a repeat occurrence lower in the stack.
		if (alreadyProcessed.contains(id)) {
			return;
		}

		// The id is marked before recursing, so a parent chain that leads back to this entry stops
		// instead of looping.
		alreadyProcessed.add(id);

		try {
			Entry entry = jreq.getContext().getJournal().getEntry(id, jreq);
			ReferenceSet refs = entry.getReferences();
			ReferenceIterator iter = refs.getParents();

			if (iter.hasNext()) {
				Reference ref = iter.nextReference();
				com.bralatix.sdk.TractionId parent = ref.getTractionId();
				getParents(jreq, parent, parents, alreadyProcessed);
			}

			// Added after the recursive call, so the root comes first. For a chain where A is the
			// parent of B and B is the parent of C, asking for C yields [A, B, C].
			parents.add(entry);
		} catch (AuthenticationException e) {
			Debug.logWarning(Debug.gwt, e, "Unexpected error in getParents");
		} catch (JournalException e) {
			Debug.logWarning(Debug.gwt, e, "Unexpected error in getParents");
		}
	}
    
    /**
     * Records exactly one outcome per call and never throws. A target the change won't accept is
     * marked skipped without submitting. Any exception, including one from creating or submitting
     * the change, is logged and stored as a failure with a localized message naming the target and
     * the exception message.
     */
    public static final void
    tryToPerformRequestedAction(final Context context,
                                final NewStatusChange.StatusChangeAction action,
                                final com.bralatix.sdk.TractionId sdkTarget,
                                final TractionId target,
                                final StatusChangeResult result)
    {
    	try {
    		// The change is created for the target's own space.
    		final NewStatusChange change =
                    context.getSdkFactory().createNewStatusChange(action, sdkTarget.getProject(), context);
		
    		if (change.addTarget(sdkTarget)) {
    			change.submit();
    			result.addSuccess(target);
    		}
    		else {
                result.addSkipped(target);
    		}
    	}
    	catch (final Exception e) {
    		Debug.logWarning(Debug.gwt, e,
    		                 "Failed to perform status change operation " + action +
    		                 " on " + sdkTarget);
    		// There's no telling why the change failed. Just describe the phenomenon whose reality
    		// is verified quite unambiguously by the actual flow of control to here.
    		result.addFailure(target,
    		        i18n.core("gwtsdksvc_status_change_error_message_unexpected",
    		                  new String[] { target.toString(), e.getMessage() }));
    	}
    }


    /**
     * Get the resolved content of a batch of entries.
     * 
     * @param entries iterator for the entries in question
     * @param evaluator the SDL evaluator for the template you want to render
     * with the entry
     */
    public static final ArrayList<EntryContent>
    getEntryContent(final EntryIterator entries,
                    final SdlEvaluator evaluator)
    {
        // One evaluator is reused for every entry. Its scope is reset for each entry before eval,
        // so each rendered string belongs to the entry paired with it.
        final ArrayList<EntryContent> ret = new ArrayList<EntryContent>();

        while (entries.hasNext()) {
            final Entry entry = entries.next();

            Entries.modifyScopeForDocument(evaluator.getScope(), entry, null, true);

            final String displayContent = evaluator.eval();

            ret.add(new EntryContent(RpcFactory.createEntryDetails(entry), displayContent));
        }

        return ret;
    }

    public final static CJournalRequest getJournalRequestForSpecificEntries(final Context context)
    {
        // Works on a copy, so setting the volume and the stacked entry format doesn't change the
        // context's default request.
        final JournalRequest jreq = context.getDefaultJournalRequest().copy();

        jreq.setVolume('f');
        jreq.setEntryFormat(new StackedEntryFormat());

        return jreq;
    }


    public static final ArrayList<Principal> getMemberPrincipals(
            final Context context,
            final com.bralatix.gwt.traction.client.Project project)
                                                        throws GwtTractionException
    {
       // The admin check runs first, so a caller without space admin rights gets an exception
       // before any membership data is read.
       return RpcFactory.createPrincipals(
               getSdkMemberPrincipals(getValidAdminProject(context, project)));
    }
    
    /**
     * Returns an empty immutable set for a null or invalid space, for a space with no members
     * encoding, for no matching group, and for a group whose live definition can't be loaded. The
     * cast needs the space to be a Project_. The first group whose principal encoding equals the
     * members encoding decides the result.
     */
    private final static Set<com.bralatix.sdk.admin.Principal>
    getSdkMemberPrincipals(final Project sdkProject)
    {
        if (sdkProject == null || !sdkProject.isValid()) {
            return ImmutableSet.of();
        }

        final ProjectDataInterpreter projData =
                                              ((Project_)sdkProject).getProjectDataInterpreter();
        
        final String membersGroupPrincipalEncoding =
                                                   projData.getMembersPrincipalGroupEncoding();
        
        if (membersGroupPrincipalEncoding == null) {
            return ImmutableSet.of();
        }

        for (final GroupProperty group : projData.getGroupsProperty().getGroups()) {
            final com.bralatix.sdk.admin.Principal groupPrincipal = group.getPrincipal();
            
            if (groupPrincipal.getEncoding().equals(membersGroupPrincipalEncoding)) {
                final LiveGroupDefinition groupDef = group.toLiveGroup();

                if (groupDef == null) {
                    Debug.logWarning(Debug.gwt,
                                     new NullPointerException("group definition"),
                                     "Failed to load live group definition for members group " +
                                     groupPrincipal);
                    return ImmutableSet.of();
                }
                
                return groupDef.getMembers();
            }
        }
        
        return ImmutableSet.of();
    }
}
