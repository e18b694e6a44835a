/*
 * Runs a background document tracker operation for one search engine. The request names the
 * engine, an operation type and a set of document scopes, and the view crawls those documents to
 * give each one a new tracker status: needs index, needs update, needs remove or pending verify.
 * Each scope string is resolved into a DocumentScope, with permission checks along the way, and
 * the scope asks the view for a Crawler; several crawlers are combined into a MultiCrawler. A
 * crawl first purges the crawler's target ids from the tracker, unless a server setting skips that
 * step. It then passes each document through a CrawlTracker, which tests index eligibility and
 * commits the collected ids in batches, with retries. Verify then compares the pending ids with
 * the ids the search engine reports as searchable, and moves each id to indexed, needs index or
 * needs remove.
 */
package com.bralatix.sdk.search;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Iterators;
import com.bralatix.sdk.Attachment;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.DocumentLoadFailedException;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.File;
import com.bralatix.sdk.GenericNotFoundMessageException;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.TractionException;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.iter.AttachmentIterator;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.FileUtil;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.ThreadLocalData;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.TractionView;
import com.bralatix.sdk.view.ViewAssembly;
import com.bralatix.search.shared.view.SearchIndexer;
import com.tractionsoftware.commons.util.CollectionsUtil;
import com.tractionsoftware.commons.util.ObjectsUtil;
import com.tractionsoftware.commons.util.ThreadsUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Only requests the server makes to itself are served. The constructor reads every parameter up
 * front, so a bad request fails before the tracker is changed.
 */
public final class DocumentTrackerOperationView extends TractionView {
  
  /**
   * URL parameter names read by the constructor and getCrawler. The scope parameter is a
   * comma-separated list whose items may be a type name, a document id, or project: followed by a
   * project name or id.
   */
  public static final String PARAM_NAME_ENGINE_NAME = "engine";
  public static final String PARAM_NAME_OPERATION_TYPE = "op";
  public static final String PARAM_NAME_DOCUMENT_SCOPES = "documentScope";
  
  /**
   * Resolved once in the constructor. The engine, the tracker operations and their events object
   * are shared by every crawl, status update and completion event in this run.
   */
  private final SearchEngine engine;
  private final DocumentTrackerOperations.Type opType;
  private final DocumentTrackerOperations trackerOps;
  private final DocumentTrackerOperations.OperationEvents opEvents;
  
  /**
   * Resolved form of one scope string. Crawlers are inner classes that need this view's context
   * and engine, so a scope asks the view to build its crawler instead of building it itself.
   */
  private static interface DocumentScope {
    public Crawler createCrawler(DocumentTrackerOperationView view);
  }
  
  /**
   * Collects the tracked ids visited since the last commit and writes them to the tracker with one
   * setStatus call per status. The sets drop duplicates, so an id visited twice within one batch
   * is written once.
   */
  private static class CollectedCrawledTrackedDocumentIds {
    
    /**
     * Picks the collector for the target status. NEEDS_INDEX and NEEDS_UPDATE get a second set for
     * metadata-only documents, written as NEEDS_METADATA_INDEX or NEEDS_METADATA_UPDATE; every
     * other status keeps both kinds in one set.
     */
    public final static CollectedCrawledTrackedDocumentIds createInstance(DocumentStatus newStatus) {
      CollectedCrawledTrackedDocumentIds ids;
      switch(newStatus) {
      case NEEDS_INDEX:
        ids = new CollectedCrawledTrackedDocumentIdsWithMetadataStatus(DocumentStatus.NEEDS_INDEX, DocumentStatus.NEEDS_METADATA_INDEX);
        break;
      case NEEDS_UPDATE:
        ids = new CollectedCrawledTrackedDocumentIdsWithMetadataStatus(DocumentStatus.NEEDS_UPDATE, DocumentStatus.NEEDS_METADATA_UPDATE);
        break;
      default:
        // Other statuses have no concept of metadata-only.
        ids = new CollectedCrawledTrackedDocumentIds(newStatus);
        break;
      }
      return ids;
    }
    
    private final DocumentStatus newStatus;
    private final Set<TrackedDocumentId> contentIds = new HashSet<>();
    
    protected CollectedCrawledTrackedDocumentIds(DocumentStatus newStatus) {
      this.newStatus = newStatus;
    }
    
    public final String toDebugString() {
      return debugName() + ":" + newStatus + " (" + size() + " documents)";
    }
    
    /**
     * One document can yield several tracked ids, and all of them are added.
     */
    public final void addContent(Document document) {
      contentIds.addAll(TrackedDocumentId.createInstances(document));
    }
    
    public void addMetadata(Document document) { 
      // Without a separate metadata status, metadata-only documents
      //   are collected as content.
      addContent(document);
    }
    
    public int size() {
      return contentIds.size();
    }
    
    public boolean isEmpty() {
      return contentIds.isEmpty();
    }
    
    /**
     * Ids are cleared only after setStatus returns, so a failed call leaves the batch intact and a
     * retry resends the same ids.
     */
    public void commitAndClear(Context c,
        DocumentTracker t) throws SearchEngineDocumentTrackerModificationException {
      if (!contentIds.isEmpty()) {
        t.setStatus(contentIds, newStatus, null);
        contentIds.clear();
      }
    }
    
    protected String debugName() {
      return "CollectedCrawledTrackedDocumentIds";
    }
  }
  
  /**
   * Keeps metadata-only ids apart from content ids so each group can receive its own status.
   */
  private static final class CollectedCrawledTrackedDocumentIdsWithMetadataStatus
    extends CollectedCrawledTrackedDocumentIds {
    
    private final DocumentStatus metadataStatus;
    private final Set<TrackedDocumentId> metadataIds = new HashSet<>();
    
    private CollectedCrawledTrackedDocumentIdsWithMetadataStatus(DocumentStatus newStatus,
        DocumentStatus metadataStatus) {
      super(newStatus);
      this.metadataStatus = metadataStatus;
    }
    
    @Override
    public final void addMetadata(Document document) {
      metadataIds.addAll(TrackedDocumentId.createInstances(document));
    }
    
    @Override
    public final int size() {
      // Counts both sets, so CrawlTracker's batch limit applies to content and metadata ids
      // together. For example, 200 content ids plus 50 metadata ids reach the limit of 250.
      return super.size() + metadataIds.size();
    }
    
    @Override
    public final boolean isEmpty() {
      return super.isEmpty() && metadataIds.isEmpty();
    }
    
    @Override
    public final void commitAndClear(Context c, DocumentTracker t)
        throws SearchEngineDocumentTrackerModificationException {
      // Content ids are written first. If the metadata write then fails, the content set is
      // already cleared, so a retry resends only the metadata ids.
      super.commitAndClear(c, t);
      if (!metadataIds.isEmpty()) {
        t.setStatus(metadataIds, metadataStatus, null);
        metadataIds.clear();
      }
    }
    
    @Override
    protected String debugName() {
      return "CollectedCrawledTrackedDocumentIdsWithMetadataStatus";
    }
  }
  
