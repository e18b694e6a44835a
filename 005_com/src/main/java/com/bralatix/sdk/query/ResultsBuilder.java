/*
 * Gathers what a query selects (an entry iterator, an attachment iterator or a single document)
 * into public fields, along with a URL for those results and a flag for single-entry queries.
 * There are two ways in. buildForExistingResults dispatches on the runtime type of an object that
 * was already assembled. buildForRequestedType first adjusts urlgen, then tries the EntrySet,
 * attachments and search result offered by the parameters in that order, then the single-entry
 * types, and then a switch on the type string. Every builder reads and may change the shared
 * localJreq and urlgen, so localJreq must be set before buildForRequestedType is called.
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
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.PageName;
import com.bralatix.sdk.Project;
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

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Resolves the entries, attachments or document selected by a query, together with a URL for
 * them, and adjusts the local {@link JournalRequest} as needed along the way.
 */
@Beta
public class ResultsBuilder {
  
  //
  // INSTANCE FIELDS
  //

  /**
   * The list of entries that are being displayed.
   */
  public final Collection<TractionId> entriesDisplayed;
  
  /**
   * The set of entries detected as duplicates.
   */
  public final Set<TractionId> duplicates;
  
  /** The user-level Scope. */
  public final Scope scope;
  
  /** The local Scope. */
  public final Scope localScope;
  
  public int max;
  
  /**
   * Result entries for display. A builder that returns early (no ID, blank message ID, null
   * collection) or catches a load failure before assigning leaves this at its earlier value, which
   * may be null.
   */
  public EntryIterator entries;
  
  /**
   * Set only by buildForAttachmentIterator and the two buildForAttachments overloads; entry
   * builders never clear it.
   */
  public AttachmentIterator attachments;
  
  /**
   * Set only by buildForSingleDocument, which may store null when the journal finds no document
   * for the ID.
   */
  public Document document;
  
  /**
   * Starts as the local scope's current generator. buildForRequestedType resets it to that and
   * then replaces it with generators built from modified URL copies (title, find removal, thread
   * entry, emptythreads, rchron), so later URL derivation sees those changes.
   */
  public TractionUrlGenerator urlgen;
  /**
   * URL for the result list; the extsearch builders set it to "#", and name references fall back
   * to "#" when no URL can be generated.
   */
  public String entriesUrl;
  /**
   * Written only by buildForEntrySet, and only when the set supplies its own type; otherwise the
   * earlier value stays.
   */
  public String entriesType;
  public ChunkNavigation chunkNav;
  
  /**
   * Passed unchanged to params.getAttachments and Journal.getAttachments; this class never assigns
   * it, so the caller sets it before building.
   */
  public FileRequest<Attachment> attachmentsRequest;
  
  /**
   * Must be non-null before buildForRequestedType, which dereferences it at once. Builders change
   * it in place: draft preview mode, requested authors and inactive thread roots are all set on
   * this object.
   */
  public JournalRequest localJreq;
  
  /**
   * A flag indicating that the query selects a single entry.
   */
  public boolean single;
  
  /**
   * Read only by the extsearch-parameters builder, to decide whether a retrieval failure is also
   * shown as a view error message.
   */
  public boolean supportsChunking;
  
  /**
   * Set to zero by the constructor; no method here changes it.
   */
  public int loopCounter;
  
  //
  // CONSTRUCTORS
  //

  /**
   * Public static toolkit method to construct an initial instance.
   * @param scope The user-level scope for the page user viewing the page.
   * @param localScope The local Scope.
   * @param duplicates A set of known duplicate entry IDs.
   * @return The newly created instance.
   */
  public static final ResultsBuilder createInstance(final Scope scope, final Scope localScope, 
      final Set<TractionId> duplicates)
  {
    // Each instance gets a fresh list for entriesDisplayed, while the duplicates set is stored as
    // the caller passed it, so the caller and the builder share it.
    return new ResultsBuilder(scope, localScope, new ArrayList<>(), duplicates);
  }
  
  /**
   * Convenience constructor for building new instances.
   * @param scope The user-level scope for the viewer.
   * @param localScope The local Scope.
   * @param entriesDisplayed The collection to use to keep track of entries being displayed.
   * @param duplicates The set of entry IDs that have been detected as duplicates.
   */
  public ResultsBuilder(final Scope scope, final Scope localScope, 
      final ArrayList<TractionId> entriesDisplayed, final Set<TractionId> duplicates) 
  {
    // All four references are stored as given; localScope must be non-null because the constructor
    // asks it for a URL generator.
    this.scope = scope;
    this.localScope = localScope;
    this.entriesDisplayed = entriesDisplayed;
    this.duplicates = duplicates;
    
    loopCounter = 0;
    // The initial generator comes from localScope, whereas the one-argument buildForEntrySet uses
    // the user-level scope's generator.
    urlgen = localScope.getCurrentUrlGenerator();
  }
  
  //
  // PUBLIC INSTANCE METHOD
  //
  
