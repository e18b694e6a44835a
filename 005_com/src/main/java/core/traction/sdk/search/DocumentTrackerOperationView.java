/*
 * Keeps a search engine's document tracker in step with the journal by running one maintenance
 * operation chosen by URL parameters. init accepts only self-induced requests, then reads the
 * engine and operation type and throws if either is missing or unknown. generate runs the
 * operation with draft preview mode on, restoring the previous mode afterwards. Both operations
 * clear the tracker and crawl entries, attachments and share files, setting a status on each
 * indexable document; verify then compares the INDEXED list with what the search connector reports
 * and marks the differences. The static setStatusOnEntry helpers set one entry's status, together
 * with its attachments and share children.
 */
package core.traction.sdk.search;

import com.bralatix.sdk.Attachment;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntryOutOfRangeException;
import com.bralatix.sdk.File;
import com.bralatix.sdk.GenericNotFoundMessageException;
import com.bralatix.sdk.Journal;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.form.StandardDateRange;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.iter.AttachmentIterator;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.search.Document;
import com.bralatix.sdk.search.DocumentStatus;
import com.bralatix.sdk.search.DocumentTracker;
import com.bralatix.sdk.search.DocumentTrackerOperations;
import com.bralatix.sdk.search.DocumentType;
import com.bralatix.sdk.search.SearchEngine;
import com.bralatix.sdk.search.SearchFailedException;
import com.bralatix.sdk.util.FileUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.SearchEntryFormat;
import com.bralatix.sdk.view.TractionView;
import com.bralatix.sdk.view.ViewAssembly;
import com.bralatix.search.EntryType;
import com.bralatix.search.shared.view.SearchIndexer;
import com.tractionsoftware.commons.util.ObjectsUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import tsi.config.ConfigurationManager;

/**
 * Perform the backend work necessary to start an operation that scans all the documents tracked by the
 * {@link DocumentTracker} of the specified {@link SearchEngine} and modifies the index accordingly.
 * <p>
 * Operations:
 * <ul>
 *     <li>RESET -- clear the tracker and set all known documents for indexing
 *     <li>VERIFY -- check the index status of all documents in the tracker and modify the tracker if necessary
 * </ul>
 */
public final class DocumentTrackerOperationView extends TractionView {
  public DocumentTrackerOperationView(ViewAssembly assembly) {
    super(assembly);
  }


  /**
   * URL parameter names read in initFullSettings: the engine value selects an engine from the
   * configured search factory, and op must match a DocumentTrackerOperations.Type constant.
   */
  public static final String PARAM_NAME_ENGINE_NAME = "engine";
  public static final String PARAM_NAME_OPERATION_TYPE = "op";

  /**
   * Number of crawl visits between onBatchComplete signals; for example, with 250 visits the
   * signal fires at visit 100 and visit 200.
   */
  private static final int CRAWLER_BATCH_DOCUMENT_COUNT = 100;

  /**
   * Set by initFullSettings, which throws before init returns if this field or opType would be
   * null, so runTask can dereference both.
   */
  private SearchEngine<?,?> engine; // required
  private DocumentTrackerOperations.Type opType; // required

  /**
   * Message text built by reset and verify from i18n keys; verify wraps each count in bold tags
   * and separates lines with br tags.
   */
  @SuppressWarnings("unused")
  private String controlOutput;

  public static final void setStatusOnEntry(Entry entry, CJournalRequest jreq, DocumentTracker tracker, DocumentStatus status,
                                            boolean includeAttachments, boolean includeSharedFiles) {
    setStatusOnEntry(entry, jreq, tracker, status, includeAttachments, includeSharedFiles, true);
  }