  /**
   * Receives every document visited during one crawl, asks the engine whether each may be indexed,
   * and batches the eligible ids. It also sends a progress event every 100 visits. It records
   * whether a tracker write failed, which suppresses the final flush and lets later errors end the
   * crawl. It is used in try-with-resources so that close flushes the last partial batch.
   */
  private static final class CrawlTracker
      implements AutoCloseable {
    
    /**
     * Progress is reported every 100 visits, a batch is committed once it holds 250 ids, and a
     * failing commit is tried up to five times.
     */
    private final static int VISITS_BETWEEN_OPERATIONS_CHECK_IN = 100;
    private final static int COMMIT_BATCH_SIZE = 250;
    private final static int MAX_COMMIT_ATTEMPTS = 5;
    
    private final Context context;
    private final DocumentTracker tracker;
    private final DocumentStatus newStatus;
    private final DocumentTrackerOperations.OperationEvents operationEvents;
    private final CollectedCrawledTrackedDocumentIds waitingBatch;
    private Consumer<File> fileCallback;
    private int totalDocumentsVisitedCount;
    /**
     * Visit count at which the next progress event is sent; it moves up by 100 each time it is
     * reached.
     */
    private int totalDocumentsVisitedCountNextCheckPoint = VISITS_BETWEEN_OPERATIONS_CHECK_IN;
    /**
     * Set when getting an eligibility status or committing a batch fails. close and
     * rethrowIfCommitFailure both read it.
     */
    private boolean hadCommitFailure = false;
    
    private CrawlTracker(Context context, DocumentTracker tracker, DocumentStatus newStatus) {
      this(context, tracker, newStatus, null);
    }
    
    private CrawlTracker(Context context, DocumentTracker tracker, DocumentStatus newStatus,
        DocumentTrackerOperations.OperationEvents operationEvents) {
      this.context = context;
      this.tracker = tracker;
      this.newStatus = newStatus;
      // Without events, log-only events are used, so onVisit and the retry loop never need a null
      // check.
      this.operationEvents = ObjectUtils.getIfNull(operationEvents, DocumentTrackerOperations.LOG_ONLY_OPERATION_EVENTS);
      this.waitingBatch = CollectedCrawledTrackedDocumentIds.createInstance(newStatus);
    }
    
    final SearchEngine engine() {
      return tracker.getEngine();
    }
    
    /**
     * Builds the file-traversal callback once and reuses it. A file is tracked only when isFile is
     * true; folders count toward the visit total but never enter a batch.
     */
    public final Consumer<File> asFileCallback() {
      if (fileCallback == null) {
        fileCallback = new Consumer<File>() {
          @Override
          public final String toString() {
            return "file callback for " + CrawlTracker.this;
          }
          @Override
          public final void accept(File file) {
            CrawlTracker.this.onVisit(file, file.isFile());
          }
        };
      }
      return fileCallback;
    }

    @Override
    public final String toString() {
      return "CrawlTracker for " + engine() + " => " + newStatus;
    }
    
    
    /**
     * Entry point for documents visited directly, such as entries and attachments. These are
     * always treated as eligible for tracking.
     */
    public final SearchEngine.DocumentIndexEligibilityTestResult onVisit(Document document) {
      return onVisit(document, true);
    }
    
    public final int getTotalDocumentsVisited() {
      return totalDocumentsVisitedCount + waitingBatch.size();
    }
    
    /**
     * Flushes ids left over from a batch smaller than 250. After a failed commit the remaining ids
     * are dropped instead, so close does not raise a second tracker error on top of the one
     * already thrown.
     */
    @Override
    public final void close() throws SearchEngineDocumentTrackerModificationException {
      if (!hadCommitFailure) {
        // In case documents were added since last full batch
        if (!waitingBatch.isEmpty()) {
          waitingBatch.commitAndClear(context, tracker);
        }
      }
    }
    
    /**
     * Counts the visit first, so untracked folders are counted too. For a trackable document, the
     * engine's eligibility result picks the set: INCLUDE adds content ids, INCLUDE_METADATA_ONLY
     * adds metadata ids, and any other status adds nothing. A batch that has become full is
     * committed right after the add. Untracked visits report INCLUDE without asking the engine.
     */
    private final SearchEngine.DocumentIndexEligibilityTestResult onVisit(Document document, boolean eligibleForTracking) {
      
      totalDocumentsVisitedCount++;
      
      SearchEngine.DocumentIndexEligibilityTestResult result;
      if (eligibleForTracking) {
  
        result = getAndApplyIndexExclusionStatus(document);
        switch(result.getStatus()) {
        case INCLUDE:
          waitingBatch.addContent(document);
          commitAndClearBatchIfReady();
          break;
        case INCLUDE_METADATA_ONLY:
          waitingBatch.addMetadata(document);
          commitAndClearBatchIfReady();
          break;
        default:
          // Eligibility filter or indexed status settled this
          break;
        }
      } else {
        result = SearchEngine.INDEX_EXCLUSION_STATUS_INCLUDE;
      }
  
      // The equality test works because the count rises by exactly one per call. With a step of
      // 100, events fire at visits 100, 200, 300 and so on.
      if (totalDocumentsVisitedCount == totalDocumentsVisitedCountNextCheckPoint) {
        totalDocumentsVisitedCountNextCheckPoint += VISITS_BETWEEN_OPERATIONS_CHECK_IN;
        operationEvents.onVisitDocument(document);
      }
      return result;
    }
    
    /**
     * The engine applies the status itself through the tracker, so a tracker error here is treated
     * like a commit failure. The flag is set, and the checked exception is wrapped so it can pass
     * through file callbacks and iterators.
     */
    private final SearchEngine.DocumentIndexEligibilityTestResult getAndApplyIndexExclusionStatus(Document document) {
      try {
        return tracker.getEngine().getAndApplyIndexExclusionStatus(document, tracker);
      } catch (SearchEngineDocumentTrackerModificationException e) {
        // Tracker is unavailable or suffering problems
        hadCommitFailure = true;
        throw new TractionRuntimeException(e);
      }
    }
    
    /**
     * Retries a full batch up to MAX_COMMIT_ATTEMPTS times. Each failure is logged, reported to
     * the events with its attempt number, and followed by a ten-second sleep; later errors are
     * added as suppressed to the first one. For example, failures on attempts 1 and 2 followed by
     * success on attempt 3 clear the error, and the crawl goes on after about 20 seconds. Five
     * failures mean five sleeps, after which the flag is set and the method throws, ending the
     * whole crawl.
     */
    private final void commitAndClearBatchIfReady() {
      
      if (waitingBatch.size() >= COMMIT_BATCH_SIZE) {
        
        int commitAttempts = 1;
        SearchEngineDocumentTrackerModificationException error = null;
        while (commitAttempts <= MAX_COMMIT_ATTEMPTS) {
          try {
            waitingBatch.commitAndClear(context, tracker);
            // Drops any earlier failure once a commit succeeds, so the check after the loop does
            // not throw.
            error = null;
            break;
          }
          catch (SearchEngineDocumentTrackerModificationException e) {
            Debug.logError(e,
                "Failed to commit crawled document batch " + waitingBatch.toDebugString() +
                " (attempt #" + commitAttempts + ")");
            if (error == null) {
              error = e;
            } else {
              error.addSuppressed(e);
            }
          }
          operationEvents.onCommitFailure(error, commitAttempts++);
          ThreadsUtil.tryToSleep(10_000L);
        }

        if (error != null) {
          // Failed to commit documents; set flag to skip future attempts and
          //   throw exception here to cease all crawl processing.
          hadCommitFailure = true;
          throw new TractionRuntimeException(
              "Failed to commit document tracker operation batch after " +
                  MAX_COMMIT_ATTEMPTS + " attempts.",
              error);
        }
      }
    }
  }
  
  /**
   * Scope for a whole supported document type; it is built only after a server admin check.
   */
  private static final class SupportedTypeScope implements DocumentScope {
    private final DocumentTracker.SupportedDocumentType type;
    
    private SupportedTypeScope(DocumentTracker.SupportedDocumentType type) {
      this.type = type;
    }
    
    @Override
    public final Crawler createCrawler(DocumentTrackerOperationView view) {
      return view.createCrawlerForSupportedType(type);
    }
  }
  
  private static final class SingleEntryScope implements DocumentScope {
    private final Entry entry;
    
    private SingleEntryScope(Entry entry) {
      this.entry = entry;
    }

    @Override
    public final Crawler createCrawler(DocumentTrackerOperationView view) {
      return view.createCrawlerForSingleEntry(entry);
    }
  }
  
  /**
   * A folder gets a crawler for everything beneath it; any other file gets a crawler for that file
   * alone.
   */
  private static final class SingleFileScope implements DocumentScope {
    private final File file;
    
    private SingleFileScope(File file) {
      this.file = file;
    }
    
    @Override
    public final Crawler createCrawler(DocumentTrackerOperationView view) {
      if (file.isDirectory()) {
        return view.createCrawlerForSingleFolder(file);
      } else {
        return view.createCrawlerForSingleFile(file);
      }
    }
  }
  
  private static final class SingleAttachmentScope implements DocumentScope {
    private final Attachment attachment;
    
    private SingleAttachmentScope(Attachment attachment) {
      this.attachment = attachment;
    }
    
    @Override
    public final Crawler createCrawler(DocumentTrackerOperationView view) {
      return view.createCrawlerForSingleAttachment(attachment);
    }
  }
  
  /**
   * Scope for the entries, attachments and, optionally, share folders of a set of projects. The
   * options and the share flag go straight to the view's factory.
   */
  private static final class ProjectDocumentScope implements DocumentScope {
    private final Set<Project> projects;
    private final CrawlEntriesOptions entriesOptions;
    private final boolean projectShares;
    
    private ProjectDocumentScope(Set<Project> projects,
        CrawlEntriesOptions entriesOptions, boolean projectShares) {
      this.projects = projects;
      this.entriesOptions = entriesOptions;
      this.projectShares = projectShares;
    }
    
    @Override
    public final Crawler createCrawler(DocumentTrackerOperationView view) {
      return view.createCrawlerForSingleProject(projects, entriesOptions, projectShares);
    }
  }
  
  /**
   * Which parts of an entry a crawl visits. At least one of entries and attachments must be
   * chosen, or the constructor throws IllegalArgumentException. ALL visits everything;
   * ATTACHMENTS_AND_SHARE skips the entries themselves but still visits their attachments and
   * share folders.
   */
  private static final class CrawlEntriesOptions {
    private final static CrawlEntriesOptions ALL
      = new CrawlEntriesOptions(true, true, true);
    private final static CrawlEntriesOptions ATTACHMENTS_AND_SHARE
      = new CrawlEntriesOptions(false, true, true);
    
    private final boolean entries;
    private final boolean attachments;
    private final boolean entryShareFolders;
    
    private CrawlEntriesOptions(boolean entries, boolean attachments, boolean entryShareFolders) {
      if (!entries && !attachments)
        throw new IllegalArgumentException();
      this.entries = entries;
      this.attachments = attachments;
      this.entryShareFolders = entryShareFolders;
    }
    public final boolean includeEntries() {
      return entries;
    }
    public final boolean includeAttachments() {
      return attachments;
    }
    public final boolean includeEntryShareFolders() {
      return entryShareFolders;
    }
    /**
     * Returns this when share folders are already off, so no new instance is made.
     */
    public final CrawlEntriesOptions withoutEntryShareFiles() {
      if (entryShareFolders) {
        return new CrawlEntriesOptions(entries, attachments, false);
      } else {
        return this;
      }
    }
  }
  
  /**
   * The four operations a crawl target supports. crawlAndSetStatus calls
   * removeCrawlTargetDocuments before crawl. Verify then reads the target's tracked ids with a
   * given status, and the ids the search engine holds for the same target.
   */
  private static interface Crawler {
    public void removeCrawlTargetDocuments(DocumentTracker tracker) throws SearchEngineDocumentTrackerModificationException;
    public void crawl(CrawlTracker tracker) throws SearchEngineDocumentTrackerModificationException;
    public Set<TrackedDocumentId> getMatchingTrackedDocumentIds(DocumentTracker tracker, DocumentStatus status);
    public Iterator<TrackedDocumentId> getMatchingSearchableDocumentIds();
  }
  