  /**
   * Given a result object that has already been assembled, prepare result data that may be 
   * accessed later on.
   * @param results Any result data that may have been assembled in the form of a single Entry, a 
   *        set of entries represented by an {@link EntrySet}, {@link EntryIterator}, 
   *        {@link AttachmentIterator}, or a {@link QueryResult} for an external search query.
   */
  public final void buildForExistingResults(final Object results) {
    // Single entries go through buildForSingleEntry with null parameters, so the skip-comments
    // check never applies on this path. A null argument fails every instanceof test and then
    // throws NullPointerException at getClass() instead of the ConfigurationException.
    if (results instanceof Entry) {
      this.buildForSingleEntry(null, (Entry)results);
    } else if (results instanceof EntrySet) {
      this.buildForEntrySet((EntrySet)results);
    } else if (results instanceof EntryIterator) {
      this.buildForEntryIterator((EntryIterator)results);
    } else if (results instanceof AttachmentIterator) {
      this.buildForAttachmentIterator((AttachmentIterator)results);
    } else if (results instanceof QueryResult) {
      // Uses the QueryResult overload, not the StandardQueryParameters overload that the
      // "extsearchentries" type selects.
      this.buildForExtSearchEntries((QueryResult<?,?>)results);
    } else {
      throw new ConfigurationException("Cannot determine a result set from an object of type "
          + results.getClass().getSimpleName() + '.');
    }
  }
  
  //
  // KNOWN RESULT TYPE BUILDERS
  //
  
  public final void buildForEntrySet(final EntrySet entrySet) {
    // Takes the user-level scope's generator, not this.urlgen, so title or find changes made to
    // urlgen do not reach this URL.
    this.buildForEntrySet(entrySet, this.scope.getCurrentUrlGenerator());
  }

  
  /**
   * Set relevant entries-related fields for the provided EntrySet, given a more specific URL 
   * generator.
   * @param entrySet The set of entries to process.
   * @param urlgen The URL generator to use for this context.
   */
  public final void buildForEntrySet(final EntrySet entrySet, final TractionUrlGenerator urlgen) {
    // Replaces any earlier entries with the set's full iterator.
    this.entries = entrySet.getAllEntries();
    
    // An existing local request is kept. Only when none has been set yet is one taken from the
    // set's own request through copy().
    if (this.localJreq == null) {
      this.localJreq = entrySet.getJournalRequest().copy();
    }
    
    this.entriesUrl = entrySet.getUrl(urlgen);
    
    // A null custom type leaves entriesType as it was, so a previous set's type can carry over.
    final String customEntriesType = entrySet.getEntriesType();
    
    if (customEntriesType != null) {
      this.entriesType = customEntriesType;
    }
  }

  /**
   * Only the entries field changes; entriesUrl keeps whatever value it had.
   */
  public final void buildForEntryIterator(final EntryIterator entries) {
    this.entries = entries;
    // The stored iterator goes through TractionIterator.reset before anything reads it.
    TractionIterator.reset(entries);
  }
  
  public final void buildForAttachmentIterator(final AttachmentIterator attachments) {
    this.attachments = attachments;
    TractionIterator.reset(attachments);
  }
  
  /**
   * Needs localJreq for the conversion to entries; the results URL is built from a copy of the
   * current URL, so urlgen itself stays unchanged.
   */
  public final void buildForExtSearchEntries(final QueryResult<?,?> queryResult) {
    this.entries = queryResult.getSearchResultIterator().toEntryIterator(this.localJreq);
    this.entriesUrl = queryResult.getQuery().getResultsURL(this.urlCopy(), false);
  }
  
  //
  // REQUESTED TYPE BUILDERS
  //
   