  /**
   * An update is swapped for its original entry; if that load fails, a warning is logged and the
   * update itself is used. When shouldRepeatForPublished is true, a draft or hidden entry also
   * gets its published version updated. A published entry with no current draft in a draft-publish
   * project instead has its draft document ID marked NEEDS_REMOVE. After that the entry, each
   * attachment and every file under its share URL receive the status.
   */
  public static final void setStatusOnEntry(Entry cur, CJournalRequest jreq, DocumentTracker tracker, DocumentStatus status,
                                            boolean includeAttachments, boolean includeSharedFiles, boolean shouldRepeatForPublished) {
    try {
      Context context = jreq.getContext();
      if (cur.isUpdate()) {
        try {
          // Track the original entry instead of the update.
          cur = context.getJournal().getEntry(cur.getOriginalId(), jreq);
        } catch (AuthenticationException | JournalException e) {
          Debug.logWarning(Debug.extsearch, e,"Failed to load original version of entry "+cur.getOriginalId());
        }
      }

      if (shouldRepeatForPublished) {
        if (cur.isDraft() || cur.isHidden()) {
          // Retrieve the finished version as well, if there is one
          setStatusForPublishedVersion(cur, jreq, tracker, status);
        } else {
          // A published entry that still reports a current draft ID is only logged as an error,
          // and nothing is queued for removal.
          TractionId draftId = cur.getCurrentDraftId();
          if (draftId != null) {
            Throwable err = new Throwable("Not using draft mode for indexing "+draftId);
            Debug.logError(err,"This error should be reported to Example Vendor (support@vendor.example)");
          } else {
            // No draft exists here, so the document ID built with the draft flag set is queued for
            // removal in case a stale draft remains in the index.
            TractionId id = cur.getTractionId();
            if (id.getProject().isDraftPublishEnabled()) {
              String draftDocumentId = EntryType.getDocumentId(id, true);
              tracker.setStatus(draftDocumentId, DocumentStatus.NEEDS_REMOVE);
            }
          }
        }
      }

      Debug.extsearch.println("SearchAdmin.setStatusOnEntry: setting status=",status," for ",cur.getDocumentId());
      tracker.setStatus(cur.getDocumentId(), status);
      AttachmentIterator attachments = cur.getAttachments();
      while (attachments.hasNext()) {
        Attachment a = attachments.nextAttachment();
        Debug.extsearch.println("SearchAdmin.setStatusOnEntry: setting status=",status," for ",a.getDocumentId());
        tracker.setStatus(a.getDocumentId(), status);
      }
      // Uses a CrawlTracker with no operations, so files are counted but no batch signals are
      // sent.
      setStatusOnChildren(jreq, cur.getTractionId().getShareURL(null), tracker, status);
    } catch (IOException e) {
      Debug.logError(e, "Unexpected failure setting status on share children ("+
                        cur.getTractionId().getShareURL(null)+")");
    }
  }

  /**
   * Returns early when there is no valid published ID. Otherwise it fetches the entry again with
   * draft preview turned off, both on a copied request and on the context, so that the published
   * version is returned. It then sets status on that version with the repeat flag false, which
   * keeps the two methods from calling each other again.
   */
  private static final void setStatusForPublishedVersion(Entry draftOrHiddenVersion, CJournalRequest jreq, DocumentTracker tracker, DocumentStatus status) {
    TractionId publishedId = draftOrHiddenVersion.getCurrentPublishedId();
    if (publishedId == null || !publishedId.isValid()) {
      // There is no published version.
      return;
    }
    Context context = jreq.getContext();
    JournalRequest modjreq = jreq.copy();
    modjreq.setDraftPreviewMode(false);
    boolean oldDraftPreviewMode = context.setDraftPreviewMode(false);
    try {
      Entry published = context.getJournal().getEntry(draftOrHiddenVersion.getTractionId(), modjreq);
      // Erased entries pass this check even if they are still draft or hidden.
      if ((published.isDraft() || published.isHidden()) && !published.wasErased()) {
        // Expected the published version but still got a draft or hidden one; reported as a warning below.
        throw new MessageException("Tried to get the published version of "+
                                   draftOrHiddenVersion.getTractionId()+" ["+
                                   published.getStatusDisplayName()+"-"+
                                   published.getCurrentPublishedId()+"/"+
                                   published.getCurrentDraftId()+"], but "+
                                   "ended up with a draft or hidden version.");
      }
      setStatusOnEntry(published, modjreq, tracker, status, true, false, false);
    } catch (Exception e) {
      Debug.logWarning(Debug.extsearch, e, "There was a problem retrieving an alternative version of "+
                                      draftOrHiddenVersion.getTractionId());
    }
    // Restores the context's earlier draft preview mode. The catch above takes any Exception, so a
    // failed lookup still reaches this line.
    context.setDraftPreviewMode(oldDraftPreviewMode);
  }