  /**
   * A null or empty set, a set containing * or all, or a set naming every supported type means a
   * full crawl, which needs server admin. Otherwise each scope is resolved only for the permission
   * checks made during resolution, and the resolved scopes are discarded.
   */
  public static final void checkDocumentScopesX(Context c, Set<String> documentScopes)
      throws AuthenticationException {
    
    if (containsAllDocumentTypes(documentScopes)) {
      // Crawling all document types requires server admin.
      c.getSecurityManager().checkServerAdminX();
      return;
    }
    
    // Each resolved scope checks its own permissions.
    for (String documentScope : documentScopes) {
      checkDocumentScopeX(c, documentScope);
    }
  }
  
  /**
   * Resolution throws AuthenticationException when the caller lacks the needed admin right, and a
   * not-found message for a scope it cannot resolve.
   */
  public static final void checkDocumentScopeX(Context c, String documentScope)
      throws AuthenticationException {
    getResolvedDocumentScope(c, documentScope);
  }
  
  /**
   * Sets the given status on every file under a directory, using its own CrawlTracker with no
   * events. A tracker error wrapped during traversal is unwrapped so callers see the checked
   * exception. The closing flush runs before the catch block.
   */
  public static final void setStatusOnChildren(File directory, DocumentTracker tracker,
      DocumentStatus status) throws SearchEngineDocumentTrackerModificationException {
    try (CrawlTracker crawlTracker = new CrawlTracker(directory.getContext(), tracker, status)) {
      FileUtil.safelyTraverseChildren(directory, crawlTracker.asFileCallback());
    } catch (TractionRuntimeException e) {
      Throwable cause = e.getCause();
      if (cause instanceof SearchEngineDocumentTrackerModificationException) {
        throw (SearchEngineDocumentTrackerModificationException)cause;
      }
      throw e;
    }
  }
  
  /**
   * Compares the ids pending verification with the ids the search engine reports. Each searchable
   * id found in pendingVerified is removed from that set and marked INDEXED. Ids left in
   * pendingVerified were crawled but are not searchable, so they become NEEDS_INDEX. Searchable
   * ids that were not pending become NEEDS_REMOVE when the option is on. For example, pending {A,
   * B, C} with searchable A, C, D gives A and C INDEXED, B NEEDS_INDEX and D NEEDS_REMOVE. This
   * call empties the caller's pendingVerified set.
   */
  public static final void processPendingVerify(Context c, DocumentTracker tracker, Set<TrackedDocumentId> pendingVerified,
      DocumentTrackerOperations.OperationEvents operationEvents, Supplier<Iterator<TrackedDocumentId>> getMatchingSearchableDocumentIds,
      boolean removeSearchableNonExistentDocuments) throws SearchEngineDocumentTrackerModificationException {
    
    operationEvents.onStatusUpdate("Comparison Phase; retrieving IDs of indexed documents from document tracker.");
    
    Iterator<TrackedDocumentId> matchingSearchableIds = getMatchingSearchableDocumentIds.get();
    if (matchingSearchableIds == null) {
      // Failed to retrieve matching document IDs; exception has already been logged.
      return;
    }
    
    final Set<TrackedDocumentId> searchableButNotFound;
    if (removeSearchableNonExistentDocuments) {
      searchableButNotFound = new HashSet<>();
    } else {
      // Searchable documents without a tracked counterpart are not collected.
      searchableButNotFound = null;
    }
    
    TrackedDocumentId trackedId;
    
    // Progress is reported every 500 ids read from the search engine.
    final long VERIFICATION_ATTEMPTS_BETWEEN_PROGRESS_EVENTS = 500;
    long verifiedAsIndexedCount = 0;
    long verificationAttemptCount = 0;
    long verificationAttemptCountNextCheckPoint = VERIFICATION_ATTEMPTS_BETWEEN_PROGRESS_EVENTS;
    
    final Set<TrackedDocumentId> verifyAsIndexed = new HashSet<>();
    
    try {
      while (matchingSearchableIds.hasNext()) {
        trackedId = matchingSearchableIds.next();
        // remove both tests membership and shrinks the pending set, so the set ends up holding
        // only ids never seen as searchable.
        if (pendingVerified.remove(trackedId)) {
          verifiedAsIndexedCount++;
          verifyAsIndexed.add(trackedId);
        } else if (searchableButNotFound != null) {
          searchableButNotFound.add(trackedId);
        }

        verificationAttemptCount++;
        if (verificationAttemptCount == verificationAttemptCountNextCheckPoint) {
          operationEvents.onStatusUpdate("Comparison Phase; Last Document: " +
              trackedId.getId() + "; verified " + verifiedAsIndexedCount + " of " +
                verificationAttemptCount + " candidates)");
          verificationAttemptCountNextCheckPoint += VERIFICATION_ATTEMPTS_BETWEEN_PROGRESS_EVENTS;
        }
      }
    } catch (RuntimeException e) {
      // E.g., a remote query failed.
      Debug.logError(e, "Failed to retrieve all searchable document IDs from " + tracker.getEngine());
      // If reading the searchable ids fails partway, no status is written, not even for ids
      // already matched, so the crawled ids keep PENDING_VERIFY.
      return;
    }
    
    Debug.extsearch.println("verify looked at ", verificationAttemptCount, " documents from ", tracker.getEngine().getName());
    
    // Whatever is still pending was crawled but not found as searchable.
    final Set<TrackedDocumentId> existButNotIndexed = pendingVerified;

    // Each group is written with one setStatus call and then cleared. The counts are taken before
    // clearing because the log lines at the end need them.
    if (!verifyAsIndexed.isEmpty()) {
      operationEvents.onStatusUpdate("Comparison Phase (verified " + verifiedAsIndexedCount + " of " +
          verificationAttemptCount + " candidates)");
      tracker.setStatus(verifyAsIndexed, DocumentStatus.INDEXED);
      verifyAsIndexed.clear();
      operationEvents.onStatusUpdate("Comparison Phase Complete (verified " + verifiedAsIndexedCount + " of " +
          verificationAttemptCount + " candidates)");      
    }

    final int existButNotIndexedCount, searchableButNotFoundCount;

    existButNotIndexedCount = existButNotIndexed.size();
    if (existButNotIndexedCount > 0) {
      operationEvents.onStatusUpdate(
          "Enqueue Missing Documents Phase (" + existButNotIndexed.size() + ")");
      tracker.setStatus(existButNotIndexed, DocumentStatus.NEEDS_INDEX);
      operationEvents.onStatusUpdate(
          "Enqueue Missing Documents Phase Complete (" + existButNotIndexed.size() + ")");
      existButNotIndexed.clear();
    }

    // -1 marks that untracked searchable ids were not collected, so the > 0 checks below skip both
    // the removal and its log line.
    searchableButNotFoundCount = searchableButNotFound == null ? -1 : searchableButNotFound.size();
    if (searchableButNotFoundCount > 0) {
      if (Debug.extsearch.enabled()) {
        for (TrackedDocumentId tid : searchableButNotFound) {
          Debug.extsearch.println(tid, " is searchable, but not known as indexed. Needs remove.");
        }
      }
      operationEvents.onStatusUpdate(
          "Remove Untracked Searchable Documents Phase; (" + searchableButNotFound.size() + ")");
      tracker.setStatus(searchableButNotFound, DocumentStatus.NEEDS_REMOVE);
      operationEvents.onStatusUpdate(
          "Remove Untracked Searchable Documents Phase Complete; (" + searchableButNotFound.size() + ")");
      searchableButNotFound.clear();
    }

    if (existButNotIndexedCount > 0) {
      Debug.logInfo(i18n.core(
        "extsearch_admin_verify_document_added_count_message",
        new String[]{String.valueOf(existButNotIndexedCount)}));
    }
    if (searchableButNotFoundCount > 0) {
      Debug.logInfo(i18n.core("extsearch_admin_verify_document_removed_count_message",
          new String[]{String.valueOf(searchableButNotFoundCount)}));
    }
    // The logged total is the number of searchable ids that matched a pending id.
    Debug.logInfo(i18n.core("extsearch_admin_verify_total_count_message",
          new String[]{String.valueOf(verifiedAsIndexedCount)}));
  }   

  /**
   * Tries the scope string in a fixed order: a supported document type name (needs server admin),
   * an id whose type name is a single character naming a supported type, an id starting with f:,
   * and project: followed by a project name or id. The first match wins, and each branch makes its
   * own permission check before returning.
   */
  private static final DocumentScope getResolvedDocumentScope(Context c, String documentScope)
      throws AuthenticationException, MessageException {
    
    // First check for supported document scope and verify permissions
    DocumentType sdkType = ServerConfiguration.getInstance().getSearchFactory().getDocumentType(documentScope);
    if (sdkType != null) {
      DocumentTracker.SupportedDocumentType forSdkType = DocumentTracker.SupportedDocumentType.getFromSdkType(sdkType);
      // A document type the tracker does not support falls through to the id checks.
      if (forSdkType != null) {
        c.getSecurityManager().checkServerAdminX();
        return new SupportedTypeScope(forSdkType);
      }
    }
    
    // Check for docIds if the documentScope isn't a supported document type.
    String typeNamePrefix = DocumentType.getDocumentTypeName(documentScope);
    if (StringUtils.isNotBlank(typeNamePrefix) && typeNamePrefix.length() == 1) {
      DocumentTracker.SupportedDocumentType fromTypeNamePrefix =
          DocumentTracker.SupportedDocumentType.getFromChar(typeNamePrefix.charAt(0));
      if (fromTypeNamePrefix != null) {
        // Permission failures keep their type so callers can tell them apart from an unresolvable
        // scope; any other failure becomes not-found, with the cause attached.
        try {
          return getResolvedDocumentScopeForSingleDocument(c, fromTypeNamePrefix, documentScope);
        } catch (AuthenticationException e) {            
          throw e;
        } catch (Exception e) {
          throw new GenericNotFoundMessageException(documentScope, e);
        }
      }
    }
    
    // Plain file document IDs
    if (documentScope.startsWith("f:")) { 
      try {
        Document document = c.getJournal()
            .getDocument(documentScope, c.createCleanJournalRequest());
        // A document that is not a file, or a file that matches no plain-file rule, falls through
        // to the project: check and then to not-found.
        if (document instanceof File) {
          DocumentScope fromFile = getResolvedDocumentScopeForPlainFile((File)document);
          if (fromFile != null) {
            return fromFile;
          }
        }
      } catch (AuthenticationException e) {
        throw e;
      } catch (Exception e) {
        throw new GenericNotFoundMessageException(
            "Unrecognized document scope '" + documentScope + "'.");
      }
    }
    
    if (documentScope.startsWith("project:")) {
      return getResolvedDocumentScopeForSingleProject(c, documentScope.substring("project:".length()));
    }
    
    throw new GenericNotFoundMessageException("Unrecognized document scope '" + documentScope + "'.");
  }