  public final void buildForRequestedType(final QueryBuilder queryBuilder, 
      final StandardQueryParameters params) 
  {
    // Starts again from the local scope's generator so changes to urlgen from earlier builds do
    // not leak into this one.
    this.urlgen = this.localScope.getCurrentUrlGenerator();
    
    final String title = params.getTitle();
    
    // The title goes onto a URL copy, and the generator built from that copy carries it into every
    // URL made afterwards.
    if (title != null) {
      final TractionUrl url = this.urlCopy();
      url.setParameter("title", title);
      this.urlgen = url.getUrlGenerator();
    }
    
    // When a search is active and the current URL (already carrying any title) has a find part,
    // that part is removed from a copy so result URLs do not repeat it.
    if (this.localJreq.getSearchActive()) {
      final CTractionUrl currentUrl = this.urlgen.getUrl(this.scope.getContext());
      
      if (currentUrl.getFind() != null) {
        final TractionUrl url = currentUrl.copy();
        url.removeFind();
        this.urlgen = url.getUrlGenerator();
      }
    }
    
    // An EntrySet supplied by the parameters wins. If loading it fails, the error is shown and
    // logged and control falls through to the attachment, search and type checks instead of
    // returning.
    try {
      final EntrySet entrySet = params.getEntrySet(queryBuilder.stickyJreq, this.localJreq);
      
      if (entrySet != null) {
        this.buildForEntrySet(entrySet);
        return;
      }
    } catch (AuthenticationException | JournalException ex) {
      this.view().addErrorMessage(ex.getMessage());
      params.logInfo(ex, "Failed to load the required EntrySet for this ");
    }
    
    // Attachments come second and receive attachmentsRequest along with both requests.
    final AttachmentIterator attachments = 
        params.getAttachments(queryBuilder.stickyJreq, this.localJreq, this.attachmentsRequest);
    
    if (attachments != null) {
      this.buildForAttachments(attachments);
      return;
    }
    
    // An external search result comes third and goes to the QueryResult overload.
    final QueryResult<?,?> searchQueryResult = 
        params.getSearchQueryResult(queryBuilder.stickyJreq, this.localJreq); 
    
    if (searchQueryResult != null) {
      this.buildForExtSearchEntries(searchQueryResult);
      return;
    }
    
    final String type = params.getType();
    
    // Single-entry types are matched before the switch, so a type string they accept never reaches
    // any case below.
    final QueryBuilder.SingleEntryType singleType = QueryBuilder.SingleEntryType.get(type);
    
    if (singleType != null) {
      this.buildForSingleEntry(params, type, singleType);
      return;
    }
    
    // Objects.toString maps a null type to an empty string, which matches no case, so a missing
    // type ends in buildForDefault.
    switch (Objects.toString(type, "")) {
    case "message":
      this.buildForSingleMessage(params);
      break;
    case "attach": 
      this.buildForAttachments();
      break;
    case "document":
      this.buildForSingleDocument(params);
      break;
    case "flatthread":
      this.buildForFlatThread(params);
      break;
    case "flatsubthread":
      this.buildForFlatSubThread(params);
      break;
    // The five label cases share one builder and differ only in the label status that ViewType
    // derives from the type string.
    case "cat": case "addcat": case "addcatpresent": 
    case "remcat": case "remcatgone":
      this.buildForLabels(params, ViewType.getLabelStatus(type));
      break;
    // "correct" and "history" load the same history list and URL.
    case "correct": case "history":
      this.buildForHistory(params);
      break;
    case "authoredby":
      this.buildForAuthoredBy(params);
      break;
    case "multi":
      this.buildForMulti(params);
      break;
    case "recent":
      this.buildForRecent();
      break;
    case "collection":
      this.buildForCollection(params);
      break;
    case "updated":
      this.buildForUpdated();
      break;
    // Both types share one builder, which passes the type string on as the view name.
    case "activethreads": case "discussions":
      this.buildForActiveThreads(params, type);
      break;
    case "addedpages":
      // For each page-state type below, the view name used in the URL equals the type string, and
      // the journal method reference picks the entries.
      this.buildForGenericEntries(Journal::getAddedPages, this.genericViewUrl("addedpages"));
      break; 
    case "renamedpages":
      this.buildForGenericEntries(Journal::getRenamedPages, this.genericViewUrl("renamedpages"));
      break;
    case "orphanedpages":
      this.buildForGenericEntries(Journal::getOrphanedPages, this.genericViewUrl("orphanedpages"));
      break;
    case "published":
      this.buildForGenericEntries(Journal::getPublished, this.genericViewUrl("published"));
      break;
    case "unpublished":
      this.buildForGenericEntries(Journal::getUnpublished, this.genericViewUrl("unpublished"));
      break;
    case "rejected":
      this.buildForGenericEntries(Journal::getRejected, this.genericViewUrl("rejected"));
      break;
    case "unrejected":
      this.buildForGenericEntries(Journal::getUnrejected, this.genericViewUrl("unrejected"));
      break;
    case "locked":
      this.buildForGenericEntries(Journal::getLocked, this.genericViewUrl("locked"));
      break;
    case "unlocked":
      this.buildForGenericEntries(Journal::getUnlocked, this.genericViewUrl("unlocked"));
      break;
    case "namerefs":
      this.buildForNameReferences(params);
      break;
    case "goals":
      this.buildForGoals(params);
      break;
    case "milestones":
      this.buildForMilestones(params);
      break;
    case "tasks":
      this.buildForTasks(params);
      break;
    case "events":
      this.buildForEvents(params);
      break;
    case "goal":
      this.buildForOwningGoal(params);
      break;
    case "milestone":
      this.buildForOwningMilestone(params);
      break;
    case "relatedgoals":
      this.buildForRelatedGoals(params);
      break;
    case "relatedmilestones":
      this.buildForRelatedMilestones(params);
      break;
    case "related":
      this.buildForRelated(params);
      break;
    case "withsections":
      this.buildForEntriesWithSections(params);
      break;
    case "extsearchentries":
      // This overload reads the current search results from the parameters, unlike the QueryResult
      // overload tried earlier.
      this.buildForExtSearchEntries(params);
      break;
    default:
      // Any type not listed above, including a missing one, lists the journal's entries with an
      // rchron-style URL.
      this.buildForDefault(params, queryBuilder.stickyJreq);
    }
    
  }
  
  /**
   * NORMAL and EXACT take the first requested ID, or null when the array is null or empty. SIDEBAR
   * asks the view generation utility for the sidebar entry. Any other constant throws
   * IllegalArgumentException.
   */
  private final TractionId getSingleEntryId(final StandardQueryParameters params, 
      final QueryBuilder.SingleEntryType singleType) 
  {
    switch (singleType) {
    case NORMAL: case EXACT:
      final TractionId[] ids = params.getTractionIds();
      return ArrayUtils.isNotEmpty(ids) ? ids[0] : null;
    case SIDEBAR:
      return this.scope.getContext().getViewGenUtil()
          .getSidebarEntryId(this.scope.getContext(), this.localJreq);
    default:
      throw new IllegalArgumentException();
    }
  }
  