  /**
   * Traversal callback that sets status on each non-directory file and calls onVisit for every
   * node, directories included, so directories also count toward batch signals.
   */
  private static final class SetFileStatus implements FileUtil.FileCallback {

    private final DocumentTracker tracker;
    private final DocumentStatus status;
    private final CrawlTracker crawlTracker;

    public SetFileStatus(DocumentTracker tracker, DocumentStatus status, CrawlTracker crawlTracker) {
      this.tracker = tracker;
      this.status = status;
      this.crawlTracker = crawlTracker;
    }

    @Override
    public void notify(File file, int count) {
      if (!file.isDirectory()) {
        this.tracker.setStatus(file.getDocumentId(), this.status);
      }
      this.crawlTracker.onVisit();
    }

  }

  /**
   * Public form with a CrawlTracker holding no operations, so visits are counted but never
   * signalled.
   */
  public static int setStatusOnChildren(CJournalRequest jreq, String dirpath, DocumentTracker tracker, DocumentStatus status) throws IOException {
    return setStatusOnChildren(jreq, dirpath, tracker, status, new CrawlTracker(null));
  }

  /**
   * Returns whatever safelyTraverseChildren returns; any exception is logged and 0 is returned, so
   * callers get a zero count rather than an exception.
   */
  private static int setStatusOnChildren(CJournalRequest jreq, String dirpath, DocumentTracker tracker, DocumentStatus status, CrawlTracker crawlTracker) throws IOException {
    try {
      return FileUtil.safelyTraverseChildren(jreq.getContext().getJournal(), jreq, dirpath, new SetFileStatus(tracker, status, crawlTracker));
    } catch (Exception e) {
      Debug.logError(e, "Unexpected error during setting status on children of directory "+dirpath);
      return 0;
    }
  }

  @Override
  public final void init(Context context) {
    super.init(context);

    // Only self-induced requests may run this task.
    if (context.getRequest().isSelfInduced()) {
      initFullSettings(context);
    } else {
      throw  new GenericNotFoundMessageException();
    }
  }

  private final void initFullSettings(Context context) {

    // A missing engine parameter yields a null name; whenever the lookup returns null, the task
    // stops with a message.
    String engineName = SimpleProperties.loadString(context.getUrl(), PARAM_NAME_ENGINE_NAME, null);
    this.engine = ConfigurationManager.getSearchFactory().getSearchEngine(engineName);
    if (this.engine == null) {
      throw new MessageException("No engine was specified for this document tracker operation task.");
    }

    String opTypeStr = SimpleProperties.loadString(context.getUrl(), PARAM_NAME_OPERATION_TYPE, null);
    // enumFromString is given null as its default, so a missing or unmatched value ends up in the
    // exception below.
    this.opType = (DocumentTrackerOperations.Type) ObjectsUtil.enumFromString(DocumentTrackerOperations.Type.class, opTypeStr, null);
    if (this.opType == null) {
      throw new MessageException("Missing or unrecognized operation type "+opTypeStr+".");
    }

    forceAllProjects(this);
  }

  @Override
  public final void generate() throws IOException {
    runTask();
  }

  @Override
  public final int getVolumeIndex() {
    return 0;
  }

  private final void runTask() {
    // Draft preview is switched on so the crawl sees drafts. The finally block restores the old
    // mode whether the task returns normally, logs an IOException or throws something else.
    boolean oldDraftPreviewMode = context.setDraftPreviewMode(true);
    try {
      runTask_();
    } catch (IOException e) {
      Debug.logError(e, "Failed to perform "+this.opType.name().toLowerCase()+" for "+this.engine.getName()+" search engine");
      // IOExceptions are logged rather than rethrown, so generate completes normally.
      return;
    } finally {
      context.setDraftPreviewMode(oldDraftPreviewMode);
    }
  }

  private final void runTask_() throws IOException {
    switch (this.opType) {
      case RESET:
        reset();
        break;
      case VERIFY:
        verify();
        break;
      // Any other Type constant does nothing.
      default:
        break;
    }
  }