  /**
   * Loads the document by id and checks that it matches the type its prefix named. ENTRY and
   * ATTACHMENT require admin of the owning project. An attachment-prefixed id may also load a
   * valid file that belongs to an entry, which becomes a file scope. Any other type, PROJECT_SHARE
   * included, must be a valid file and requires admin of the file's project. A mismatch throws
   * IllegalArgumentException, which the caller turns into not-found.
   */
  private static final DocumentScope getResolvedDocumentScopeForSingleDocument(Context c, DocumentTracker.SupportedDocumentType type,
      String documentId) throws AuthenticationException, DocumentLoadFailedException {
    
    Document document = c.getJournal().getDocument(documentId, c.createCleanJournalRequest());
    switch(type) {
      case ENTRY:
        if (document instanceof Entry) {
          Entry entry = (Entry)document;
          c.getSecurityManager().checkAdminX(entry.getTractionId().getProject());
          return new SingleEntryScope(entry);
        } else {
          throw new IllegalArgumentException("Unrecognized entry type document " + document);
        }

      case ATTACHMENT:
        if (document instanceof Attachment) {
          Attachment attachment = (Attachment)document;
          c.getSecurityManager().checkAdminX(attachment.getTractionId().getProject());
          return new SingleAttachmentScope(attachment);
        } else if ((document instanceof File) && ((File)document).isValid()) {
          // Files under an entry's attachments
          File file = (File) document;
          Entry entry = file.getOwningEntry(c.createCleanJournalRequest());
          if (entry != null) {
            c.getSecurityManager().checkAdminX(entry.getTractionId().getProject());
            return new SingleFileScope(file);
          }
        }
        throw new IllegalArgumentException("Unrecognized attachment type document " + document);
        
      case PROJECT_SHARE:
      default:
        if (document instanceof File && document.isValid()) {
          File file = (File)document;
          c.getSecurityManager().checkAdminX(file.getProject());
          return new SingleFileScope(file);
        } else {
          throw new IllegalArgumentException("Invalid file?");
        }
    }
  }
  
  /**
   * Maps a file path to a scope. The share root and the attachments root, with or without a
   * trailing slash, stand for a whole type and need server admin. A file tied to an entry may be
   * that entry's attachments root or the folder holding its share. A project's attachments root
   * maps to a crawl of that project's attachments and shares. Anything else returns null so the
   * caller keeps looking.
   */
  private static final DocumentScope getResolvedDocumentScopeForPlainFile(File file) throws AuthenticationException {
    
    final Context c = file.getContext();
    final String path = file.getPath();
    
    if ("/db/share/".equals(path) || "/db/share".equals(path)) {
      c.getSecurityManager().checkServerAdminX();
      return new SupportedTypeScope(DocumentTracker.SupportedDocumentType.PROJECT_SHARE);
    }
    
    if ("/db/attachments/".equals(path) || "/db/attachments".equals(path)) {
      c.getSecurityManager().checkServerAdminX();
      return new SupportedTypeScope(DocumentTracker.SupportedDocumentType.ATTACHMENT);
    }
    
    Entry entry;
    try {
      entry = file.getOwningEntry(c.createCleanJournalRequest());
    }
    catch (JournalException e) {
      // Log a warning and give the user an explanation.
      Debug.logWarning(Debug.extsearch, e,
          "Unexpected problem trying to resolve document scope for the file " + file);
      throw new MessageException("Unexpected problem trying to resolve document scope for the file " +
          file.getPath());
    }
    
    if (entry != null) {      
      DocumentScope forFileWithEntry = getResolvedDocumentScopeForFileWithEntry(file, entry);
      if (forFileWithEntry != null) {
        return forFileWithEntry;
      }
    }
    
    Project project = file.getProject();
    if (project != null) {
      try {
        File attachmentsRoot = project.getAttachmentsRoot(c);
        // A null attachments root does not return here, so the file then resolves to the project
        // scope below, after the project admin check.
        if (attachmentsRoot != null && !attachmentsRoot.equals(file)) {
          return null; // Other parts of the path may be mapped (or defaulted)
        }
      }
      catch (DocumentLoadFailedException e) {
        throw new MessageException("Unexpected problem trying to resolve document scope for the file " +
          file.getPath());
      }
      c.getSecurityManager().checkAdminX(project);
      // The project's attachments root is crawled as the project's attachments and shares.
      return new ProjectDocumentScope(ImmutableSet.of(project), CrawlEntriesOptions.ATTACHMENTS_AND_SHARE, false);
    }
    
    return null;
  }
  
  /**
   * Returns an entry scope when the file is the entry's attachments root or the folder holding its
   * share, and null otherwise. Load failures and runtime errors, such as a missing share, become a
   * MessageException that names the file path; a MessageException passes through unchanged.
   */
  private static final DocumentScope getResolvedDocumentScopeForFileWithEntry(File file, Entry entry)
      throws AuthenticationException {
    
    file.getContext();
    
    // The entry's attachments root
    try {
      if (file.equals(entry.getAttachmentsRoot())) {
        return new SingleEntryScope(entry);
      }
    } catch (MessageException e) {
      throw e;
    } catch (DocumentLoadFailedException | RuntimeException e) {
      throw new MessageException("Unexpected problem trying to resolve document scope for the file " +
          file.getPath());
    }
    
    // The parent folder of the entry's share
    try {
      if (entry.getShare().getParent().equals(file)) {
        return new SingleEntryScope(entry);
      }
    } catch (MessageException e) {
      throw e;
    } catch (DocumentLoadFailedException | RuntimeException e) {
      throw new MessageException("Unexpected problem trying to resolve document scope for the file " +
          file.getPath());
    }
    
    return null;
  }
  
  /**
   * Loads the project by id or name and requires admin of it. The scope covers all of the
   * project's entries, attachments and entry share folders, plus the project's own share.
   */
  private static final DocumentScope getResolvedDocumentScopeForSingleProject(Context c, String projectNameOrId)
      throws AuthenticationException {
    Project project = c.getSdkFactory().createProjectFromIdOrName(projectNameOrId);
    c.getSecurityManager().checkAdminX(project);
    return new ProjectDocumentScope(ImmutableSet.of(project),
        CrawlEntriesOptions.ALL, true);
  }  
  
  /**
   * The crawl reads through the volume set here; EntriesCrawler adds a project restriction on top
   * of this request.
   */
  private static final JournalRequest getJournalRequestForCrawl(Context c, SearchEngine engine) {
    // Start from the request used for indexing.
    JournalRequest jreq = SearchIndexer.getJournalRequestForIndexing(c, engine);
    jreq.setVolume('t');
    return jreq;
  }
  
  /**
   * Returns a set the caller may change. A HashSet or CopyOnWriteArraySet is returned as is, so
   * changes reach that same object; another collection is copied, and any other iterable is
   * drained into a new HashSet. processPendingVerify and MultiCrawler both change the set they get
   * back.
   */
  @SuppressWarnings("unchecked")
  private static final <T> Set<T> getReadWriteSet(final Iterable<T> iter) {
    if (iter instanceof HashSet || iter instanceof CopyOnWriteArraySet) {
      return (Set<T>)iter;
    } else if (iter instanceof Collection) {
      return new HashSet<T>((Collection<T>)iter);
    }
    final Set<T> set = new HashSet<T>();
    CollectionsUtil.addFromIterable(iter, set);
    return set;
  }
  
  /**
   * Null or empty means every type, and so do * and all. Otherwise every supported type's SDK name
   * must be present, so naming all types but one returns false.
   */
  private static final boolean containsAllDocumentTypes(Set<String> documentScopes) {
    if (CollectionsUtil.isNullOrEmpty(documentScopes)) {
      return true;
    }
    if (documentScopes.contains("*") || documentScopes.contains("all")) {
      return true;
    }
    for (DocumentTracker.SupportedDocumentType type : DocumentTracker.SupportedDocumentType.values()) {
      if (!documentScopes.contains(type.getSdkType().getName())) {
        return false;
      }
    }
    return true;
  }
  
  /**
   * Base for crawlers that iterate entries through the crawl journal request; subclasses may
   * narrow the request, as EntriesCrawler does by project.
   */
  private abstract class AbstractEntriesOrProjectShareRootCrawler implements Crawler {
    protected final EntryIterator getEntries() {
      return context.getJournal().getEntries(getEntriesJournalRequest());
    }
    protected CJournalRequest getEntriesJournalRequest() {
      return getJournalRequestForCrawl();
    }
  }
  
  /**
   * Crawl over every document type. It empties the whole tracker first, then visits all entries
   * with their attachments and share folders, and then everything under the project share root.
   * Verify reads every tracked id with the status and every searchable document.
   */
  private final class AllCrawler extends AbstractEntriesOrProjectShareRootCrawler {
    