  private final void buildForSingleEntry(final StandardQueryParameters params, 
      final String requestedType, final QueryBuilder.SingleEntryType singleType) 
  {
    // single is set before the ID check, so a missing ID still marks the query as single while
    // entries keeps its earlier value.
    this.single = true;
    
    final TractionId id = this.getSingleEntryId(params, singleType);
    
    if (id == null) {
      return;
    }
    
    // The page's main entry is offered for reuse first, which avoids a second journal load when it
    // already fits this request.
    final Entry main = this.view().getMainEntry();
    
    if (this.canBeReusedForSingle(params, id, main)) {
      this.entries = CollectionEntryIterator.getSingletonOrEmptyInstance(main);
      return;
    }
    
    final Entry entry;
    
    try {
      // EXACT loads through getExactEntry; every other single type uses getEntry.
      switch (singleType) {
      case EXACT:
        entry = this.journal().getExactEntry(id, this.localJreq);
        break;
      default:
        entry = this.journal().getEntry(id, this.localJreq);
      }
    } catch (AuthenticationException | JournalException ex) {
      // On failure the message is shown in the view and logged, and entries is left as it was.
      this.view().addErrorMessage(ex.getMessage());
      params.logFailureToLoadSingle(ex, id, singleType);
      return;
    }
    
    this.buildForSingleEntry(params, entry);
  }
  
  private final void buildForSingleMessage(final StandardQueryParameters params) {
    this.single = true;
    
    final String messageId = params.getMessageId();
    
    // A null, empty or whitespace-only message ID returns with single set and nothing loaded.
    if (StringUtils.isBlank(messageId)) {
      return;
    }
    
    final Entry main = this.view().getMainEntry();
    
    // Reuse here follows canBeUsedForMessage, which never accepts an exact main entry.
    if (this.canBeUsedForMessage(params, messageId, main)) {
      this.entries = CollectionEntryIterator.getSingletonOrEmptyInstance(main);
      return;
    }
    
    final Entry entry;
    
    try {
      entry = this.journal().getEntry(messageId, this.localJreq);
    } catch (AuthenticationException | JournalException ex) {
      this.view().addErrorMessage(ex.getMessage());
      params.logInfo(ex, "Failed to load an entry with Message-Id " + messageId);
      return;
    }
    
    this.buildForSingleEntry(params, entry);
  }
  
  /**
   * Set up for a valid single Entry
   * @param params The query parameters, or null if there are none.
   * @param entry The entry to show.
   */
  private final void buildForSingleEntry(final StandardQueryParameters params, final Entry entry) {
    // Showing an unpublished entry turns on draft preview mode in the shared local request, and
    // the change stays for any later use of localJreq.
    if (!entry.isPublished() && !this.localJreq.isDraftPreviewMode()) {
      this.localJreq.setDraftPreviewMode(true);
    }
    
    // Comment skipping needs parameters, so it never happens for entries passed to
    // buildForExistingResults. A skipped comment yields the empty iterator rather than null.
    if (params != null && params.skipComments() && entry.isComment()) {
      Debug.sdltag.println("entries tag skipping comment ", entry);
      this.entries = EntryIterator.EMPTY_ENTRY_ITERATOR;
      return;
    }
        
    this.entries = CollectionEntryIterator.getSingletonOrEmptyInstance(entry);
  }
  
  /**
   * Loads every attachment the journal returns for the local request and attachmentsRequest.
   */
  private final void buildForAttachments() {
    this.buildForAttachments(this.scope.getContext().getJournal()
        .getAttachments(this.localJreq, this.attachmentsRequest));
  }
  
  private final void buildForAttachments(final AttachmentIterator attachments) {
    this.attachments = attachments;

    // GWT skins use a different view for attachments.
    final Skin skin = this.scope.getContext().getViewAssembly().getSkin();
    
    // Example: a GWT RPC or GWT skin gets the "docs/attachments" view URL; any other skin gets
    // "attach".
    if (skin.isGwtRpcSkin() || skin.isGwtSkin()) {
      this.entriesUrl = this.urlgen.view("docs/attachments");
    } else {
      this.entriesUrl = this.urlgen.view("attach");
    }
  }
  
  private final void buildForSingleDocument(final StandardQueryParameters params) {
    this.single = true;
    final String documentId = params.getDocumentId();
    
    // Unlike the other failures in this method, a null document ID returns without logging
    // anything.
    if (documentId == null) {
      return;
    }
    
    try {
      this.document = this.scope.getContext().getJournal()
          .getDocument(documentId, this.localJreq);
      // A null lookup result is turned into an exception so that it reaches the same log message
      // as any other failure. document stays null in that case, and no view error message is
      // added.
      if (this.document == null) {
        throw new IllegalArgumentException("Unable to retrieve a document for the ID "
            + documentId + '.');
      }
    } catch (Exception ex) {
      params.logInfo(ex, "This could indicate that the source of the ID (e.g., an external search engine index) has diverged from this journal(" + documentId + ")");
    }
  }
  