  /**
   * Change the status of all documents in Traction to NEEDS_INDEX.
   *
   * @throws IOException If there is an unexpected failure of the tracker to save.
   */
  private final void reset() throws IOException {
    // The types list limits the crawl to entries, attachments or project shares. A missing or
    // empty list comes back empty and is passed as null, as verify passes, so every type is crawled.
    ArrayList<String> types = new ArrayList<String>();
    SimpleProperties.loadList(context.getUrl(), "types", types, 1);
    Debug.extsearch.println("SearchAdmin: setting NEEDS_INDEX for all content for ",engine.getName(),".");
    // The count covers entries and attachments set by the crawl plus share files; for example, 40
    // entries, 10 attachments and 5 share files would give a message count of 55.
    int count = crawlTractionAndSetStatus(DocumentStatus.NEEDS_INDEX, types.isEmpty() ? null : types);
    controlOutput = i18n.core("extsearch_admin_documents_queued_for_indexing_count_message", new String[] {String.valueOf(count)});
    Debug.extsearch.println("SearchAdmin: setting NEEDS_INDEX complete: ",controlOutput);
  }

  /**
   * The crawl clears the tracker and marks every indexable document INDEXED, then each ID returned
   * by the search connector is checked against that list. IDs that are tracked but not searchable
   * become NEEDS_INDEX, and IDs that are searchable but untracked become NEEDS_REMOVE.
   */
  private final void verify() throws IOException {

    // Update the tracker as necessary based on entities visible in Traction
    crawlTractionAndSetStatus(DocumentStatus.INDEXED, null);

    DocumentTracker tracker = engine.getDocumentTracker();
    // This list is changed by remove below; after the loop it holds only the IDs the search
    // connector did not return.
    List<String> indexed = tracker.getIds(DocumentStatus.INDEXED);

    Iterator<String> verifiedDocumentIds;
    try {
      verifiedDocumentIds = this.engine.getSearchConnector().getAllSearchableDocuments(jreq);
    } catch (SearchFailedException e) {
      // The crawl has already saved the tracker with every document INDEXED, and nothing is marked
      // before this return.
      controlOutput = i18n.core("extsearch_admin_verify_failed_search_unavailable_message");
      return;
    }

    ArrayList<String> searchableButNotTracked = new ArrayList<String>();
    long verified = 0;
    {
      long verifiedSize = 0;
      while (verifiedDocumentIds.hasNext()) {
        String id = verifiedDocumentIds.next();
        Debug.extsearch.println("verifiedDocumentIds: ", id);
        // Example: tracked {a,b,c} and searchable {b,c,d} give verified=2, indexed={a} and
        // searchableButNotTracked={d}.
        if (indexed.remove(id)) {
          verified++;
        } else {
          searchableButNotTracked.add(id);
        }
        verifiedSize++;
      }
      Debug.extsearch.println("verify looked at ",verifiedSize," documents from ",this.engine.getName());
    }

    Journal journal = context.getJournal();
    // Each leftover document is loaded only to log a description. Its status is set after
    // getDocument returns, so an ID whose load throws keeps INDEXED.
    for (String id : indexed) {
      Debug.extsearch.println(id, " not yet searchable");
      Document doc;
      try {
        doc = journal.getDocument(id, context.getDefaultJournalRequest());
        if (doc instanceof File) {
          File f = (File)doc;
          Debug.extsearch.println("  ",f.getFilename());
        } else if (doc instanceof Entry) {
          Entry e = (Entry)doc;
          Debug.extsearch.println("  ",e.getTractionId(),": ",e.getTitle());
        } else {
          Debug.extsearch.println("  [Document unrecognized]");
        }
        tracker.setStatus(id, DocumentStatus.NEEDS_INDEX);
      } catch (AuthenticationException e) {
        Debug.logWarning(Debug.extsearch, e, "Error while verifying ID "+id);
      } catch (Exception e) {
        Debug.logWarning(Debug.extsearch, e, "Error while verifying ID "+id);
      }
    }

    for (String id : searchableButNotTracked) {
      Debug.extsearch.println(id, " is searchable, but not known as indexed. Needs remove.");
      tracker.setStatus(id, DocumentStatus.NEEDS_REMOVE);
    }

    // Saved once, after both loops. The earlier example would report 1 added, 1 removed and 2
    // verified.
    tracker.save();
    StringBuffer output = new StringBuffer();
    // The added and removed lines appear only when their counts are above zero; the total line is
    // always appended.
    if (indexed.size() > 0) {
      output.append(i18n.core("extsearch_admin_verify_document_added_count_message", new String[] {"<b>"+String.valueOf(indexed.size())+"</b>"}));
      output.append("<br>");
    }
    if (searchableButNotTracked.size() > 0) {
      output.append(i18n.core("extsearch_admin_verify_document_removed_count_message", new String[] {"<b>"+String.valueOf(searchableButNotTracked.size())+"</b>"}));
      output.append("<br>");
    }
    output.append(i18n.core("extsearch_admin_verify_total_count_message", new String[] {"<b>"+String.valueOf(verified)+"</b>"}));
    controlOutput = output.toString();
    Debug.extsearch.println(controlOutput);
  }