    private AllCrawler() { }
    
    @Override
    public final void removeCrawlTargetDocuments(DocumentTracker tracker) throws SearchEngineDocumentTrackerModificationException {
      tracker.clear();
    }
    
    @Override
    public final void crawl(CrawlTracker crawlTracker)
        throws SearchEngineDocumentTrackerModificationException {
      crawlEntriesAndSetStatus(crawlTracker, getEntries(), CrawlEntriesOptions.ALL);
      crawlProjectShareAndSetStatus(crawlTracker);
    }
    
    @Override
    public final Set<TrackedDocumentId> getMatchingTrackedDocumentIds(DocumentTracker tracker,
        DocumentStatus status) {
      return getReadWriteSet(tracker.getTrackedIds(status));
    }

    @Override
    public final Iterator<TrackedDocumentId> getMatchingSearchableDocumentIds() {
      try {
        return engine.getSearchConnector().getAllSearchableDocuments(context, opEvents);
      } catch (Exception e) {
        throw new TractionRuntimeException(e);
      }
    }
  }
  
  /**
   * Search parameters that match a document's tracked ids exactly: one literal documentid term per
   * id, joined with OR, in the advanced syntax, with templates included. For example, two ids give
   * two terms and one OR.
   */
  private final class SingleDocumentQueryParameters extends SearchQuery.AbstractParameters {
    
    private final Set<TrackedDocumentId> ids;
    
    private SingleDocumentQueryParameters(Set<TrackedDocumentId> ids) {
      this.ids = ids;
    }

    @Override
    public final String getQuery() {
      return StringUtil.join(getQueries(), " OR ");
    }

    private final Iterator<String> getQueries() {
      return ids.stream().map(this::createQueryString).iterator();
    }

    private final String createQueryString(TrackedDocumentId id) {
      return engine.getQueryHelper().createLiteralFieldScopedQueryTerm("documentid", id.getId());
    }

    @Override
    public final String getQueryType() {
      return "adv";
    }
    
    @Override
    public final boolean includeTemplates() {
      return true;
    }
  }
  
  /**
   * Crawler for a single document. Removal and matching work on all the tracked ids built from
   * that document; if any of those ids has the status, every one of them is returned.
   */
  private abstract class SingleDocumentCrawler<D extends Document> implements Crawler {
    protected final D document;
    
    protected SingleDocumentCrawler(D document) {
      this.document = document;
    }
    
    @Override
    public final void removeCrawlTargetDocuments(DocumentTracker tracker) throws SearchEngineDocumentTrackerModificationException {
      for (TrackedDocumentId id : TrackedDocumentId.createInstances(document)) {
        tracker.remove(id.getId());
      }
    }
    
    @Override
    public final void crawl(CrawlTracker crawlTracker) throws SearchEngineDocumentTrackerModificationException {
      crawlDocument(crawlTracker);
    }

    @Override
    public final Set<TrackedDocumentId> getMatchingTrackedDocumentIds(DocumentTracker tracker,
        DocumentStatus status) {
      Set<TrackedDocumentId> ret = new HashSet<>();
      for (TrackedDocumentId id : TrackedDocumentId.createInstances(document)) {
        if (tracker.hasStatus(id.getId(), status)) {
          ret.addAll(TrackedDocumentId.createInstances(document));
        }
      }
      return ret;
    }
    
    protected abstract void crawlDocument(CrawlTracker crawlTracker) throws SearchEngineDocumentTrackerModificationException;
    
    /**
     * Search engine failures are wrapped unchecked; the view's getMatchingSearchableDocumentIds
     * catches them and returns null.
     */
    @Override
    public final Iterator<TrackedDocumentId> getMatchingSearchableDocumentIds() {
      try {
        return engine.getSearchConnector().getSearchableDocuments(context, params(), opEvents);
      } catch (Exception e) {
        throw new TractionRuntimeException(e);
      }
    }
    
    private final SearchQuery.Parameters params() {
      return createSingleDocumentQueryParameters(document);
    }
  }
  
  private final class SingleAttachmentCrawler extends SingleDocumentCrawler<Attachment> {
    SingleAttachmentCrawler(Attachment attachment) {
      super(attachment);
    }
    
    @Override
    protected final void crawlDocument(CrawlTracker crawlTracker) throws SearchEngineDocumentTrackerModificationException {
      crawlTracker.onVisit(document);
    }
  }
  
  private final class SingleFileCrawler extends SingleDocumentCrawler<File> {
    SingleFileCrawler(File file) {
      super(file);
    }
    
    @Override
    protected final void crawlDocument(CrawlTracker crawlTracker) throws SearchEngineDocumentTrackerModificationException {
      crawlTracker.onVisit(document);
    }
  }
  
  /**
   * Crawler for one entry, its attachments and its share folder. Attachment ids are found by a
   * shared prefix: the attachment type character, a colon, the entry's fqid and an at sign.
   */
  private final class SingleEntryCrawler implements Crawler {
    /**
     * Regex query on the document id that matches the escaped prefix followed by anything, limited
     * to attachment types. Escaping keeps characters in the fqid from acting as regex syntax.
     */
    private final SearchQuery.Parameters fileIdsParams = new SearchQuery.AbstractParameters() {
      private final static String DOCUMENT_ID_ESCAPE_SEQUENCE_REPLACEMENT = "\\\\$1";
      @Override
      public final String getQuery() {
        return "documentid:/" + getEscapedDocumentId() + ".*/";
      }
      @Override
      public final String getQueryType() {
        return "adv";
      }
      @Override
      public final String getTypes() {
        return DocumentTracker.SupportedDocumentType.ATTACHMENT.getTypesQueryFilter();
      }
      private final String getEscapedDocumentId() {
        return FILE_ID_ESCAPE_REGEX_SEARCH_PATTERN.matcher(
            getBaseFileId()).replaceAll(DOCUMENT_ID_ESCAPE_SEQUENCE_REPLACEMENT);
      }
    };
    private final Entry entry;
    SingleEntryCrawler(Entry entry) {
      this.entry = entry;
    }
    @Override
    public final void removeCrawlTargetDocuments(DocumentTracker tracker) throws SearchEngineDocumentTrackerModificationException {
      // The entry's attachments are removed by prefix query first, then the entry's own ids; the
      // supplier builds its iterator when the tracker asks for it.
      tracker.remove(getAttachmentsQuery());
      tracker.remove(() -> {
        return TrackedDocumentId.createInstances(entry).stream().map(TrackedDocumentId::getId).iterator();
      });
    }
    @Override
    public final void crawl(CrawlTracker crawlTracker) throws SearchEngineDocumentTrackerModificationException {
      crawlEntryAndSetStatus(crawlTracker, CrawlEntriesOptions.ALL, entry);
    }
    @Override
    public final Set<TrackedDocumentId> getMatchingTrackedDocumentIds(DocumentTracker tracker,
        DocumentStatus status) {
      // Combines the tracked attachments that have the prefix and the status with whichever of the
      // entry's own ids have the status.
      Set<TrackedDocumentId> ret = getReadWriteSet(tracker.getTrackedIds(getAttachmentsQuery().andWithStatus(status)));
      for (TrackedDocumentId id : TrackedDocumentId.createInstances(entry)) {
        if (tracker.hasStatus(id.getId(), status)) {
          ret.add(id);
        }
      }
      return ret;
    }
    @Override
    public final Iterator<TrackedDocumentId> getMatchingSearchableDocumentIds() {
      Iterator<TrackedDocumentId> fileIdsIter;
      try {
        fileIdsIter = engine.getSearchConnector().getSearchableDocuments(context, fileIdsParams, opEvents);
      } catch (Exception e) {
        throw new TractionRuntimeException(e);
      }
      Iterator<TrackedDocumentId> entryIdIter;
      try {
        entryIdIter = engine.getSearchConnector().getSearchableDocuments(context, params(), opEvents);
      } catch (Exception e) {
        throw new TractionRuntimeException(e);
      }
      // Both connector calls are made here, before either iterator is read. Entry ids come first
      // in the result, then attachment ids.
      return Iterators.concat(entryIdIter, fileIdsIter);
    }
    private final SearchQuery.Parameters params() {
      return createSingleDocumentQueryParameters(entry);
    }
    private final DocumentTrackerQuery getAttachmentsQuery() {
      return DocumentTrackerQuery.getInstance()
          .andWithType(DocumentTracker.SupportedDocumentType.ATTACHMENT)
          .andWithDocumentIdPrefix(getBaseFileId());
    }
    private final String getBaseFileId() {
      return String.valueOf(DocumentTracker.SupportedDocumentType.ATTACHMENT.getChar()) + ':' +
          entry.getTractionId().getFqid() + '@';
    }
  }
  