  private final void buildForFlatThread(final StandardQueryParameters params) {
    final TractionId[] ids = params.getTractionIds();
    
    if (ArrayUtils.isEmpty(ids)) {
      return;
    }
    
    // Only the first requested ID is used.
    final TractionId entryId = ids[0];
    
    try {
      this.entries = this.journal().getThreadEntries(entryId, this.localJreq, 
          params.getIncludeThreadRoot());
      // The thread entry is set on a URL copy and urlgen is replaced with a generator built from
      // it, so the "flatthread" URL and any later URLs point at that entry.
      final TractionUrl url = this.urlCopy();
      url.setEntry(entryId);
      this.urlgen = url.getUrlGenerator();
      this.entriesUrl = this.urlgen.view("flatthread");
    } catch (AuthenticationException | JournalException ex) {
      // Because the load comes first, a failure leaves entries, urlgen and entriesUrl all
      // unchanged.
      this.view().addErrorMessage(ex.getMessage());
      params.logInfo(ex, "Failed to load the flat thread containing an entry with ID " + entryId);
    }
  }
  
  private final void buildForFlatSubThread(final StandardQueryParameters params) {
    final TractionId[] ids = params.getTractionIds();
    
    if (ArrayUtils.isEmpty(ids)) {
      return;
    }
    
    final TractionId entryId = ids[0];
    
    try {
      this.entries = this.journal().getSubThreadEntries(entryId, this.localJreq, 
          params.getIncludeThreadRoot());
      // Builds the same kind of copy that urlCopy returns, then sets the entry on it before the
      // "flatsubthread" view URL is made.
      final TractionUrl url = this.urlgen.getUrl(this.context()).copy();
      url.setEntry(entryId);
      this.urlgen = url.getUrlGenerator();
      this.entriesUrl = this.urlgen.view("flatsubthread");
    } catch (AuthenticationException | JournalException ex) {
      this.view().addErrorMessage(ex.getMessage());
      params.logInfo(ex, "Failed to load the flat sub-thread for an entry with ID " + entryId);
    }
  }
  
  private final void buildForLabels(final StandardQueryParameters params, 
      final Label.Status labelStatus) 
  {
    final Project scopeProj = this.localJreq.getOnlyProject();
    StringBuilder catRequestParam = new StringBuilder();
    final ArrayList<LabelName> cats = new ArrayList<>();
    // The return value tells whether label attributes were present; cats and catRequestParam are
    // filled as a side effect.
    final boolean hadLabelsAttributes = params.getLabelNames(scopeProj, cats, catRequestParam);
            
    if (cats.isEmpty()) {
      // Labels that were named but could not be resolved throw RequestBuilderFailureException;
      // there is no fallback to the defaults.
      if (hadLabelsAttributes) {
        throw new RequestBuilderFailureException("No label names could be resolved for this "
            + "label status = " + labelStatus + " query.", 
            new ConfigurationException(params.getName() + " failed to resolve any labels."));
      } else {
        // A fresh builder drops whatever getLabelNames wrote, so the URL parameter reflects only
        // the default labels.
        catRequestParam = new StringBuilder();
        params.getDefaultLabelNames(scopeProj, cats, catRequestParam);
        
        if (cats.isEmpty()) {
          // With no label attributes and no default labels either, the request fails with
          // MessageException.
          throw new MessageException("No valid tags were specified on the URL / request.");
        }
      }
    }
    
    final LabelName[] labels = cats.toArray(new LabelName[cats.size()]);
    
    this.entries = 
        this.scope.getContext().getJournal().getLabelChangedEntries(labels, 
            labelStatus.getCode(), this.localJreq);
    // The URL combines the project, the raw label parameter text and the status code.
    this.entriesUrl = this.urlgen.labelsChanged(scopeProj, catRequestParam.toString(), 
        labelStatus.getCode());
  }
  
  private final void buildForHistory(final StandardQueryParameters params) {
    final TractionId[] ids = params.getTractionIds();
    
    // An empty or null ID array leaves entries and entriesUrl unchanged.
    if (ArrayUtils.isEmpty(ids)) {
      return;
    }
    try {
      this.entries = this.journal().getHistory(ids[0], this.localJreq);
      this.entriesUrl = this.urlgen.history(null, ids[0]);
    } catch (AuthenticationException | JournalException ex) {
      this.view().addErrorMessage(ex.getMessage());
      params.logInfo(ex, "Failed to load the history for an entry with ID " + ids[0]);
    }
  }
  
  private final void buildForAuthoredBy(final StandardQueryParameters params) {
    final Set<User> authors = params.getAuthors();
    // The authors are put on the local request before getEntries runs, so the journal receives
    // them through that request.
    this.localJreq.setRequestedAuthors(authors);
    
    this.buildForGenericEntries(Journal::getEntries, 
        urlgen -> urlgen.authoredBy(authors.toArray(new User[authors.size()])));
  }
  
