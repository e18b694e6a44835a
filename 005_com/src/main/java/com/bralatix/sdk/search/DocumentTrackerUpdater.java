package com.bralatix.sdk.search;

import com.bralatix.sdk.Attachment;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Journal;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.Reference;
import com.bralatix.sdk.ReferenceSet;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.iter.AttachmentIterator;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.iter.ReferenceIterator;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.search.EntryType;

import core.traction.sdk.search.DocumentTrackerOperationView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * Provides a set of convenience methods that trigger updates to the provided tracker
 * based on events that occur throughout Traction.
 */
public final class DocumentTrackerUpdater {

  private final SearchEngine<?, ?> engine;
  private final DocumentTracker tracker;
  private final Context context;
  private final CJournalRequest jrequest;

  /**
   * The tracker is read once here from the engine; add() fetches it again, and every other method
   * uses this cached one.
   */
  public DocumentTrackerUpdater(SearchEngine<?, ?> engine, CJournalRequest jreq) {
    this.engine = engine;
    this.tracker = engine.getDocumentTracker();
    this.context = jreq.getContext();
    this.jrequest = jreq;
  }


  /**
   * Save failures are logged and swallowed, so event handlers never fail because of persistence,
   * and statuses that were not saved are lost without an exception.
   */
  private final void save() {
    try {
      tracker.save();
    } catch (IOException ex) {
      Debug.logError(
          ex,
          "There was an unexpected error saving the document status tracker "+
          engine.getName()+" search engine");
    }
  }

  public final void add(Entry entry) {
    DocumentTracker tracker = engine.getDocumentTracker();
    DocumentTrackerOperationView.setStatusOnEntry(entry, jrequest, tracker, DocumentStatus.NEEDS_INDEX, true, true);
    // Direction 2 is used for a new entry, while update and statusChange use 3; the numbers are
    // passed unchanged to getReferences.
    updateReferences(entry, 2, DocumentStatus.NEEDS_INDEX);

    save();
  }

  public final void update(Entry entry, Entry exactEntry) {
    DocumentTrackerOperationView.setStatusOnEntry(entry, jrequest, tracker, DocumentStatus.NEEDS_INDEX, true, true);
    updateReferences(entry, 3, DocumentStatus.NEEDS_INDEX);

    // If a milestone changed, then make sure its tasks are reindexed so their
    // due dates are adjusted.
    String e_type = entry.getCustomEntryType();
    // Only the custom entry type "milestone" triggers this, because the due dates of its tasks are
    // derived from the milestone.
    if ("milestone".equals(e_type)) {
      JournalRequest milestonereq = jrequest.copy();
      // The copied request keeps the caller's request unchanged while the sort order is changed
      // for the task listing.
      milestonereq.setSortOrder(0);
      Debug.extsearch.println("Milestone "+entry.getTractionId()+" changed. Updating its tasks to adjust due dates.");
      for (EntryIterator ei = context.getJournal().getMilestoneTasks(
          entry.getTractionId(), milestonereq); ei.hasNext();) {
        Entry m = ei.nextEntry();
        Debug.extsearch.println("...", m.getTractionId());

        // The extra false flags differ from the usual true, true arguments; this overload's
        // parameters are not documented here, so the difference is kept as it stands.
        DocumentTrackerOperationView.setStatusOnEntry(m, milestonereq, tracker, DocumentStatus.NEEDS_INDEX, false, false, false);
      }
    }

    //Index removed attachments (traction time)
    TractionId[] history = entry.getEditHistory();
    TractionId newid = entry.getTractionId();
    int i;
    // This searches from the newest version backwards for the current id; if it is not found, i
    // ends at -1 and the removal check is skipped.
    for (i = history.length-1; i >= 0; i--) {
      if (history[i].equals(newid)) {
        break;
      }
    }

    // i must be above 0 so that a previous version exists; for example, history [v0, v1, v2] with
    // newid v2 compares the attachments of v2 against v1, both keyed to base v0.
    if (i > 0 && exactEntry != null) {
      setNeedsRemoveForRemovedAttachments(exactEntry, history[0], history[i-1]);
    }

    // update the search engine
    save();
  }

  public final void erase(Entry record) {
    tracker.setStatus(record.getDocumentId(), DocumentStatus.NEEDS_INDEX);
    updateReferences(record, 2, DocumentStatus.NEEDS_INDEX);

    // get all of the document ids that were deleted
    //
    GetProperty properties = record.getBlockProperties("erasure");
    ArrayList<String> deletedDocumentIds = new ArrayList<String>();
    // The docids list recorded in the entry's "erasure" block lists every document the erasure
    // removed; the argument 3 is passed unchanged to loadList.
    SimpleProperties.loadList(properties, "docids", deletedDocumentIds, 3);
    Debug.extsearch.println("SearchEventListener.entryErased: docids=", deletedDocumentIds);

    // mark each document as needing removal
    //
    for (String documentId : deletedDocumentIds) {
      tracker.setStatus(documentId, DocumentStatus.NEEDS_REMOVE);

      // include the reverse entry types too
      String otherModeDocumentId = EntryType.getEntryDocumentIdForOtherMode(documentId);
      if (otherModeDocumentId != null) {
        tracker.setStatus(otherModeDocumentId, DocumentStatus.NEEDS_REMOVE);
      }
    }

    save();
  }