  /**
   * Builds the request for the entry crawl. It turns on draft preview and hidden articles so
   * drafts and hidden entries are returned; crawlTractionAndSetStatus then looks up their
   * published versions itself.
   */
  private final CJournalRequest getJournalRequestForCrawl() {
    JournalRequest jreq = context.getDefaultJournalRequest().copy();
    jreq.setEntryFormat(new SearchEntryFormat());
    jreq.setVolume('t');
    jreq.setMaxResults(-1);
    jreq.setProjects(null);
    jreq.setFocusRange(new StandardDateRange(context.getTodaysDate(), 15));
    jreq.setSearchActive(false);
    jreq.setDraftPreviewMode(true);
    jreq.setIncludeHiddenArticles(true);
    return jreq;
  }

  /**
   * Counts visits for one crawl and forwards progress to the engine's tracker operations. When ops
   * is null, the counting still happens but nothing is signalled.
   */
  private static final class CrawlTracker {

    private final DocumentTrackerOperations_ ops;
    private long count;

    private CrawlTracker(DocumentTrackerOperations ops) {
      this.ops = (DocumentTrackerOperations_) ops;
    }

    public final void onVisit() {
      this.count++;
      // The check runs after the increment, so the signal fires on visits 100, 200 and so on,
      // never on visit 0.
      if (this.ops != null && (this.count%CRAWLER_BATCH_DOCUMENT_COUNT) == 0) {
        this.ops.onBatchComplete();
      }
    }

    /**
     * Called once per crawl, from the finally block of the outer crawlTractionAndSetStatus.
     */
    public final void onFinish() {
      if (this.ops != null) {
        this.ops.onOperationComplete();
      }
    }

  }

  /**
   * Traverses Traction and documents observed with the indexable criteria specified in
   * {@link SearchIndexer#includeInIndex}, setting the
   * specified status in the document tracker for all valid documents.
   *
   * @param status The status to set for all indexable documents in Traction.
   *
   * @return The number of documents affected.
   *
   * @throws IOException If there is an unexpected failure of the tracker to save.
   */
  private final int crawlTractionAndSetStatus(DocumentStatus status, Collection<String> types) throws IOException {
    // The finally block signals completion and saves the tracker even when the crawl throws.
    CrawlTracker task = new CrawlTracker(this.engine.getTrackerOperations());
    try {
      return crawlTractionAndSetStatus(status, types, task);
    } finally {
      task.onFinish();
      this.engine.getDocumentTracker().save();
    }
  }
  