  private final void buildForMulti(final StandardQueryParameters params) {
    final TractionId[] ids = params.getTractionIdsForMulti();
    
    // The same ID array drives both the entry lookup and the multiple-entries URL.
    this.buildForGenericEntries((journal, jrequest) -> journal.getEntries(ids, jrequest), 
        urlgen -> urlgen.multipleEntries(ids));
  }
  
  private final void buildForGenericEntries(
      final BiFunction<Journal,CJournalRequest,EntryIterator> getEntries, 
      final Function<TractionUrlGenerator,String> getUrl) 
  {
    // Entries are fetched with the current local request, and then the URL is computed from the
    // current urlgen. Earlier changes to either (authors, emptythreads, title) therefore show up
    // in the result.
    this.entries = getEntries.apply(this.scope.getContext().getJournal(), this.localJreq);
    this.entriesUrl = getUrl.apply(this.urlgen);
  }
  
  private final Function<TractionUrlGenerator,String> genericViewUrl(final String forViewType) {
    // The view call is deferred until the function is applied, so it uses whichever generator is
    // current at that moment.
    return urlgen -> urlgen.view(forViewType);
  }
  
  private final void buildForRecent() {
    // Lists the journal's entries for the local request under the "rchron" view URL.
    this.buildForGenericEntries(Journal::getEntries, genericViewUrl("rchron"));
  }
  
  private final void buildForCollection(final StandardQueryParameters params) {
    final CIdCollection collection = params.getCollection();
    
    // A null collection leaves entries and entriesUrl unchanged.
    if (collection == null) {
      return;
    }
    
    this.entries = collection.getEntries(this.localJreq);
    this.entriesUrl = collection.getEntriesUrl(urlgen);
  }
  
  private final void buildForUpdated() {
    this.buildForGenericEntries(Journal::getUpdated, genericViewUrl("updated"));
  }
  
  private final void buildForActiveThreads(final StandardQueryParameters params, final String type) {
    // Including inactive threads sets the flag on the local request and puts a true "emptythreads"
    // property on a URL copy, marked with stickParameter, whose generator then builds the view
    // URL.
    if (params.getIncludeInactiveThreads()) {
      this.localJreq.setIncludeInactiveThreadRoots(true);
      final TractionUrl url = this.urlCopy();
      url.putBooleanProperty("emptythreads", true);
      url.stickParameter("emptythreads");
      this.urlgen = url.getUrlGenerator();
    }
    
    this.buildForGenericEntries(Journal::getActiveThreads, genericViewUrl(type));
  }

  private final void buildForNameReferences(final StandardQueryParameters params) {
    final PageName pageName = params.getPageName();
    
    if (pageName == null) {
      // A missing page name is logged as a required-object warning and nothing is loaded.
      params.logRequiredMissingObjectWarning(PageName.class);
      return;
    }
    
    final EntryIterator iter = this.scope.getContext().getJournal()
        .getReferencesToPageName(pageName, this.localJreq);
    final ImmutableList.Builder<Entry> entries = ImmutableList.builder();
    final Set<TractionId> ids = new LinkedHashSet<>();
    
    // The journal iterator is drained here, so its entries are rewrapped below. The list keeps
    // every entry while the LinkedHashSet keeps IDs once each, in first-seen order: entries A, B,
    // A give a list of three and IDs {A, B}.
    while (iter.hasNext()) {
      final Entry entry = iter.nextEntry();
      entries.add(entry);
      ids.add(entry.getTractionId());
    }
    
    // The new iterator keeps the original iterator's sort order.
    this.entries = new CollectionEntryIterator(entries.build(), iter.getSortOrder());
    // If the generator returns null for these IDs, the URL becomes "#".
    this.entriesUrl = Objects.toString(urlgen.entries(ids), "#");
  }
  
  private final void buildForGoals(final StandardQueryParameters params) {
    final Entry entry = params.getCurrentEntry();
    
    // A loaded current entry goes through buildForEntrySet, which also sets the URL and may adopt
    // its request. The ID and fallback paths set only entries.
    if (entry != null) {
      this.buildForEntrySet(entry.getOwningGoals(this.localJreq));
      return;
    }
    
    final TractionId entryId = params.getCurrentEntryId();
    
    // An ID is used only when it is present and valid; otherwise all goals are listed.
    if (entryId != null && entryId.isValid()) {
      this.entries = this.journal().getOwningGoals(entryId, this.localJreq);
      return;
    }
    
    this.entries = this.journal().getGoals(this.localJreq);
  }
  
