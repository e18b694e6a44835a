/*
 * Turns a query request into the result set that a renderer walks. After construction, a caller
 * either passes an already loaded result object to buildForExistingResults or calls
 * buildForRequestedType with query parameters. The chosen build method fills the public fields
 * entries, attachments or document, plus entriesUrl, which links to a page listing the same
 * results. Loads go to the journal of scope's context using localJreq, which callers may preset
 * and which several paths change (draft preview, authors, inactive thread roots). URLs come from
 * urlgen, which starts as the local scope's generator and is replaced by generators built from
 * modified URL copies before the result URL is computed, so the order of URL edits and fetches
 * matters. Most load failures are added to the view's error list and logged rather than thrown,
 * leaving earlier field values in place.
 */
package com.bralatix.sdk.query;

import com.google.common.annotations.Beta;
import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.Attachment;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CIdCollection;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntrySet;
import com.bralatix.sdk.FileRequest;
import com.bralatix.sdk.Journal;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.Label;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.LabelsQuery;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.PageName;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.SimpleFileRequest;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.User;
import com.bralatix.sdk.iter.AttachmentIterator;
import com.bralatix.sdk.iter.CollectionEntryIterator;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.iter.SearchResultIterator;
import com.bralatix.sdk.iter.TractionIterator;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.search.Document;
import com.bralatix.sdk.search.QueryResult;
import com.bralatix.sdk.search.SearchFailedException;
import com.bralatix.sdk.skin.Skin;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.ChunkNavigation;
import com.bralatix.sdk.view.TractionView;
import com.bralatix.sdk.view.ViewType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;

@Beta
public class ResultsBuilder
{
    /**
     * Outer scope. Its context supplies the journal, view and skin for every load, and its URL
     * generator is used for entry-set URLs built through the one-argument buildForEntrySet.
     */
    public final Scope          scope;
    /**
     * Scope whose URL generator seeds urlgen and which receives the "entries.type" variable for
     * external search results.
     */
    public final Scope          localScope;
    /**
     * Set handed in by the caller and stored as given, so the caller and this builder hold the
     * same object.
     */
    public final Set<TractionId> duplicates;
    /**
     * createInstance gives each builder its own empty ArrayList here.
     */
    public final Collection<TractionId> entriesDisplayed;

    /**
     * Starts at zero in the constructor, and nothing in this class changes it afterwards.
     */
    public          int         loopCounter;
    /**
     * Set to true by the single-entry, single-message and single-document paths even when they
     * return early for lack of an ID. It therefore marks the kind of request, not that a result
     * was found.
     */
    public          boolean     single;
    /**
     * Decides whether a failure while reading external search results is also shown as a view
     * error message instead of only being logged.
     */
    public          boolean     supportsChunking;
    public          int         max;
    /**
     * Entry results. Each build path replaces this, and a path that fails or returns early leaves
     * the previous value, possibly null.
     */
    public          EntryIterator entries;
    public          AttachmentIterator attachments;
    public          Document    document;
    /**
     * Journal request used for every load. buildForRequestedType dereferences it, so it must be
     * set before that call, while buildForEntrySet fills it from the entry set only when it is
     * still null.
     */
    public          JournalRequest localJreq;
    /**
     * Created with defaults from localJreq on the first plain "attach" request and kept for later
     * ones. A preset value is also passed to params.getAttachments.
     */
    public          FileRequest<Attachment> attachmentsRequest;
    /**
     * Generator for result URLs. Several paths swap it for one built from a modified copy of its
     * current URL, and later URL building in the same call uses the swapped generator.
     */
    public          TractionUrlGenerator urlgen;
    public          String      entriesUrl;
    /**
     * Overwritten only when an entry set reports a non-null type, so a value set by the caller
     * otherwise survives.
     */
    public          String      entriesType;
    public          ChunkNavigation chunkNav;

    /**
     * Gives the new builder a fresh empty list of displayed entries while sharing the caller's
     * duplicates set.
     */
    public static final ResultsBuilder createInstance(Scope scope, Scope localScope, Set<TractionId> duplicates) {
        return new ResultsBuilder(scope, localScope, new ArrayList<>(), duplicates);
    }

