package com.bralatix.sdk.live;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.File;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.Reference;
import com.bralatix.sdk.ReferenceSet;
import com.bralatix.sdk.ReferenceType;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.iter.ReferenceIterator;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.search.AbstractFileType;
import com.bralatix.search.EntryType;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class NotificationManagerUtil {

  private NotificationManagerUtil() {}

  public static final Set<String> getDocumentIdsForEntry(Context context,
      Entry entry) {
    // A preview entry without updates gives null, not an empty set. Callers must handle null.
    if (entry == null || (entry.isPreview() && !entry.hasUpdates())) {
      return null;
    }

    switch (entry.getEntryType()) {
      // content entry types collect the documents of the related entries too
      case Entry.Type.OTHER:
      // Listed entry types use the content path, which also gathers the documents of related
      // entries.
      case Entry.Type.CONTENT:
      case Entry.Type.COMMENT:
      case Entry.Type.ARTICLE_CONTENT:
      case Entry.Type.EMAIL_CONTENT:
      case Entry.Type.EMAIL_RECEIVED:
        return getDocumentIdsForContentEntry(context, entry);

      default:
        // other entry types only need their own entry document, and only if
        // this is not a preview entry
        return entry.isPreview() ? null
            : Collections.singleton(EntryType
                .getExactEntryDocumentIdForNotification(entry.getTractionId()));
    }
  }

  public static final Set<String> getDocumentIdsForContentEntry(
      Context context, Entry entry) {
    Set<String> ret = new HashSet<>();

    // always add the entry itself
    ret.add(EntryType.getEntryDocumentIdForNotification(entry));

    ReferenceSet refs = entry.getReferences();
    // Only the incoming reclassifications are added.
    addDocumentIdRefIds(context, refs.getReclassifications(Reference.DIRECTION_INCOMING), ret);

    // other refs
    addDocumentIds(context, entry.getHistoryIds(), ret);

    // add the comment sub thread (if we can)
    addDocumentIdsForCommentSubThread(context, entry, ret);

    // add the selected general references
    addDocumentIdRefIds(context, refs.getReferences(ReferenceType.MODERATION_TYPES, Reference.DIRECTION_INCOMING), ret);
    
    return ret;
  }

  private static final void addDocumentIdRefIds(Context context,
      ReferenceIterator refs, Set<String> docIds) {
    while (refs.hasNext()) {
      docIds.add(EntryType.getExactEntryDocumentIdForNotification(refs.next()
          .getTractionId()));
    }
  }

  private static final void addDocumentIds(Context context,
      Collection<? extends TractionId> tractionIds, Set<String> docIds) {
    for (TractionId entryId : tractionIds) {
      docIds.add(EntryType.getExactEntryDocumentIdForNotification(entryId));
    }
  }

  private static final void addDocumentIdsForCommentSubThread(Context context,
      Entry entry, Set<String> docIds) {
    // Add the comment thread if there is one
    try {
      // A failure to load the sub thread is logged, and the ids gathered so far are kept.
      EntryIterator subThread = context
          .getJournal()
          .getSubThreadEntries(entry.getTractionId(),
              context.getDefaultJournalRequest(), false);
      while (subThread.hasNext()) {
        // Comment entries use getEntryDocumentIdForNotification with the Entry, not the exact id
        // form.
        docIds.add(EntryType.getEntryDocumentIdForNotification(subThread.next()));
      }

    } catch (AuthenticationException | JournalException e) {
      // this is not horrible, just a quality thing. Log if we can, but not
      // horrible.
      Debug.logWarning(Debug.sdk, e, "Failed to load comment sub thread");
    }
  }

  public static final Set<String> getDocumentIdsForFile(Context context,
      File file) {
    if (file == null) {
      return null;
    }
    // A file always maps to exactly one document id.
    return Collections.singleton(AbstractFileType.getFileDocumentIdForNotification(
        file).getId());
  }

}