  private final void buildForMilestones(final StandardQueryParameters params) {
    final Entry ownerEntry = params.getOwnerEntry();
    
    // Precedence is owner entry, owner ID, owned entry, owned ID, then all milestones. The
    // include-unbound flag applies only to the two owner paths.
    if (ownerEntry != null) {
      this.buildForEntrySet(ownerEntry.getOwnedMilestones(this.localJreq, 
          params.getIncludeUnboundMilestones()));
      return;
    }
    
    final TractionId ownerId = params.getOwnerEntryId();
    
    if (ownerId != null && ownerId.isValid()) {
      this.entries = this.journal().getOwnedMilestones(ownerId, this.localJreq,
          params.getIncludeUnboundMilestones());
      return;
    }
    
    final Entry ownedEntry = params.getOwnedEntry();
    
    if (ownedEntry != null) {
      this.buildForEntrySet(ownedEntry.getOwningMilestones(this.localJreq));
      return;
    }
    
    final TractionId ownedEntryId = params.getOwnedEntryId();
    
    if (ownedEntryId != null && ownedEntryId.isValid()) {
      this.entries = this.journal().getOwningMilestones(ownedEntryId, this.localJreq);
      return;
    }
    
    this.entries = this.journal().getMilestones(this.localJreq);
  }
  
  private final void buildForTasks(final StandardQueryParameters params) {
    final Entry owner = params.getOwnerEntry();
    
    // An owner entry goes through buildForEntrySet; a valid owner ID asks the journal; otherwise
    // every task is listed.
    if (owner != null) {
      this.buildForEntrySet(owner.getOwnedTasks(this.localJreq));
      return;
    }
    
    final TractionId ownerId = params.getOwnerEntryId();
    
    if (ownerId != null && ownerId.isValid()) {
      this.entries = this.journal().getOwnedTasks(ownerId, this.localJreq);
      return;
    }
    
    this.entries = this.journal().getTasks(this.localJreq);
  }
  
  private final void buildForEvents(final StandardQueryParameters params) {
    final Entry owner = params.getOwnerEntry();
    
    // Same precedence as tasks: owner entry, then a valid owner ID, then every event.
    if (owner != null) {
      this.buildForEntrySet(owner.getOwnedEvents(this.localJreq));
      return;
    }
    
    final TractionId ownerId = params.getOwnerEntryId();
    
    if (ownerId != null && ownerId.isValid()) {
      this.entries = this.journal().getOwnedEvents(ownerId, this.localJreq);
      return;
    }
    
    this.entries = this.journal().getEvents(this.localJreq);
  }
  
  /**
   * Selects the goal owning the requested entry, if there is one.
   * @param params The query parameters naming the owned entry.
   */
  private final void buildForOwningGoal(final StandardQueryParameters params) {
    final Entry ownedEntry = params.getOwnedEntry();
    
    if (ownedEntry != null) {
      // The owning goal may be null, which yields the empty iterator.
      this.entries = getSingletonOrEmptyIterator(ownedEntry.getOwningGoal(this.localJreq));
      return;
    }
    
    final TractionId ownedId = params.getOwnedEntryId();
    
    if (ownedId != null && ownedId.isValid()) {
      this.entries = 
          getSingletonOrEmptyIterator(this.journal().getOwningGoal(ownedId, this.localJreq));
      return;
    }
    
    // Unlike the single-entry builders, a missing owned entry sets an empty result instead of
    // leaving entries unchanged.
    this.entries = EntryIterator.EMPTY_ENTRY_ITERATOR;
  }
  
  private final void buildForOwningMilestone(final StandardQueryParameters params) {
    final Entry ownedEntry = params.getOwnedEntry();
    
    if (ownedEntry != null) {
      // A null owning milestone yields the empty iterator.
      this.entries = getSingletonOrEmptyIterator(ownedEntry.getOwningMilestone(this.localJreq));
      return;
    }
    
    final TractionId ownedId = params.getOwnedEntryId();
    
    if (ownedId != null && ownedId.isValid()) {
      this.entries = 
          getSingletonOrEmptyIterator(this.journal().getOwningMilestone(ownedId, this.localJreq));
      return;
    }
    
    // Without an owned entry or a valid owned ID, the result is set to empty.
    this.entries = EntryIterator.EMPTY_ENTRY_ITERATOR;
  }
  
  private final void buildForRelatedGoals(final StandardQueryParameters params) {
    final Entry focusEntry = params.getRelatedFocusEntry();
    
    // A focus entry is preferred over a focus ID, and neither path sets a URL.
    if (focusEntry != null) {
      this.entries = focusEntry.getRelatedGoals(this.localJreq);
      return;
    }
    
    final TractionId focusId = params.getRelatedFocusId();
    
    if (focusId != null && focusId.isValid()) {
      this.entries = 
          this.scope.getContext().getJournal().getRelatedGoals(focusId, this.localJreq);
      return;
    }

    // Without a focus entry or a valid ID, the result is set to empty.
    this.entries = EntryIterator.EMPTY_ENTRY_ITERATOR;
  }
  
  private final void buildForRelatedMilestones(final StandardQueryParameters params) {
    final Entry focusEntry = params.getRelatedFocusEntry();
    
    if (focusEntry != null) {
      // Same precedence as related goals, applied to milestones.
      this.entries = focusEntry.getRelatedMilestones(this.localJreq);
      return;
    }
    
    final TractionId focusId = params.getRelatedFocusId();
    
    if (focusId != null && focusId.isValid()) {
      this.entries = 
          this.scope.getContext().getJournal().getRelatedMilestones(focusId, this.localJreq);
      return;
    }
    
    this.entries = EntryIterator.EMPTY_ENTRY_ITERATOR;
  }
  