  /**
   * Crawler for one supported type. Its search matches everything (*:* in the simple syntax),
   * limited by the type's filter and without templates; its tracker query matches by type.
   */
  private final class DocumentTypeCrawler extends AbstractEntriesOrProjectShareRootCrawler {
    private final SearchQuery.Parameters params = new SearchQuery.AbstractParameters() {
      @Override
      public final String getQuery() {
        return "*:*";
      }
      @Override
      public final String getQueryType() {
        return "s";
      }
      @Override
      public final String getTypes() {
        return type.getTypesQueryFilter();
      }
      @Override
      public final boolean includeTemplates() {
        return false;
      }
    };
    private final DocumentTracker.SupportedDocumentType type;
    private DocumentTypeCrawler(DocumentTracker.SupportedDocumentType type) {
      this.type = type;
    }
    @Override
    public final void removeCrawlTargetDocuments(DocumentTracker tracker) throws SearchEngineDocumentTrackerModificationException {
      tracker.remove(getTypeQuery());
    }
    @Override
    public final void crawl(CrawlTracker crawlTracker) throws SearchEngineDocumentTrackerModificationException {
      // Entries use every option; attachments skip the entries themselves but keep attachments and
      // share folders; project shares walk the share root. A type with no case here crawls
      // nothing.
      switch(type) {
      case ENTRY:
        crawlEntriesAndSetStatus(crawlTracker, getEntries(), CrawlEntriesOptions.ALL);
        break;
      case ATTACHMENT:
        crawlEntriesAndSetStatus(crawlTracker, getEntries(), CrawlEntriesOptions.ATTACHMENTS_AND_SHARE);
        break;
      case PROJECT_SHARE:
        crawlProjectShareAndSetStatus(crawlTracker);
        break;
      }
    }
    @Override
    public final Set<TrackedDocumentId> getMatchingTrackedDocumentIds(DocumentTracker tracker,
        DocumentStatus status) {
      return getReadWriteSet(tracker.getTrackedIds(getTypeQuery().andWithStatus(status)));
    }
    @Override
    public final Iterator<TrackedDocumentId> getMatchingSearchableDocumentIds() {
      try {
        return engine.getSearchConnector().getSearchableDocuments(context, params, opEvents);
      } catch (Exception e) {
        throw new TractionRuntimeException(e);
      }
    }
    private final DocumentTrackerQuery getTypeQuery() {
      return DocumentTrackerQuery.getInstance().andWithType(type);
    }
  }
  
  /**
   * Crawler for entries and/or attachments, optionally limited to a set of projects. The limit
   * appears three times: in the journal request, in the tracker query, and as a p filter on the
   * search.
   */
  private final class EntriesCrawler extends AbstractEntriesOrProjectShareRootCrawler {
    private final SearchQuery.Parameters params = new SearchQuery.AbstractParameters() {
      @Override
      public final String getQuery() {
        return "*:*";
      }
      @Override
      public final String getQueryType() {
        return "s";
      }
      @Override
      public final List<? extends SearchFilter> getFilters() {
        // With no projects there is no filter, so the search covers every project.
        if (CollectionsUtil.isNullOrEmpty(projects)) {
          return null;
        }
        return ImmutableList.of(new SimpleSearchFilter(
            SearchFilter.createAnyEncoding(
                "p",
                getProjectIdStrings())));
      }
      @Override
      public final String getTypes() {
        // The chosen types become a comma-joined list of each type's query filter; entries plus
        // attachments give both filters separated by a comma.
        final Set<DocumentTracker.SupportedDocumentType> types;
        if (options.includeEntries()) {
          if (options.includeAttachments()) {
            types = ImmutableSet.of(DocumentTracker.SupportedDocumentType.ENTRY, DocumentTracker.SupportedDocumentType.ATTACHMENT);
          } else {
            types = ImmutableSet.of(DocumentTracker.SupportedDocumentType.ENTRY);
          }
        } else if (options.includeAttachments()) {
          types = ImmutableSet.of(DocumentTracker.SupportedDocumentType.ATTACHMENT);
        } else {
          types = null;
        }
        if (types == null) {
          return null;
        } else {
          return StringUtil.join(Iterables.transform(types, DocumentTracker.SupportedDocumentType::getTypesQueryFilter), ',');
        }
      }
      @Override
      public final boolean includeTemplates() {
        return false;
      }
    };
    private final CrawlEntriesOptions options;
    private final Set<Project> projects;
    
    private EntriesCrawler(CrawlEntriesOptions options) {
      this(options, null);
    }
    
    private EntriesCrawler(CrawlEntriesOptions options, Set<Project> projects) {
      this.options = options;
      this.projects = projects;
    }
    
    @Override
    public final void removeCrawlTargetDocuments(DocumentTracker tracker) throws SearchEngineDocumentTrackerModificationException {
      tracker.remove(getDocumentTrackerQuery());
    }
    @Override
    public final void crawl(CrawlTracker crawlTracker) throws SearchEngineDocumentTrackerModificationException {
      crawlEntriesAndSetStatus(crawlTracker, getEntries(), options);
    }
    @Override
    public final Set<TrackedDocumentId> getMatchingTrackedDocumentIds(DocumentTracker tracker,
        DocumentStatus status) {
      return getReadWriteSet(tracker.getTrackedIds(getDocumentTrackerQuery().andWithStatus(status)));
    }
    private final DocumentTrackerQuery getDocumentTrackerQuery() {
      DocumentTrackerQuery query = DocumentTrackerQuery.getInstance();
      if (options.includeEntries()) {
        if (options.includeAttachments()) {
          query = query.andWithAnyType(EnumSet.of(DocumentTracker.SupportedDocumentType.ENTRY, DocumentTracker.SupportedDocumentType.ATTACHMENT));
        } else {
          query = query.andWithType(DocumentTracker.SupportedDocumentType.ENTRY);
        }
      } else {
        query = query.andWithType(DocumentTracker.SupportedDocumentType.ATTACHMENT); 
      }
      // A null project set leaves the query unrestricted; a non-null set is passed on as it is.
      if (projects != null) {
        query = query.andWithAnyProject(projects);
      }
      return query;
    }
    @Override
    public final Iterator<TrackedDocumentId> getMatchingSearchableDocumentIds() {
      try {
        return engine.getSearchConnector().getSearchableDocuments(context, params, opEvents);
      } catch (Exception e) {
        throw new TractionRuntimeException(e);
      }
    }
    @Override
    protected CJournalRequest getEntriesJournalRequest() {
      JournalRequest jreq = getJournalRequestForCrawl();
      // Narrows the entry iteration to the chosen projects when a project set is present.
      if (projects != null) {
        jreq.setProjects(projects);
      }
      return jreq;
    }
    /**
     * The iterable is lazy: each iterator maps the current projects to their ids as strings, for
     * use in the p filter.
     */
    private final Iterable<String> getProjectIdStrings() {
      return new Iterable<String>() {
        @Override
        public final String toString() {
          return "project ID strings";
        }
        @Override
        @Nonnull
        public final Iterator<String> iterator() {
          return projects.stream().map(Project::getId).map(String::valueOf).iterator();
        }
      };
    }
  }
   
  /**
   * Crawler for a folder and everything beneath it. Tracker removal and lookups use the folder's
   * ids as prefixes, and the search uses an escaped regex that matches each folder id followed by
   * anything.
   */
  private final class SingleFolderCrawler implements Crawler {
    private final SearchQuery.Parameters params = new SearchQuery.AbstractParameters() {
      @Override
      public final String getQuery() {
        return StringUtil.join(getQueries(), " OR ");
      }
      @Override
      public final String getQueryType() {
        return "adv";
      }
      private final Iterator<String> getQueries() {
        return TrackedDocumentId.createInstances(folder).stream().map(this::createQueryString).iterator();
      }
      private final String createQueryString(TrackedDocumentId id) {
        return "documentid:/" + getEscapedId(id) + ".*/";
      }
      private final String getEscapedId(TrackedDocumentId id) {
        return FILE_ID_ESCAPE_REGEX_SEARCH_PATTERN.matcher(id.getId()).replaceAll("\\\\$1");
      }
    };
    
    private final File folder;
    
    private SingleFolderCrawler(File folder) {
      this.folder = folder;
    }
    
    @Override
    public final void removeCrawlTargetDocuments(DocumentTracker tracker) throws SearchEngineDocumentTrackerModificationException {
      for (TrackedDocumentId id : TrackedDocumentId.createInstances(folder)) {
        tracker.removeByIdPrefix(id.getId());
      }
    }
    
    @Override
    public final void crawl(CrawlTracker crawlTracker) throws SearchEngineDocumentTrackerModificationException {
      // Only the files beneath the folder are visited. Traversal uses the shared file callback, so
      // subfolders are counted but not tracked.
      crawlChildrenAndSetStatus(crawlTracker, folder);
    }
    
    @Override
    public final Set<TrackedDocumentId> getMatchingTrackedDocumentIds(DocumentTracker tracker,
        DocumentStatus status) {
      // Matches the status AND any of the folder's id prefixes; the prefixes are OR-ed together
      // first.
      DocumentTrackerQuery query = DocumentTrackerQuery.getInstance().andWithStatus(status);
      DocumentTrackerQuery idQuery = DocumentTrackerQuery.getInstance();
      for (TrackedDocumentId id : TrackedDocumentId.createInstances(folder)) {
        idQuery = idQuery.orWithDocumentIdPrefix(id.getId());
      }
      query = query.and(idQuery);
      return getReadWriteSet(tracker.getTrackedIds(query));
    }
    
    @Override
    public final Iterator<TrackedDocumentId> getMatchingSearchableDocumentIds() {
      try {
        return engine.getSearchConnector().getSearchableDocuments(context, params, opEvents);
      } catch (Exception e) {
        throw new TractionRuntimeException(e);
      }
    }
  }
  
  /**
   * Runs several crawlers as one, in list order. All of them share the same CrawlTracker, so
   * batching and counts span every crawler.
   */
  private static final class MultiCrawler implements Crawler {
    private final Collection<? extends Crawler> crawlers;
    
    private MultiCrawler(Collection<? extends Crawler> crawlers) {
      this.crawlers = crawlers;
    }
    
    @Override
    public final void removeCrawlTargetDocuments(DocumentTracker tracker) throws SearchEngineDocumentTrackerModificationException {
      for (Crawler crawler : crawlers) {
        crawler.removeCrawlTargetDocuments(tracker);
      }
    }
    
    @Override
    public final void crawl(CrawlTracker crawlTracker) throws SearchEngineDocumentTrackerModificationException {
      for (Crawler crawler : crawlers) {
        crawler.crawl(crawlTracker);
      }
    }