    /**
     * Two journal requests count as compatible when volume and comment volume compare equal with
     * == and the renderers are equal or both null (Objects.equals). The single-entry and message
     * paths use this to decide whether the page's main entry was loaded under settings close
     * enough to reuse.
     */
    protected static final boolean areCompatible(CJournalRequest entryJreq, CJournalRequest localJreq) {
        if(entryJreq.getVolume() == localJreq.getVolume() &&
           entryJreq.getCommentVolume() == localJreq.getCommentVolume() &&
           Objects.equals(entryJreq.getRenderer(), localJreq.getRenderer())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * A non-null entry becomes a one-element iterator with sort order 0, and null gives the shared
     * EMPTY_ENTRY_ITERATOR, so callers never store null from this helper.
     */
    public static final EntryIterator getSingletonOrEmptyIterator(Entry singleEntry) {
        if(singleEntry != null) {
            return new CollectionEntryIterator(Collections.singletonList(singleEntry), 0);
        } else {
            return EntryIterator.EMPTY_ENTRY_ITERATOR;
        }
    }

    /**
     * urlgen starts from the local scope, not the outer scope, and buildForRequestedType resets it
     * the same way at its start.
     */
    public ResultsBuilder(Scope scope, Scope localScope, ArrayList<TractionId> entriesDisplayed, Set<TractionId> duplicates) {
        this.scope = scope;
        this.localScope = localScope;
        this.entriesDisplayed = entriesDisplayed;
        this.duplicates = duplicates;

        this.loopCounter = 0;

        this.urlgen = localScope.getCurrentUrlGenerator();
    }

    /**
     * Dispatches on runtime type, testing Entry, EntrySet, EntryIterator, AttachmentIterator and
     * QueryResult in that order, so an object implementing several of these takes the first
     * matching branch. A null argument matches no instanceof test and reaches the else branch,
     * where getClass throws NullPointerException instead of ConfigurationException.
     */
    public final void buildForExistingResults(Object results) {
        if(results instanceof Entry) {
            // Null parameters make the entry overload skip its skip-comments check, so a comment
            // entry passed in here is kept.
            buildForSingleEntry(null, (Entry)results);
        } else if(results instanceof EntrySet) {
            buildForEntrySet(((EntrySet)results));
        } else if(results instanceof EntryIterator) {
            buildForEntryIterator(((EntryIterator)results));
        } else if(results instanceof AttachmentIterator) {
            buildForAttachmentIterator(((AttachmentIterator)results));
        } else if(results instanceof QueryResult) {
            buildForExtSearchEntries((QueryResult<?, ?>)results);
        } else {
            throw new ConfigurationException("Cannot determine a result set from an object of type " +
                                             results.getClass().getSimpleName() + ".");
        }
    }

    public final void buildForEntrySet(EntrySet entrySet) {
        // Uses the outer scope's generator, not this.urlgen, so title or find edits made by
        // buildForRequestedType do not reach entry-set URLs built this way.
        buildForEntrySet(entrySet, this.scope.getCurrentUrlGenerator());
    }

    public final void buildForEntrySet(EntrySet entrySet, TractionUrlGenerator urlgen) {
        this.entries = entrySet.getAllEntries();
        if(this.localJreq == null) {
            // Takes copy() of the entry set's request only when the caller has not preset one.
            // Later changes to localJreq, such as draft preview or requested authors, are made on
            // that copy.
            this.localJreq = entrySet.getJournalRequest().copy();
        }
        this.entriesUrl = entrySet.getUrl(urlgen);
        String customEntriesType = entrySet.getEntriesType();
        if(customEntriesType != null) {
            this.entriesType = customEntriesType;
        }
    }

    public final void buildForEntryIterator(EntryIterator entries) {
        this.entries = entries;
        // The stored reference and the caller's iterator are the same object, and it is passed to
        // TractionIterator.reset after being stored.
        TractionIterator.reset(entries);
    }

    public final void buildForAttachmentIterator(AttachmentIterator attachments) {
        this.attachments = attachments;
        TractionIterator.reset(attachments);
    }

    public final void buildForExtSearchEntries(QueryResult<?, ?> queryResult) {
        // Converts the search hits to entries under localJreq, and builds the results URL from a
        // copy of the current URL, with false passed through unchanged.
        this.entries = queryResult.getSearchResultIterator().toEntryIterator(this.localJreq);
        this.entriesUrl = queryResult.getQuery().getResultsURL(urlCopy(), false);
    }

    /**
     * Tries sources in a fixed order: an explicit entry set, attachments, a search query result, a
     * single-entry type, then the named type in the switch, with unknown types falling to the
     * default listing. The first source that yields a non-null value wins and returns. For
     * example, parameters that produce an entry set never reach the switch even if the type is
     * "history".
     */
    public final void buildForRequestedType(QueryBuilder queryBuilder,
                                            StandardQueryParameters params) {

        // Reset so that URL edits from an earlier call on this builder do not accumulate.
        this.urlgen = this.localScope.getCurrentUrlGenerator();
        {
            String title = params.getTitle();
            if(title != null) {
                // Example: title "Weekly notes" is set as parameter title on a copy of the current
                // URL, and every URL built later in this call carries it.
                TractionUrl url = urlCopy();
                url.setParameter("title", title);
                this.urlgen = url.getUrlGenerator();
            }
        }

        if(this.localJreq.getSearchActive()) {
            // drop any find query from the URL the results are linked to
            CTractionUrl currentUrl = this.urlgen.getUrl(this.scope.getContext());
            if(currentUrl.getFind() != null) {
                TractionUrl url = currentUrl.copy();
                url.removeFind();
                this.urlgen = url.getUrlGenerator();
            }
        }

        // A failed entry-set load is reported and logged but does not end the method. It falls
        // through to the attachment, search and type checks.
        try {
            EntrySet entrySet = params.getEntrySet(queryBuilder.stickyJreq, this.localJreq);
            if(entrySet != null) {
                buildForEntrySet(entrySet);
                return;
            }
        } catch (AuthenticationException | JournalException e) {
            this.view().addErrorMessage(e.getMessage());
            params.logInfo(e, "Failed to load the required EntrySet for this ");
        }

        AttachmentIterator attachments = params.getAttachments(queryBuilder.stickyJreq, this.localJreq, this.attachmentsRequest);
        if(attachments != null) {
            buildForAttachments(attachments);
            return;
        }

        QueryResult<?, ?> queryResult = params.getSearchQueryResult(queryBuilder.stickyJreq, this.localJreq);
        if(queryResult != null) {
            buildForExtSearchEntries(queryResult);
            return;
        }

        final String type = params.getType();
        final QueryBuilder.SingleEntryType singleType =
            QueryBuilder.SingleEntryType.get(type);
        if(singleType != null) {
            buildForSingleEntry(params, type, singleType);
            return;
        }

        // Each case fills entries, attachments or document. The generic cases name their view
        // after the type string itself, except "recent", which links to the "rchron" view.
        switch (type) {
            case "message" -> buildForSingleMessage(params);
            case "attach" -> buildForAttachments();
            case "document" -> buildForSingleDocument(params);
            case "flatthread" -> buildForFlatThread(params);
            case "flatsubthread" -> buildForFlatSubThread(params);
            // All five label types go to buildForLabels and differ only in the Label.Status that
            // ViewType.getLabelStatus maps the type string to.
            case "cat",
                 "addcat", "addcatpresent",
                 "remcat", "remcatgone" -> {
                buildForLabels(params, ViewType.getLabelStatus(type));
            }
            case "correct", "history" -> buildForHistory(params);
            case "authoredby" -> buildForAuthoredBy(params);
            case "multi" -> buildForMulti(params);
            case "recent" -> buildForRecent();
            case "collection" -> buildForCollection(params);
            case "updated" -> buildForUpdated();
            case "activethreads", "discussions" -> buildForActiveThreads(params, type);
            case "addedpages" -> buildForGenericEntries(Journal::getAddedPages, genericViewUrl("addedpages"));
            case "renamedpages" -> buildForGenericEntries(Journal::getRenamedPages, genericViewUrl("renamedpages"));
            case "orphanedpages" -> buildForGenericEntries(Journal::getOrphanedPages, genericViewUrl("orphanedpages"));
            case "published" -> buildForGenericEntries(Journal::getPublished, genericViewUrl("published"));
            case "unpublished" -> buildForGenericEntries(Journal::getUnpublished, genericViewUrl("unpublished"));
            case "rejected" -> buildForGenericEntries(Journal::getRejected, genericViewUrl("rejected"));
            case "unrejected" -> buildForGenericEntries(Journal::getUnrejected, genericViewUrl("unrejected"));
            case "locked" -> buildForGenericEntries(Journal::getLocked, genericViewUrl("locked"));
            case "unlocked" -> buildForGenericEntries(Journal::getUnlocked, genericViewUrl("unlocked"));
            case "namerefs" -> buildForNameReferences(params);

            // PMI functions
            case "goals" -> buildForGoals(params);
            case "milestones" -> buildForMilestones(params);
            case "tasks" -> buildForTasks(params);
            case "events" -> buildForEvents(params);

            case "goal" -> buildForOwningGoal(params);
            case "milestone" -> buildForOwningMilestone(params);

            case "relatedgoals" -> buildForRelatedGoals(params);
            case "relatedmilestones" -> buildForRelatedMilestones(params);
            case "related" -> buildForRelated(params);

            case "withsections" -> buildForEntriesWithSections(params);
            case "extsearchentries" -> buildForExtSearchEntries(params);
            // Any other type string, including unknown ones, loads the default entry listing, with
            // the sticky request used only for the URL.
            default -> buildForDefault(params, queryBuilder.stickyJreq);
        }
    }

    /**
     * SIDEBAR ignores the parameters and asks the context's view-generation utility for the
     * sidebar entry under localJreq. NORMAL and EXACT take the first or only ID from the request.
     */
    private final TractionId getSingleEntryId(StandardQueryParameters params,
                                              QueryBuilder.SingleEntryType singleType) {
        return switch(singleType) {
            case NORMAL, EXACT -> params.getFirstOrOnlyTractionId();
            case SIDEBAR -> this.scope.getContext().getViewGenUtil().getSidebarEntryId(this.scope.getContext(), this.localJreq);
        };
    }

    /**
     * Resolves an ID, reuses the page's already loaded main entry when allowed, and otherwise
     * loads the entry, with EXACT going through getExactEntry. A missing ID returns with entries
     * untouched but single already true.
     */
    private final void buildForSingleEntry(StandardQueryParameters params,
                                           String requestedType,
                                           QueryBuilder.SingleEntryType singleType) {
        this.single = true;

        TractionId id = getSingleEntryId(params, singleType);
        if(id == null) {
            return;
        }

        Entry main = this.view().getMainEntry();
        // Reuse avoids a second journal load for the entry the page already holds.
        if(canBeReusedForSingle(params, id, main)) {
            this.entries = CollectionEntryIterator.getSingletonOrEmptyInstance(main);
            return;
        }

        Entry entry;
        try {
            // i.e. fail if an entry does not exist with this ID at this revision.
            entry = switch(singleType) {
                case EXACT -> journal().getExactEntry(id, this.localJreq);
                default    -> journal().getEntry(id, this.localJreq);
            };
        } catch (AuthenticationException | JournalException e) {
            view().addErrorMessage(e.getMessage());
            params.logFailureToLoadSingle(e, id, singleType);
            return;

        }
        // Only freshly loaded entries go through the draft-preview and skip-comments rules of the
        // entry overload. A reused main entry bypasses them.
        buildForSingleEntry(params, entry);
    }

    /**
     * Follows the single-entry pattern but is keyed by a message ID. A null, empty or
     * whitespace-only ID returns with nothing loaded.
     */
    private final void buildForSingleMessage(StandardQueryParameters params) {
        this.single = true;

        String messageId = params.getMessageId();
        if(StringUtils.isBlank(messageId)) {
            return;
        }

        Entry main = this.view().getMainEntry();
        if(canBeUsedForMessage(params, messageId, main)) {
            this.entries = CollectionEntryIterator.getSingletonOrEmptyInstance(main);
            return;
        }

        Entry entry;
        try {
            entry = journal().getEntry(messageId, this.localJreq);
        } catch (AuthenticationException | JournalException e) {
            this.view().addErrorMessage(e.getMessage());
            params.logInfo(e, "Failed to load an entry with Message-Id " + messageId);
            return;
        }

        buildForSingleEntry(params, entry);
    }

    /**
     * Final step for any single entry: it decides the request mode and whether the entry is shown
     * at all.
     */
    private final void buildForSingleEntry(StandardQueryParameters params,
                                           Entry entry) {

        // Changes localJreq itself, so every later load through this builder also runs in draft
        // preview mode. Example: for an unpublished entry with preview off, the condition is true
        // and preview is switched on.
        if(!(entry.isPublished() || this.localJreq.isDraftPreviewMode())) {
            // An unpublished entry should not be rendered in published mode,
            // so put the request in draft preview mode.
            this.localJreq.setDraftPreviewMode(true);
        }
        // params is null when the entry came from buildForExistingResults, so comments are skipped
        // only on requested loads.
        if(params != null &&
           params.skipComments() &&
           entry.isComment()) {
            Debug.sdltag.println("entries tag skipping comment ", entry);
            this.entries = EntryIterator.EMPTY_ENTRY_ITERATOR;
            return;
        }

        this.entries = CollectionEntryIterator.getSingletonOrEmptyInstance(entry);
    }

    /**
     * The default request is built from localJreq once and kept in attachmentsRequest. A second
     * call reuses it even if localJreq has changed meanwhile.
     */
    private final void buildForAttachments() {
        if(this.attachmentsRequest == null) {
            this.attachmentsRequest =
                SimpleFileRequest.createDefaultInstanceForAttachments(this.localJreq);
        }
        buildForAttachments(
            this.scope.getContext().getJournal().getAttachments(this.attachmentsRequest)
        );
    }

    /**
     * GWT and GWT-RPC skins link to the "docs/attachments" view, and all other skins link to
     * "attach".
     */
    private final void buildForAttachments(AttachmentIterator attachments) {
        this.attachments = attachments;
        Skin skin = this.scope.getContext().getViewAssembly().getSkin();
        if(skin.isGwtRpcSkin() || skin.isGwtSkin()) {
            entriesUrl = this.urlgen.view("docs/attachments");
        } else {
            entriesUrl = this.urlgen.view("attach");
        }
    }

    /**
     * Fills only document, never entries. A null ID returns with single already set.
     */
    private final void buildForSingleDocument(StandardQueryParameters params) {
        this.single = true;

        String documentId = params.getDocumentId();
        if(documentId == null) {
            return;
        }
        try {
            this.document = this.scope.getContext().getJournal().getDocument(documentId, this.localJreq);
            if(this.document == null) {
                // A null document is turned into an exception so it takes the same logging path as
                // a failed lookup. Either failure is only logged, with no view error message.
                // document is null after a null lookup and keeps its earlier value if getDocument
                // throws.
                throw new IllegalArgumentException("Unable to retrieve a document for the ID " + documentId + ".");
            }
        } catch(Exception e) {
            params.logInfo(e, "This could indicate that the source of the ID (e.g., an external search engine index) has diverged from this journal(" + documentId + ")");
        }
    }

    /**
     * Loads the entries of the thread containing the given member, with the root included when
     * params asks for it. The URL is rebuilt only after the load succeeds, so a failure leaves
     * urlgen and entriesUrl as they were.
     */
    private final void buildForFlatThread(StandardQueryParameters params) {
        TractionId threadMember = params.getFirstOrOnlyTractionId();
        if(threadMember == null) {
            return;
        }
        try {
            this.entries = journal().getThreadEntries(threadMember, this.localJreq, params.getIncludeThreadRoot());
            TractionUrl url = urlCopy();
            url.setEntry(threadMember); // ensure entry is the one in the main comment stack.
            this.urlgen = url.getUrlGenerator();
            this.entriesUrl = this.urlgen.view("flatthread");
        } catch(AuthenticationException | JournalException e) {
            this.view().addErrorMessage(e.getMessage());
            params.logInfo(e, "Failed to load the flat thread containing an entry with ID " + threadMember);
        }
    }

    /**
     * Follows the flow of buildForFlatThread, using the journal's sub-thread listing and the
     * "flatsubthread" view.
     */
    private final void buildForFlatSubThread(StandardQueryParameters params) {
        TractionId threadMember = params.getFirstOrOnlyTractionId();
        if(threadMember == null) {
            return;
        }
        try {
            this.entries = journal().getSubThreadEntries(threadMember, this.localJreq, params.getIncludeThreadRoot());
            TractionUrl url = this.urlgen.getUrl(context()).copy();
            url.setEntry(threadMember); // ensure entry is the one in the main comment stack.
            this.urlgen = url.getUrlGenerator();
            this.entriesUrl = this.urlgen.view("flatsubthread");
        } catch(AuthenticationException | JournalException e) {
            this.view().addErrorMessage(e.getMessage());
            params.logInfo(e, "Failed to load the flat sub-thread for an entry with ID " + threadMember);
        }
    }

    /**
     * Resolves label names for the request's only project and builds a labeled-entry query for the
     * given status. The result links to a labels-changed URL built from the request text collected
     * alongside the names.
     */
    private final void buildForLabels(StandardQueryParameters params,
                                      Label.Status labelStatus) {
        Project scopeProj = this.localJreq.getOnlyProject();

        StringBuilder catRequestParam = new StringBuilder();
        ArrayList<LabelName>cats = new ArrayList<>();
        boolean hadLabelsAttributes = params.getLabelNames(scopeProj, cats, catRequestParam);

        LabelsQuery.Builder queryBuilder =
            this.context()
                .getSdkFactory()
                .createLabeledEntryQueryBuilder(labelStatus);
        // Separates labels that were named but could not be resolved, which is thrown as a
        // failure, from no labels named at all, which falls back to the defaults.
        if(cats.isEmpty()) {
            if(hadLabelsAttributes) {
                throw new RequestBuilderFailureException("No label names could be " +
                                                         "resolved for this label " +
                                                         "status = " + labelStatus + " " +
                                                         "query.",
                                                         new ConfigurationException(params.getName() +
                                                                                    " failed to resolve any labels."));
            }
            // A fresh buffer drops any text collected during the failed first lookup, so the URL
            // reflects only the default names.
            catRequestParam = new StringBuilder();
            params.getDefaultLabelNames(scopeProj, cats, catRequestParam);
            if(cats.isEmpty()) {
                // Still no names after the defaults means the request cannot be served, so this
                // throws instead of listing everything.
                throw new MessageException("No valid tags were specified on the URL / request.");
            }
        }
        queryBuilder.addAll(cats);
        this.entries = this.scope.getContext().getJournal().getEntries(queryBuilder.build(), this.localJreq);
        this.entriesUrl = this.urlgen.labelsChanged(scopeProj,
                                                    catRequestParam.toString(),
                                                    labelStatus);
    }

    /**
     * The URL is built by history with null as its first argument and the entry ID as its second.
     */
    private final void buildForHistory(StandardQueryParameters params) {
        TractionId id = params.getFirstOrOnlyTractionId();
        if(id == null) {
            return;
        }
        try {
            this.entries = journal().getHistory(id, this.localJreq);
            this.entriesUrl = this.urlgen.history(null, id);
        } catch(AuthenticationException | JournalException e) {
            this.view().addErrorMessage(e.getMessage());
            params.logInfo(e,"Failed to load the history for an entry with ID " + id);
        }
    }

    /**
     * The authors are stored on localJreq before the generic fetch so that Journal::getEntries
     * uses them. The setting stays on localJreq afterwards.
     */
    private final void buildForAuthoredBy(StandardQueryParameters params) {
        Set<User> authors = params.getAuthors();

        this.localJreq.setRequestedAuthors(authors);
        buildForGenericEntries(Journal::getEntries,
                               (urlgen) -> urlgen.authoredBy(authors));
    }

    /**
     * Both lambdas capture the same ids, so the fetch and the URL name the same set.
     */
    private final void buildForMulti(StandardQueryParameters params) {
        Set<? extends TractionId> ids = params.getTractionIdsForMulti();
        buildForGenericEntries(
            (Journal journal, CJournalRequest jrequest) -> journal.getEntries(ids, jrequest),
            (urlgen) -> urlgen.multipleEntries(ids)
        );
    }

    /**
     * Fetch and URL are supplied as functions. The URL function is applied to urlgen as it stands
     * at this moment, so any generator swap must happen before this call, as buildForActiveThreads
     * does.
     */
    private final void buildForGenericEntries(
        BiFunction<Journal,CJournalRequest,EntryIterator> getEntries,
        Function<TractionUrlGenerator,String> getUrl) {
        this.entries = getEntries.apply(this.scope.getContext().getJournal(),
                                        this.localJreq);
        this.entriesUrl = getUrl.apply(this.urlgen);
    }

    /**
     * Defers the view call until a generator is supplied, so the URL reflects urlgen when
     * buildForGenericEntries runs rather than when this function was made.
     */
    private final Function<TractionUrlGenerator,String> genericViewUrl(String forViewType) {
        return (urlgen) -> urlgen.view(forViewType);
    }

    private final void buildForRecent() {
        buildForGenericEntries(Journal::getEntries, genericViewUrl("rchron"));
    }

    /**
     * A null collection returns with nothing loaded. Otherwise the collection supplies both the
     * entries and the URL.
     */
    private final void buildForCollection(StandardQueryParameters params) {
        CIdCollection collection = params.getCollection();
        if(collection == null) {
            return;
        }
        this.entries = collection.getEntries(this.localJreq);
        this.entriesUrl = collection.getEntriesUrl(this.urlgen);
    }

    private final void buildForUpdated() {
        buildForGenericEntries(Journal::getUpdated, genericViewUrl("updated"));
    }

    /**
     * When inactive threads are requested, the request includes inactive roots and the URL gets a
     * sticky emptythreads=true property. Both are set before buildForGenericEntries so that
     * entriesUrl carries it. The type string, "activethreads" or "discussions", names the view.
     */
    private final void buildForActiveThreads(StandardQueryParameters params,
                                             String type) {
        if(params.getIncludeInactiveThreads()) {
            this.localJreq.setIncludeInactiveThreadRoots(true);
            TractionUrl url = urlCopy();
            url.putBooleanProperty("emptythreads", true);
            url.stickParameter("emptythreads");
            this.urlgen = url.getUrlGenerator();
        }
        buildForGenericEntries(Journal::getActiveThreads, genericViewUrl(type));
    }

    /**
     * A missing page name only logs a warning naming PageName and leaves entries as before.
     */
    private final void buildForNameReferences(StandardQueryParameters params) {
        PageName pageName = params.getPageName();
        if(pageName == null) {
            params.logRequiredMissingObjectWarning(PageName.class);
            return;
        }

        EntryIterator iter = this.scope.getContext().getJournal().getReferencesToPageName(pageName, this.localJreq);

        // collect all entries up front, so the references are queried only once
        ImmutableList.Builder<Entry> entries = ImmutableList.builder();
        // Example: references A, B, A give a list of three entries but ids {A, B} in first-seen
        // order, because LinkedHashSet drops the repeat.
        Set<TractionId> ids = new LinkedHashSet<TractionId>();
        while(iter.hasNext()) {
            Entry entry = iter.next();
            entries.add(entry);
            ids.add(entry.getTractionId());
        }
        // Carries over the drained iterator's sort order, so the list keeps the journal's
        // ordering.
        this.entries = new CollectionEntryIterator(entries.build(), iter.getSortOrder());

        // Falls back to "#" when the generator returns null for the ID set.
        this.entriesUrl = Objects.toString(this.urlgen.entries(ids), "#");
    }

    /**
     * Precedence is a loaded current entry, then a valid current entry ID, then all goals. Only
     * the first branch goes through buildForEntrySet and so sets entriesUrl (and localJreq if
     * null); the other two leave the URL unchanged.
     */
    private final void buildForGoals(StandardQueryParameters params) {
        Entry entry = params.getCurrentEntry();
        if(entry != null) {
            buildForEntrySet(entry.getOwningGoals(this.localJreq));

        } else {
            TractionId entryId = params.getCurrentEntryId();
            if(entryId != null && entryId.isValid()) {
                this.entries = journal().getOwningGoals(entryId, this.localJreq);
            } else {
                this.entries = journal().getGoals(this.localJreq);
            }
        }
    }

    /**
     * Checks, in order, the owner entry, a valid owner ID, the owned entry, a valid owned ID, and
     * finally all milestones. Owner branches list milestones owned by that entry, with unbound
     * ones when params asks. Owned branches list milestones owning the given entry. Example: with
     * no owner but a valid owned entry ID, getOwningMilestones runs for that ID.
     */
    private final void buildForMilestones(StandardQueryParameters params) {
        Entry ownerEntry = params.getOwnerEntry();
        if(ownerEntry != null) {
            buildForEntrySet(ownerEntry.getOwnedMilestones(this.localJreq,
                                                           params.getIncludeUnboundMilestones()));

        } else {
            TractionId ownerId = params.getOwnerEntryId();
            if(ownerId != null && ownerId.isValid()) {
                this.entries = journal().getOwnedMilestones(ownerId,
                                                            this.localJreq,
                                                            params.getIncludeUnboundMilestones());

            } else {
                Entry ownedEntry = params.getOwnedEntry();
                if(ownedEntry != null) {
                    buildForEntrySet(ownedEntry.getOwningMilestones(this.localJreq));

                } else {
                    TractionId ownedEntryId = params.getOwnedEntryId();
                    if(ownedEntryId != null && ownedEntryId.isValid()) {
                        this.entries = journal().getOwningMilestones(ownedEntryId,
                                                                     this.localJreq);

                    } else {
                        this.entries = journal().getMilestones(this.localJreq);
                    }
                }
            }
        }
    }

    /**
     * Owner entry first, then a valid owner ID, then every task under localJreq. Only the entry
     * branch sets entriesUrl.
     */
    private final void buildForTasks(StandardQueryParameters params) {
        Entry owner = params.getOwnerEntry();
        if(owner != null) {
            buildForEntrySet(owner.getOwnedTasks(this.localJreq));

        } else {
            TractionId ownerId = params.getOwnerEntryId();
            if(ownerId != null && ownerId.isValid()) {
                this.entries = journal().getOwnedTasks(ownerId, this.localJreq);

            } else {
                this.entries = journal().getTasks(this.localJreq);
            }
        }
    }

    /**
     * Same precedence as buildForTasks, for events.
     */
    private final void buildForEvents(StandardQueryParameters params) {
        Entry owner = params.getOwnerEntry();
        if(owner != null) {
            buildForEntrySet(owner.getOwnedEvents(this.localJreq));

        } else {
            TractionId ownerId = params.getOwnerEntryId();
            if(ownerId != null && ownerId.isValid()) {
                this.entries = journal().getOwnedEvents(ownerId, this.localJreq);

            } else {
                this.entries = journal().getEvents(this.localJreq);
            }
        }
    }

    /**
     * Yields at most one entry, the goal owning the given entry or ID. A null goal or no valid
     * input gives the empty iterator.
     */
    private final void buildForOwningGoal(StandardQueryParameters params) {
        Entry ownedEntry = params.getOwnedEntry();
        if(ownedEntry != null) {
            this.entries = getSingletonOrEmptyIterator(ownedEntry.getOwningGoal(this.localJreq));
        } else {
            TractionId ownedId = params.getOwnedEntryId();
            if(ownedId != null && ownedId.isValid()) {
                this.entries = getSingletonOrEmptyIterator(journal().getOwningGoal(ownedId, this.localJreq));
            } else {
                this.entries = EntryIterator.EMPTY_ENTRY_ITERATOR;
            }
        }
    }

    /**
     * Same as buildForOwningGoal, for the owning milestone.
     */
    private final void buildForOwningMilestone(StandardQueryParameters params) {
        Entry ownedEntry = params.getOwnedEntry();
        if(ownedEntry != null) {
            this.entries = getSingletonOrEmptyIterator(ownedEntry.getOwningMilestone(this.localJreq));
        } else {
            TractionId ownedId = params.getOwnedEntryId();
            if(ownedId != null && ownedId.isValid()) {
                this.entries = getSingletonOrEmptyIterator(journal().getOwningMilestone(ownedId, this.localJreq));
            } else {
                this.entries = EntryIterator.EMPTY_ENTRY_ITERATOR;
            }
        }
    }

    /**
     * Focus entry first, then a valid focus ID, otherwise empty. No branch sets entriesUrl.
     */
    private final void buildForRelatedGoals(StandardQueryParameters params) {
        Entry focusEntry = params.getRelatedFocusEntry();
        if(focusEntry != null) {
            this.entries = focusEntry.getRelatedGoals(this.localJreq);
        } else {
            TractionId focusId = params.getRelatedFocusId();
            if(focusId != null && focusId.isValid()) {
                this.entries = this.scope.getContext().getJournal().getRelatedGoals(focusId, this.localJreq);
            } else {
                this.entries = EntryIterator.EMPTY_ENTRY_ITERATOR;
            }
        }
    }

    /**
     * Same precedence as buildForRelatedGoals, for milestones.
     */
    private final void buildForRelatedMilestones(StandardQueryParameters params) {
        Entry focusEntry = params.getRelatedFocusEntry();
        if(focusEntry != null) {
            this.entries = focusEntry.getRelatedMilestones(this.localJreq);
        } else {
            TractionId focusId = params.getRelatedFocusId();
            if(focusId != null && focusId.isValid()) {
                this.entries = this.scope.getContext().getJournal().getRelatedMilestones(focusId, this.localJreq);
            } else {
                this.entries = EntryIterator.EMPTY_ENTRY_ITERATOR;
            }
        }
    }

    /**
     * Same precedence as buildForRelatedGoals, for all related entries.
     */
    private final void buildForRelated(StandardQueryParameters params) {
        Entry focusEntry = params.getRelatedFocusEntry();
        if(focusEntry != null) {
            this.entries = focusEntry.getRelatedEntries(this.localJreq);
        } else {
            TractionId focusId = params.getRelatedFocusId();
            if(focusId != null && focusId.isValid()) {
                this.entries = this.scope.getContext().getJournal().getRelatedEntries(focusId, this.localJreq);
            } else {
                this.entries = EntryIterator.EMPTY_ENTRY_ITERATOR;
            }
        }
    }

    /**
     * entriesUrl is set to the "searchsections" view even when the search fails, and in that case
     * entries keeps its earlier value.
     */
    private final void buildForEntriesWithSections(StandardQueryParameters params) {
        try {
            this.entries = journal().getEntriesWithSections(this.localJreq);
        } catch (SearchFailedException | ConfigurationException e) {
            this.view().addErrorMessage(e.getMessage());
            params.logWarning(e, "Unexpected failure attempting to find entries with sections");
        }
        this.entriesUrl = this.urlgen.view("searchsections");
    }

    /**
     * Any RuntimeException from reading the current search results is logged, and it reaches the
     * view's error list only when supportsChunking is true. With no current results, entries
     * becomes the empty iterator.
     */
    private final void buildForExtSearchEntries(StandardQueryParameters params) {
        try {
            SearchResultIterator<?> searchResults = params.getCurrentSearchResultsIterator();
            if(searchResults != null) {
                this.entries = searchResults.toEntryIterator(this.localJreq);
            } else {
                this.entries = EntryIterator.EMPTY_ENTRY_ITERATOR;
            }
        } catch(RuntimeException e) {
            if(this.supportsChunking) {
                this.scope.getContext().getTractionView().addErrorMessage(e.getMessage());
            }
            params.logWarning(e, "Unexpected failure attempting to retrieve EntryIterator for current extsearch query result");
        }
        // The URL is "#" on every outcome, and the local scope variable entries.type marks the
        // result as extsearch.
        this.entriesUrl = "#";
        this.localScope.setVariable("entries.type", "extsearch");
    }

    /**
     * The params replace urlgen with an rchron generator derived from the current one and both
     * requests, and they also choose the view name used for entriesUrl.
     */
    private final void buildForDefault(StandardQueryParameters params,
                                       CJournalRequest stickyJreq) {
        this.entries = this.scope.getContext().getJournal().getEntries(this.localJreq);
        this.urlgen = params.getRchronRequestUrlGenerator(this.urlgen, stickyJreq, this.localJreq);
        this.entriesUrl = this.urlgen.view(params.getRchronRequestEntriesUrlType());
    }

    /**
     * Reuse requires a main entry with the same ID, no forced refresh from params, and a
     * compatible journal request.
     */
    private final boolean canBeReusedForSingle(StandardQueryParameters params,
                                               TractionId id, Entry main) {

        if(main == null ||
           !main.getTractionId().equals(id) ||
           params.forceRefreshSingleEntry()) {
            return false;
        }

        if(areCompatible(main.getJournalRequest(), this.localJreq)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * A main entry whose isExact() is true is never reused for a message lookup. The message ID
     * comparison tolerates nulls through Objects.equals.
     */
    private final boolean canBeUsedForMessage(StandardQueryParameters params,
                                              String messageId, Entry main) {
        if(main == null ||
           main.isExact() ||
           !Objects.equals(messageId, main.getMessageId()) ||
           params.forceRefreshSingleEntry()) {
            return false;
        }

        if(areCompatible(main.getJournalRequest(), this.localJreq)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * These helpers all read from the outer scope's context, not from localScope.
     */
    private final Context context() {
        return this.scope.getContext();
    }

    private final TractionView view() {
        return this.scope.getContext().getTractionView();
    }

    private final Journal journal() {
        return this.scope.getContext().getJournal();
    }

    /**
     * Returns copy() of the URL behind the current generator. Callers modify that copy and turn it
     * into a new generator.
     */
    private final TractionUrl urlCopy() {
        return this.urlgen.getUrl(context()).copy();
    }
}