  private final void buildForRelated(final StandardQueryParameters params) {
    final Entry focusEntry = params.getRelatedFocusEntry();
    
    if (focusEntry != null) {
      // Same precedence, returning every related entry.
      this.entries = focusEntry.getRelatedEntries(this.localJreq);
      return;
    }
    
    final TractionId focusId = params.getRelatedFocusId();
    
    if (focusId != null && focusId.isValid()) {
      this.entries = 
          this.scope.getContext().getJournal().getRelatedEntries(focusId, this.localJreq);
      return;
    }
    
    this.entries = EntryIterator.EMPTY_ENTRY_ITERATOR;
  }
  
  private final void buildForEntriesWithSections(final StandardQueryParameters params) {
    try {
      // A search or configuration failure is shown and logged, and entries keeps its earlier
      // value.
      this.entries = this.journal().getEntriesWithSections(this.localJreq);
    } catch (SearchFailedException | ConfigurationException ex) {
      this.view().addErrorMessage(ex.getMessage());
      params.logWarning(ex, "Unexpected failure attempting to find entries with sections");
    }
      
    // The "searchsections" URL is set even when the search failed.
    this.entriesUrl = this.urlgen.view("searchsections");
  }
  
  private final void buildForExtSearchEntries(final StandardQueryParameters params) {
    try {
      final SearchResultIterator<?> searchResults = params.getCurrentSearchResultsIterator();
      
      if (searchResults != null) {
        // Null search results give an empty iterator rather than a null field.
        this.entries = searchResults.toEntryIterator(this.localJreq);
      } else {
        this.entries = EntryIterator.EMPTY_ENTRY_ITERATOR;
      }
    } catch (RuntimeException ex) {
      if (this.supportsChunking) {
        this.scope.getContext().getTractionView().addErrorMessage(ex.getMessage());
      }
      params.logWarning(ex, "Unexpected failure attempting to retrieve EntryIterator for "
          + "current extsearch query result");
    }
    
    // These results have no list URL. The type is published as the local scope variable
    // "entries.type" instead of the entriesType field.
    this.entriesUrl = "#";
    this.localScope.setVariable("entries.type", "extsearch");
  }
  
  private final void buildForDefault(final StandardQueryParameters params, 
      final CJournalRequest stickyJreq) 
  {
    // Entries are fetched before urlgen is replaced, so the rchron generator affects only the URL.
    this.entries = this.scope.getContext().getJournal().getEntries(this.localJreq);
    // The parameters derive the rchron generator from the current generator and both requests, and
    // it replaces urlgen.
    urlgen = params.getRchronRequestUrlGenerator(urlgen, stickyJreq, this.localJreq);
    this.entriesUrl = urlgen.view(params.getRchronRequestEntriesUrlType());
  }
  
  //
  // UTILITY METHODS
  //
  
  private final boolean canBeReusedForSingle(final StandardQueryParameters params, 
      final TractionId id, final Entry main) 
  {
    // Reuse needs a main entry with the same ID and no forced refresh. Example: the main entry is
    // X, the request is for X, and no refresh is forced, so the decision passes to the request
    // compatibility check.
    if (main == null || !main.getTractionId().equals(id) || params.forceRefreshSingleEntry()) {
      return false;
    }
    
    // The main entry is only reused if it was loaded with a compatible volume and renderer.
    if (areCompatible(main.getJournalRequest(), this.localJreq)) {
      return true;
    }
    
    return false;
  }
  
  private final boolean canBeUsedForMessage(final StandardQueryParameters params, 
      final String messageId, final Entry main) 
  {
    // Exact main entries are rejected outright, and message IDs are compared with Objects.equals.
    if (main == null || main.isExact() || !Objects.equals(messageId, main.getMessageId()) 
        || params.forceRefreshSingleEntry()) 
    {
      return false;
    }
    
    if (areCompatible(main.getJournalRequest(), this.localJreq)) {
      return true;
    }
    
    return false;
  }
  
  protected static final boolean areCompatible(final CJournalRequest entryJreq, 
      final CJournalRequest localJreq) 
  {
    // Volume and comment volume are compared with ==, and the renderer with Objects.equals, so two
    // null renderers count as equal. Example: same volume, same comment volume and both renderers
    // null gives true.
    if (entryJreq.getVolume() == localJreq.getVolume() && 
        entryJreq.getCommentVolume() == localJreq.getCommentVolume() && 
        Objects.equals(entryJreq.getRenderer(), localJreq.getRenderer())) 
    {
      return true;
    }
    
    return false;
  }
  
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
   * Callers change the copy returned by copy(), never the URL object the generator hands back
   * directly.
   */
  private final TractionUrl urlCopy() {
    return this.urlgen.getUrl(this.context()).copy();
  }
  
  public static final EntryIterator getSingletonOrEmptyIterator(final Entry singleEntry) {
    // Passes 0 as the second constructor argument, the position where buildForNameReferences
    // passes the source iterator's sort order.
    return (singleEntry != null) 
        ? new CollectionEntryIterator(Collections.singletonList(singleEntry), 0) 
        : EntryIterator.EMPTY_ENTRY_ITERATOR;
  }
  
}