    @Override
    public final Set<TrackedDocumentId> getMatchingTrackedDocumentIds(DocumentTracker tracker,
        DocumentStatus status) {
      // Merges into the first crawler's set, which getReadWriteSet may have returned as the
      // tracker's own set. With no crawlers the result is null.
      Set<TrackedDocumentId> ret = null;
      for (Crawler crawler : crawlers) {
        Set<TrackedDocumentId> set = crawler.getMatchingTrackedDocumentIds(tracker, status);
        if (ret == null) {
          ret = set;
        } else {
          ret.addAll(set);
        }
      }
      return ret;
    }

    @Override
    public final Iterator<TrackedDocumentId> getMatchingSearchableDocumentIds() {
      // Lazy: each crawler's search runs only when the previous iterator is used up. A later
      // crawler's failure therefore surfaces during iteration, where processPendingVerify catches
      // it.
      return Iterators.concat(crawlers.stream()
          .map(Crawler::getMatchingSearchableDocumentIds).iterator());
    }
  }
  
  /**
   * Matches one regex-special character at a time; the group lets a replacement refer to that
   * character as $1.
   */
  private final static Pattern FILE_ID_ESCAPE_REGEX_SEARCH_PATTERN;
  static {
    // Escapes the characters that are special in the engine's /regex/ document id queries:
    // anchors, wildcards and quantifiers, brackets, braces, parentheses, alternation, backslash
    // and the slash delimiter.
    String options = StringUtil.join(
        Stream.of("^", "$", "*", ".", "+", "?", "|", "(", ")", "[", "]", "{", "}", "\\", "/")
            .map(Pattern::quote).iterator(), '|');
    // Quoting each character and grouping the alternation means a replacement of a backslash plus
    // $1 escapes exactly that character; for example, x+y becomes x\+y.
    FILE_ID_ESCAPE_REGEX_SEARCH_PATTERN =
        Pattern.compile("(" + options + ")");
  }
  
  /**
   * Any request the server did not make to itself gets not-found. A missing engine name, an
   * unknown engine, or a missing or unknown op value each throw a MessageException before any
   * crawl starts.
   */
  public DocumentTrackerOperationView(ViewAssembly assembly) {
    super(assembly);
    
    if (!context.getRequest().isSelfInduced()) {
      throw new GenericNotFoundMessageException();
    }
    
    String engineName = SimpleProperties.loadString(context.getUrl(), PARAM_NAME_ENGINE_NAME);
    if (StringUtils.isBlank(engineName)) {
      throw new MessageException("No engine was specified for this document tracker operation task.");
    }
    engine = ServerConfiguration.getInstance().getSearchFactory().getSearchEngine(engineName);
    if (engine == null){
      throw new MessageException("The '" + engineName + "' search engine could not be found for this document tracker operation task.");
    }
    
    String opTypeStr = SimpleProperties.loadString(context.getUrl(), PARAM_NAME_OPERATION_TYPE, null);
    // Parsing yields null for a missing or unmatched name, which is handled just below.
    opType = ObjectsUtil.enumFromString(DocumentTrackerOperations.Type.class, opTypeStr, null);
    if (opType == null) {
      throw new MessageException("Missing or unrecognized operation type " + opTypeStr + ".");
    }
    
    trackerOps = engine.getTrackerOperations(context);
    opEvents = trackerOps.getOperationEvents();
    
    forceAllProjects(this);
  }
  
  @Override
  public final void generate() {
    // The whole operation runs synchronously inside view generation.
    runTask();
  }

  @Override
  public final int getVolumeIndex() {
    return 0;
  }
  
  private final JournalRequest getJournalRequestForCrawl() {
    return getJournalRequestForCrawl(context, engine);
  }
  
  /**
   * Draft preview is switched on for the crawl and restored when the resource closes. Tracker
   * modification failures are logged and end the task; other exceptions propagate.
   */
  private final void runTask() {
    // Run with draft preview mode on so draft versions are visible to the crawl.
    try (Resource modification = context.changeDraftPreviewMode(true)) {
      runTaskImpl();
    } catch (SearchEngineDocumentTrackerModificationException e) {
      Debug.logError(e, "Failed to perform " + opType.name().toLowerCase() + " for " + engine.getName() + " search engine");
    }
  }
    
  private final void runTaskImpl() throws SearchEngineDocumentTrackerModificationException {
    // RESET_ADD sets NEEDS_INDEX, RESET_UPDATE sets NEEDS_UPDATE, RESET_REMOVE sets NEEDS_REMOVE,
    // and VERIFY crawls with PENDING_VERIFY and then compares.
    switch(opType) {
    case RESET_ADD:
      reset();
      break;
    case VERIFY:
      verify();
      break;
    case RESET_UPDATE:
      update();
      break;
    case RESET_REMOVE:
      remove();
      break;
    }
  }
  
  /**
   * Each operation wrapper publishes the tracker operations as thread status details while it
   * runs. In finally it removes them and sends onOperationComplete, so completion is reported even
   * when the crawl throws.
   */
  private final void reset() throws SearchEngineDocumentTrackerModificationException {
    ThreadLocalData.addStatusDetails(trackerOps);
    try {
      resetImpl();
    } finally {
      ThreadLocalData.removeStatusDetails();
      opEvents.onOperationComplete();
    }
  }
  
  private final void verify() throws SearchEngineDocumentTrackerModificationException {
    ThreadLocalData.addStatusDetails(trackerOps);
    try {
      verifyImpl();
    } finally {
      ThreadLocalData.removeStatusDetails();
      opEvents.onOperationComplete();
    }
  }
  
  private final void update() throws SearchEngineDocumentTrackerModificationException {
    ThreadLocalData.addStatusDetails(trackerOps);
    try {
      updateImpl();
    } finally {
      ThreadLocalData.removeStatusDetails();
      opEvents.onOperationComplete();
    }
  }
  
  private final void remove() throws SearchEngineDocumentTrackerModificationException {
    ThreadLocalData.addStatusDetails(trackerOps);
    try {
      removeImpl();
    } finally {
      ThreadLocalData.removeStatusDetails();
      opEvents.onOperationComplete();
    }
  }
  
  private final void resetImpl() throws SearchEngineDocumentTrackerModificationException {
    crawlAndSetStatus(getCrawler(), DocumentStatus.NEEDS_INDEX);
  }
  
  private final void updateImpl() throws SearchEngineDocumentTrackerModificationException {
    crawlAndSetStatus(getCrawler(), DocumentStatus.NEEDS_UPDATE);
  }
  
  private final void removeImpl() throws SearchEngineDocumentTrackerModificationException {
    crawlAndSetStatus(getCrawler(), DocumentStatus.NEEDS_REMOVE);
  }
    
  /**
   * Order matters. The crawl must finish marking PENDING_VERIFY before the tracker is asked for
   * ids with that status. The search engine is queried only later, through the supplier, inside
   * processPendingVerify. Untracked searchable ids are marked for removal.
   */
  private final void verifyImpl() throws SearchEngineDocumentTrackerModificationException {
    final Crawler crawler = getCrawler(); 
    crawlAndSetStatus(crawler, DocumentStatus.PENDING_VERIFY);
    final DocumentTracker tracker = engine.tracker();
    processPendingVerify(context, tracker,
        crawler.getMatchingTrackedDocumentIds(tracker, DocumentStatus.PENDING_VERIFY),
        opEvents, () -> getMatchingSearchableDocumentIds(crawler), true);
  }
  
  /**
   * A null return tells processPendingVerify to stop without changing any status; the error is
   * logged here.
   */
  private final Iterator<TrackedDocumentId> getMatchingSearchableDocumentIds(Crawler crawler) {
    try {
      opEvents.onStatusUpdate("Comparison Phase; retrieving IDs of indexed documents from search engine.");
      return crawler.getMatchingSearchableDocumentIds();
    } catch (Exception e) {
      Debug.logError(Debug.extsearch, e, "Failed to retrieve all searchable document IDs from " + engine);
      return null;
    }
  }
  
  /**
   * Purges the crawler's target ids from the tracker unless a setting skips it, then crawls and
   * returns the visit count. The long-running modification events bracket the purge, and the catch
   * also sends the after event on failure. A tracker exception wrapped in a Traction or runtime
   * exception is unwrapped and rethrown as itself.
   */
  private final int crawlAndSetStatus(Crawler crawler, DocumentStatus newStatus)
      throws SearchEngineDocumentTrackerModificationException {
    
    Debug.extsearch.println(
        "SearchAdmin: setting ", newStatus, " for all content for ", 
        engine.getName(), " (", crawler, ").");
    opEvents.onBeforeLongRunningTrackerModification();
    
    int count;
    final DocumentTracker tracker = engine.tracker();
    try (CrawlTracker crawlTracker =
            new CrawlTracker(context, tracker, newStatus, opEvents)) {
      
      // If the setting for skipping removal is set for this document status, the crawl
      //   target documents are not purged before the crawl.
      if (skipCrawlTargetDocumentStatusRemoval(newStatus)) {
        Debug.logInfo("Skipping document status removal for " + newStatus + " crawl.");
      } else {
        crawler.removeCrawlTargetDocuments(tracker);
      }
      opEvents.onAfterLongRunningTrackerModification();
      crawler.crawl(crawlTracker);
      count = crawlTracker.getTotalDocumentsVisited();
    } catch (TractionException | TractionRuntimeException e) {
      opEvents.onAfterLongRunningTrackerModification();
      Throwable cause = e.getCause();
      if (cause instanceof SearchEngineDocumentTrackerModificationException) {
        throw (SearchEngineDocumentTrackerModificationException)cause;
      } else {
        throw e;
      }
    }
  
    Debug.extsearch.println("SearchAdmin: setting ", newStatus, " complete: ", count);
    return count;
  }
  