  public final void email(Entry entry) {
    tracker.setStatus(entry.getDocumentId(), DocumentStatus.NEEDS_INDEX);
    updateReferences(entry, 2, DocumentStatus.NEEDS_INDEX);

    save();
  }

  public final void reclassify(EntryIterator entries) {
    while (entries.hasNext()) {
      Entry cur = entries.nextEntry();
      DocumentTrackerOperationView.setStatusOnEntry(cur, jrequest, tracker, DocumentStatus.NEEDS_INDEX, true, true);
    }

    save();
  }

  public final void statusChange(EntryIterator entries) {
    while (entries.hasNext()) {
      Entry cur = entries.nextEntry();
      DocumentTrackerOperationView.setStatusOnEntry(cur, jrequest, tracker, DocumentStatus.NEEDS_INDEX, true, true);
      updateReferences(cur, 3, DocumentStatus.NEEDS_INDEX);
    }

    save();
  }


  //---------------------------------------------------------------------------

  /**
   * Informs the engine that the file with the provided path needs to be created in the engine.
   *
   * @param filePath path of the file to update
   */
  public final void addFile(String filePath) {
    setFileStatus(filePath, DocumentStatus.NEEDS_INDEX);
  }

  /**
   * Informs the engine that the file with the provided path needs to be updated in the engine.
   *
   * @param filePath path of the file to update
   */
  public final void updateFile(String filePath) {
    setFileStatus(filePath, DocumentStatus.NEEDS_UPDATE);
  }

  /**
   * Informs the engine that the file with the provided path needs to be removed in the engine.
   *
   * @param filePath path of the file to update
   */
  public final void deleteFile(String filePath) {
    setFileStatus(filePath, DocumentStatus.NEEDS_REMOVE);
  }

  //---------------------------------------------------------------------------

  // attachments on a traction entry
  private final void setNeedsRemoveForRemovedAttachments(Entry current, TractionId baseid, TractionId previd) {
    // collect the current attachments so only the previous ones missing from
    // them are flagged for removal
    try {
      // Attachment ids are version scoped, so both sets are normalized to the base entry;
      // otherwise every attachment would appear removed on each edit.
      Entry previous = context.getJournal().getExactEntry(previd, jrequest);
      HashSet<TractionId> curAttachSet = new HashSet<TractionId>();

      for (AttachmentIterator i = current.getAttachments(); i.hasNext();) {
        Attachment curAttach = i.nextAttachment();
        TractionId curAttachId = curAttach.getTractionId();
        curAttachId = normalize(baseid, curAttachId);
        curAttachSet.add(curAttachId);
      }

      for (AttachmentIterator i = previous.getAttachments(); i.hasNext();) {
        Attachment prevAttach = i.nextAttachment();
        TractionId prevAttachId = prevAttach.getTractionId();
        prevAttachId = normalize(baseid, prevAttachId);
        if (!curAttachSet.contains(prevAttachId)) {
          // The document id of the previous attachment is marked, since it is the one still
          // present in the index.
          tracker.setStatus(prevAttach.getDocumentId(), DocumentStatus.NEEDS_REMOVE);
        } 
      }
    } catch (AuthenticationException | JournalException e) {
      Debug.logWarning(Debug.extsearch, e, "Unepxected problem retrieving an entry to set needs-remove status for attachments");
    }
  }

  private final void updateReferences(Entry entry, int direction, DocumentStatus newStatus) {
    ReferenceSet refs = entry.getReferences();
    // 8681 selects the reference kind to follow; it is passed to getReferences as it stands.
    ReferenceIterator iter = refs.getReferences(8681, direction);
    Journal journal = context.getJournal();

    while (iter.hasNext()) {
      Reference ref = iter.nextReference();
      TractionId id = ref.getTractionId();

      try {
        // A reference that cannot be loaded or read is logged and skipped, so one bad link does
        // not stop the rest from being marked.
        Entry cur = journal.getEntry(id, jrequest);
        DocumentTrackerOperationView.setStatusOnEntry(cur, jrequest, tracker, newStatus, true, true);
      } catch (AuthenticationException | JournalException e) {
        Debug.logWarning(Debug.extsearch, e, "");
      }
    }
  }

  // non-entry attachments
  private final void setFileStatus(String uri, DocumentStatus newStatus) {
    String docId = getFileDocumentId(uri);
    // A null or inaccessible path has no document id, so nothing is marked and nothing is saved.
    if (docId != null) {
      tracker.setStatus(docId, newStatus);
      save();
    }
  }

  /**
   * Determines the document identifier associated with the file specified by
   * the provided path.
   *
   * @param uri path to file
   *
   * @return document identifier
   */
  private final String getFileDocumentId(String uri) {
    if (uri == null) {
      return null;
    }
    try {
      return context.getJournal().getFile(uri, context.getDefaultJournalRequest()).getDocumentId();
    } catch (AuthenticationException ae) {
      // if the file cannot be accessed, then there is no document id
      //
      return null;
    }
  }

  /**
   * Builds an attachment traction id that refers to the base entry rather than
   * to the entry version the attachment id came from.
   *
   * @param base base entry identifier
   * @param attach attachment identifier to normalize
   * @return attachment identifier scoped to the base entry
   */
  private final TractionId normalize(TractionId base, TractionId attach) {
    // The entry part comes from base while the attachment id and type are kept, so the same
    // attachment compares equal across versions.
    return context.getSdkFactory().createTractionId(context, base.getFqid(), attach.getId(), attach.getType());
  }
}