  /**
   * The tracker is cleared first, so any document not reached by this crawl is no longer tracked
   * at all. Types are compared against DocumentType names, and null means every type.
   */
  private final int crawlTractionAndSetStatus(DocumentStatus newStatus, Collection<String> types, CrawlTracker task) throws IOException {

    Journal journal = context.getJournal();
    DocumentTracker tracker = engine.getDocumentTracker();
    tracker.clear();

    int count = 0;

    if (types == null ||
        types.contains(DocumentType.ENTRY.getName()) ||
        types.contains(DocumentType.ATTACHMENT.getName())) {  // entries are only crawled when entries or attachments are requested
      CJournalRequest jreq = getJournalRequestForCrawl();
      EntryIterator all = journal.getEntries(jreq);
      while (all.hasNext()) {
        Entry cur = null;
        String docid = null;
        try {
          cur = all.nextEntry();
          docid = cur.getDocumentId();
          // Any exception for one entry is caught below, so the crawl moves on to the next entry.
          count += crawlEntryAndSetStatus(tracker, cur, jreq, newStatus,  types, task);

          // A draft or hidden entry's published version is crawled separately, with draft preview
          // off on both the request and the context, so both versions can be tracked.
          if (cur.isDraft() || cur.isHidden()) {
            TractionId publishedVersion = cur.getCurrentPublishedId();
            if (publishedVersion != null && publishedVersion.isValid()) {
              JournalRequest pubjreq = jreq.copy();
              pubjreq.setDraftPreviewMode(false);
              boolean oldDraftPreviewMode2 = context.setDraftPreviewMode(false);
              try {
                cur = journal.getEntry(cur.getTractionId(), pubjreq);
                if (cur.isDraft() || cur.isHidden()) {
                  // Expected the published version but still got a draft or hidden one, so just warn.
                  Debug.logWarning("Retrieved a draft or hidden version ("+
                                   cur.getTractionId()+") while attempting to retrieve the published version.");
                } else {
                  count += crawlEntryAndSetStatus(tracker, cur, pubjreq, newStatus, types, task);
                }
              } catch (EntryOutOfRangeException e) {
                Debug.logWarning(Debug.extsearch, e, "Unexpected error attempting to retrieve published version of "+
                                                cur.getTractionId());
              } catch (AuthenticationException e) {
                Debug.logWarning(Debug.extsearch, e, "Unexpected error attempting to retrieve published version of "+
                                                cur.getTractionId());
              } finally {
                // Restored in a finally block, so any exception reaching the outer catch still
                // leaves the context's draft preview mode as it was.
                context.setDraftPreviewMode(oldDraftPreviewMode2);
              }
            }
          }

        } catch (Exception e) {
          // docid and cur are null if nextEntry threw.
          Debug.logWarning(Debug.extsearch, e, "Unexpected error while crawling at document ID "+docid+
                                          " ("+(cur == null ? null : cur.getTractionId())+")");
        }
        // Runs once per iterated entry, including entries that failed and entries whose published
        // version was also crawled.
        task.onVisit();

      } // while (all.hasNext()

    } // if (types == null || include entries ...
    
    if (types == null ||
        types.contains(DocumentType.PROJECT_SHARE.getName())) {
      // Project shares are traversed from the share root with the default request, and the number
      // of files returned is added to the count.
      count += setStatusOnChildren(context.getDefaultJournalRequest(), "/db/share", tracker, newStatus, task);
    }

    return count;
  }

  /**
   * Returns 1 for the entry when entries are requested, plus one for each included attachment.
   * Files under the entry's share are set but not counted.
   */
  private final int crawlEntryAndSetStatus(DocumentTracker tracker, Entry cur, CJournalRequest jreq, DocumentStatus newStatus, Collection<String> types, CrawlTracker task) throws IOException {
    String docid;
    int count = 0;
    docid = cur.getDocumentId();
    // When this check fails, the entry, its attachments and its share files are all skipped.
    if (SearchIndexer.includeInIndex(context, jreq, docid, cur, engine)) {
      if (types == null || types.contains(DocumentType.ENTRY.getName())) {
        tracker.setStatus(docid, newStatus);
        count++;
      }
      if (types == null || types.contains(DocumentType.ATTACHMENT.getName())) {
        AttachmentIterator attachments = cur.getAttachments();
        while (attachments.hasNext()) {
          Attachment attachment = null;
          String attachid = null;
          // A failure on one attachment is logged and the loop continues with the next attachment.
          try {
            attachment = attachments.nextAttachment();
            attachid = attachment.getDocumentId();

            if (SearchIndexer.includeInIndex(context, jreq, attachid, attachment, engine)) {
              tracker.setStatus(attachid, newStatus);
              count++;
            } else {
              Debug.extsearch.println("includeInIndex false for ",attachid);
            }
          } catch (Exception e) {
            Debug.logWarning(Debug.extsearch, e, "Unexpected error while crawling at attachment ID "+attachid);
          }
        }
        // The entry's share files are traversed only when attachments are requested, since this
        // call sits inside that branch.
        String sharepath = cur.getTractionId().getShareURL(null);
        if (sharepath != null) {
          setStatusOnChildren(jreq, sharepath, tracker, newStatus, task);
          // Share documents are not added to the count here.
        }
      }
    } else {
      Debug.extsearch.println("includeInIndex false for ",docid);
    }
    return count;
  }

}