  /**
   * The setting name joins its parts with underscores around the lower-cased status; NEEDS_INDEX,
   * for example, reads extsearch_crawl_needs_index_skip_status_removal. It defaults to false.
   */
  private final boolean skipCrawlTargetDocumentStatusRemoval(DocumentStatus newStatus) {
    return context.getServer().getSettings()
        .getBooleanProperty(String.join("_", "extsearch_crawl", newStatus.name().toLowerCase(), "skip_status_removal"), false);
  }
  
  /**
   * Reads the comma-separated scopes; a full set gives AllCrawler. Otherwise each scope is
   * resolved into a crawler: several crawlers become a MultiCrawler, and a single one is returned
   * alone. Any resolution failure, a permission failure included, becomes not-found naming the
   * scope.
   */
  private final Crawler getCrawler() {
    Set<String> documentScopes = new HashSet<>();
    SimpleProperties.loadListSingleProperty(context.getUrl(), PARAM_NAME_DOCUMENT_SCOPES, documentScopes, true, ",");
    if (containsAllDocumentTypes(documentScopes)) {
      return new AllCrawler();
    }
    
    Crawler forAllEntries;
    
    // When both the entry and the attachment type names are listed, one all-entries crawler goes
    // first. Resolved scopes that produce an EntriesCrawler are then skipped, since that crawler
    // already covers them.
    if (documentScopes.contains(DocumentTracker.SupportedDocumentType.ENTRY.getSdkType().getName()) &&
        documentScopes.contains(DocumentTracker.SupportedDocumentType.ATTACHMENT.getSdkType().getName())) {
      forAllEntries = new EntriesCrawler(CrawlEntriesOptions.ALL);
    } else {
      forAllEntries = null;
    }
    
    DocumentScope scope;
    Crawler crawler;
    List<Crawler> crawlers = new ArrayList<>();
    
    if (forAllEntries != null) {
      crawlers.add(forAllEntries);
    }
    
    for (String documentScope : documentScopes) {
      try {
        scope = getResolvedDocumentScope(context, documentScope);
        crawler = scope.createCrawler(this);
      } catch (Exception e) {
        throw new GenericNotFoundMessageException(
            "Failed to resolve document scope " + documentScope, e);
      }
      if (forAllEntries != null && (crawler instanceof EntriesCrawler)) {
        continue; // Already included crawler to get all entries.
      }
      crawlers.add(crawler);
    }
    
    if (crawlers.size() > 1) {
      return new MultiCrawler(crawlers);
    }
    // The list cannot be empty here. The scope set is non-empty, and each scope either adds a
    // crawler, throws, or is skipped only when the all-entries crawler is already in the list.
    return crawlers.getFirst();
  }
   
  private final Crawler createCrawlerForSupportedType(DocumentTracker.SupportedDocumentType type) {
    return new DocumentTypeCrawler(type);
  }
  
  private final Crawler createCrawlerForSingleEntry(Entry entry) {
    return new SingleEntryCrawler(entry);
  }
  
  private final Crawler createCrawlerForSingleFolder(File file) {
    return new SingleFolderCrawler(file);
  }
  
  private final Crawler createCrawlerForSingleFile(File file) {
    return new SingleFileCrawler(file);
  }
  
  private final Crawler createCrawlerForSingleAttachment(Attachment attachment) {
    return new SingleAttachmentCrawler(attachment);
  }
  
  /**
   * Without shares, only the entries crawler is returned. With shares, each project's valid share
   * folder gets a folder crawler after it. A share that is invalid or fails to load is skipped
   * with a warning, and the project's entries are still crawled.
   */
  private final Crawler createCrawlerForSingleProject(Set<Project> projects,
      CrawlEntriesOptions options, boolean projectShares) {
    Crawler forEntries = new EntriesCrawler(options, projects);
    if (projectShares) {
      ArrayList<Crawler> composite = new ArrayList<>(projects.size() + 1);
      composite.add(forEntries);
      for (Project project : projects) {
        File folder;
        try {
          folder = project.getShare(context);
          if (!folder.isValid()) {
            continue;
          }
        } catch (Exception e) {
          Debug.logWarning(Debug.extsearch, e,
              "Failed to load share folder for space " + project);
          continue;
        }
        composite.add(new SingleFolderCrawler(folder));
      }
      return new MultiCrawler(composite);
    } else {
      return forEntries;
    }
  }

  private final SearchQuery.Parameters createSingleDocumentQueryParameters(Document document) {
    return new SingleDocumentQueryParameters(TrackedDocumentId.createInstances(document));
  }

  private final void crawlChildrenAndSetStatus(CrawlTracker crawlTracker, File root) {
    FileUtil.safelyTraverseChildren(root, crawlTracker.asFileCallback());
  }

  /**
   * Each entry is crawled in turn; a commit failure thrown while crawling one entry ends the loop.
   */
  private final void crawlEntriesAndSetStatus(CrawlTracker crawlTracker,
      EntryIterator entries, CrawlEntriesOptions options)
          throws SearchEngineDocumentTrackerModificationException {
    while (entries.hasNext()) {
      crawlEntryAndSetStatus(crawlTracker, options, entries.next());
    }
  }

  /**
   * Visits each version of an entry once. The current version is crawled as is. If the current one
   * is not the published version, the published version is then loaded with draft preview off; if
   * it is not the draft, the draft is loaded with draft preview on. For example, a current draft
   * that also has a published version crawls the draft, then the published one. A failure to load
   * a version is logged and skipped, unless a commit has already failed.
   */
  private final void crawlEntryAndSetStatus(CrawlTracker crawlTracker,
      CrawlEntriesOptions options, Entry entry)
          throws SearchEngineDocumentTrackerModificationException {

    boolean currentPublished = false, currentDraft = false;

    if (entry.isCurrentPublished()) {
      crawlEntryAndSetStatusImpl(crawlTracker, options, entry);
      currentPublished = true;
    } else if (entry.isCurrentDraft()) {
      crawlEntryAndSetStatusImpl(crawlTracker, options, entry);
      currentDraft = true;
    }

    if (!currentPublished && entry.hasPublished()) {
      try {
        JournalRequest jreq = entry.getJournalRequest().copy();
        jreq.setDraftPreviewMode(false);
        crawlEntryAndSetStatusImpl(crawlTracker, options, entry.getPublishedVersion(jreq));
      } catch (Exception e) {
        rethrowIfCommitFailure(crawlTracker, e);
        Debug.logWarning(Debug.extsearch, e,
            "Unexpected error attempting to retrieve published version of " + entry);
      }
    }

    if (!currentDraft && entry.hasDraft()) {
      try {
        JournalRequest jreq = entry.getJournalRequest().copy();
        jreq.setDraftPreviewMode(true);
        crawlEntryAndSetStatusImpl(crawlTracker, options, entry.getDraftVersion(jreq));
      } catch (Exception e) {
        rethrowIfCommitFailure(crawlTracker, e);
        Debug.logWarning(Debug.extsearch, e,
            "Unexpected error attempting to retrieve draft version of " + entry);
      }
    }
  }

  private final void crawlProjectShareAndSetStatus(CrawlTracker crawlTracker) {
    crawlChildrenAndSetStatus(crawlTracker, getProjectShareRootDirectory());
  }

  /**
   * Only runtime exceptions are rethrown, because commit and eligibility failures arrive wrapped
   * as TractionRuntimeException; any other exception is left for the caller to log.
   */
  private static void rethrowIfCommitFailure(CrawlTracker crawlTracker, Exception e) {
    // A tracker commit failure ends the crawl instead of being logged and skipped.
    if (crawlTracker.hadCommitFailure && e instanceof RuntimeException) {
      throw (RuntimeException)e;
    }
  }

  /**
   * When the options leave out entries, the entry is still tested for eligibility but is not
   * tracked. An excluded entry skips its attachments and share folder entirely. Otherwise its
   * attachments are visited one by one, and the files of a valid share folder are traversed.
   */
  private final void crawlEntryAndSetStatusImpl(CrawlTracker crawlTracker,
      CrawlEntriesOptions options, Entry entry)
          throws SearchEngineDocumentTrackerModificationException {
    
    SearchEngine.DocumentIndexEligibilityTestResult exclusionStatus;
    if (options.includeEntries()) {
      exclusionStatus = crawlTracker.onVisit(entry);
    } else {
      exclusionStatus = engine.getDocumentIndexEligibilityTestResult(entry);
    }
    
    if (exclusionStatus.wasExcluded()) {
      // Skip contents if an eligibility filter excluded entry
      return;
    }
    
    if (options.includeAttachments()) {
      final AttachmentIterator attachments = entry.getAttachments();
      while (attachments.hasNext()) {
        crawlTracker.onVisit(attachments.next());
      }
    }
    
    // By default, an entry's share folder is included with either iteration
    //   target type, but the option remains for crawler flexibility.
    if (options.includeEntryShareFolders()) {
      try {
        File entryShare = entry.getShare();
        if (entryShare != null && entryShare.isValid()) {
          crawlChildrenAndSetStatus(crawlTracker, entryShare);
        }
      } catch (Exception e) {
          rethrowIfCommitFailure(crawlTracker, e);
          Debug.logWarning(Debug.extsearch, e,
              "Failed to load share folder for entry " + entry);
      }
    }
  }

  /**
   * Loads the share root through the crawl request. Load and permission failures are wrapped
   * unchecked, so they end the crawl.
   */
  private final File getProjectShareRootDirectory() {
    try {
      return context.getJournal().getFile("/db/share", getJournalRequestForCrawl());
    }
    catch (AuthenticationException | DocumentLoadFailedException e) {
      throw new TractionRuntimeException(e);
    }
  }
}
