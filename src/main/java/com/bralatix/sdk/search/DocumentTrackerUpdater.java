/*
 * Turns journal events (entries added, changed, erased, published, hidden, reclassified or
 * lock-toggled, and WebDAV files added, changed, deleted or moved) into status marks on the search
 * engine's DocumentTracker. Entry events go through processDiffs: a ChangedDocumentSet reads the
 * entry's moderation-state differences and sorts the affected document IDs into index, update,
 * metadata-update and remove buckets, then flushes each bucket with its own status. Other events
 * build a DocumentIdSet directly, or set statuses by ID prefix. The age cutoff is worked out once
 * at creation and then only read. Tracker failures are logged rather than thrown to the caller.
 */
package com.bralatix.sdk.search;

import com.bralatix.sdk.Attachment;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.DocumentLoadFailedException;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.File;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.Reference;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.iter.AttachmentIterator;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.util.Age;
import com.bralatix.sdk.util.log.Debug;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BinaryOperator;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collector;

/**
 * Utility class for updating a {@link DocumentTracker}.
 */
public final class DocumentTrackerUpdater
{
    /**
     * Gathers TrackedDocumentIds in a HashSet, so an ID added twice is sent only once. apply
     * flushes the set and then empties it, so a set can be filled and applied again.
     */
    private static final class DocumentIdSet
    {
        /**
         * Lets a stream of entries collect into one DocumentIdSet. Each entry goes through the
         * one-argument addDocument, so its attachments are not added.
         */
        private static final class EntryOnlyDocumentIdSetCollector
        implements Collector<Entry, DocumentIdSet, DocumentIdSet>
        {
            @Override
            public final Supplier<DocumentIdSet> supplier()
            {
                return DocumentIdSet::new;
            }

            @Override
            public BiConsumer<DocumentIdSet, Entry> accumulator()
            {
                return DocumentIdSet::addDocument;
            }

            @Override
            public final BinaryOperator<DocumentIdSet> combiner()
            {
                // Partial sets are merged by copying the second set's IDs into the first and
                // returning the first.
                return DocumentIdSet::addAll;
            }

            @Override
            public final Function<DocumentIdSet, DocumentIdSet> finisher()
            {
                return f -> f;
            }

            @Override
            public final Set<Characteristics> characteristics()
            {
                return Collections.emptySet();
            }
        }

        public static final Collector<Entry, DocumentIdSet, DocumentIdSet> entryOnlyCollector()
        {
            return new EntryOnlyDocumentIdSetCollector();
        }

        private final Set<TrackedDocumentId> trackedIds = new HashSet<TrackedDocumentId>();

        /**
         * Adds every ID that createInstances yields for the document, instead of the single ID for
         * one chosen mode.
         */
        public final void addDocument(Document document)
        {
            this.trackedIds.addAll(TrackedDocumentId.createInstances(document));
        }

        /**
         * Adds exactly one ID, the one for the given draft or published mode.
         */
        public final void addDocument(Document document, boolean draftMode)
        {
            this.trackedIds.add(TrackedDocumentId.createInstance(document, draftMode));
        }

        /**
         * An entry that has both a published and a draft version contributes IDs in both modes,
         * each with its attachments.
         */
        public final void addEntryAndAttachments(Entry entry)
        {
            if(entry.hasPublished())
            {
                addEntryAndAttachments(entry, false);
            }

            if(entry.hasDraft())
            {
                addEntryAndAttachments(entry, true);
            }
        }

        /**
         * The entry and each of its attachments are added in the same mode.
         */
        public final void addEntryAndAttachments(Entry entry, boolean draftMode)
        {
            addDocument(entry, draftMode);

            AttachmentIterator attachments = entry.getAttachments();
            while(attachments.hasNext())
            {
                addDocument(attachments.next(), draftMode);
            }
        }

        /**
         * Returns this so the method can serve as a stream combiner.
         */
        public final DocumentIdSet addAll(DocumentIdSet otherSet)
        {
            this.trackedIds.addAll(otherSet.trackedIds);
            return this;
        }

        /**
         * An empty set makes no tracker call. If setStatus throws, clear is not reached and the
         * IDs stay in the set.
         */
        public final void apply(DocumentTracker tracker, DocumentStatus status)
        throws SearchEngineDocumentTrackerModificationException
        {
            if(this.trackedIds.isEmpty())
            {
                return;
            }

            tracker.setStatus(this.trackedIds, status);

            this.trackedIds.clear();
        }
    }

    /**
     * The cutoff date comes from today's date and the configured maximum document age, and is
     * fixed for the life of the instance.
     */
    public static final DocumentTrackerUpdater createInstance(Context context, SearchEngine engine) throws AuthenticationException
    {
        return new DocumentTrackerUpdater(context, engine.getDocumentTracker(context), getOldestDocumentDate(context.getTodaysDate(), engine.getSearchConfig().maximumDocumentAge));
    }

    /**
     * A null age gives a null cutoff, which the isNewEnough checks treat as no age limit.
     */
    private static final Date getOldestDocumentDate(Date now, Age maximumDocumentAge)
    {
        if(maximumDocumentAge == null)
        {
            return null;
        }

        return maximumDocumentAge.getStartDate(now);
    }

    /**
     * Hidden or erased entries are left out. Only toggleLockedStatus uses this filter.
     */
    private static final boolean isEligibleForIndexing(Entry e)
    {
        if(e.isHidden() || e.wasErased())
        {
            return false;
        }

        return true;
    }

    /**
     * Inner class, so it reads the outer context and cutoff. Each of the four buckets is flushed
     * with its own status by apply.
     */
    private final class ChangedDocumentSet
    {
        private final DocumentIdSet needsIndex = new DocumentIdSet();
        private final DocumentIdSet needsMetadataUpdate = new DocumentIdSet();
        private final DocumentIdSet needsUpdate = new DocumentIdSet();
        private final DocumentIdSet needsRemove = new DocumentIdSet();

        public final void remove(File file)
        {
            this.needsRemove.addDocument(file);
        }

        public final void add(File file)
        {
            this.needsIndex.addDocument(file);
        }

        /**
         * If the moderation-state differences cannot be loaded for lack of authentication, the
         * failure is logged and false is returned, so processDiffs applies nothing. Otherwise the
         * result is true when at least one per-entry difference landed in a bucket.
         */
        public final boolean addDiffs(Entry entry, boolean initialContentEntry)
        {
            Collection<Entry.ModerationStateVersionDifferences> versions;

            try
            {
                versions = entry.getModerationStateDifferences();
            }
            catch(AuthenticationException e)
            {
                Debug.logError(e, "Failed to retrieve required information for new entry " + entry);
                return false;
            }

            boolean anyChanged = false;
            for(Entry.ModerationStateVersionDifferences diffsPerEntry : versions)
            {
                // Every difference is processed even after one has reported a change; the flag
                // only records whether any did.
                boolean changed = addDiffs(initialContentEntry, diffsPerEntry);
                if(!anyChanged && changed)
                {
                    anyChanged = true;
                }
            }

            return anyChanged;
        }

        /**
         * Buckets are flushed in the order index, update, metadata update, remove. If one call
         * throws, the buckets after it are not applied.
         */
        public final void apply(DocumentTracker tracker) throws SearchEngineDocumentTrackerModificationException
        {
            this.needsIndex.apply(tracker, DocumentStatus.NEEDS_INDEX);
            this.needsUpdate.apply(tracker, DocumentStatus.NEEDS_UPDATE);
            this.needsMetadataUpdate.apply(tracker, DocumentStatus.NEEDS_METADATA_UPDATE);
            this.needsRemove.apply(tracker, DocumentStatus.NEEDS_REMOVE);
        }

        public final ChangedDocumentSet addAll(ChangedDocumentSet other)
        {
            this.needsIndex.addAll(other.needsIndex);
            this.needsUpdate.addAll(other.needsUpdate);
            this.needsMetadataUpdate.addAll(other.needsMetadataUpdate);
            this.needsRemove.addAll(other.needsRemove);
            return this;
        }

        /**
         * Both the published and the draft difference are judged against the entry's last-modified
         * date, not each version's own date. Both calls run before the results are combined, so
         * neither is skipped.
         */
        private final boolean addDiffs(boolean initialContentEntry, Entry.ModerationStateVersionDifferences diffsPerEntry)
        {
            Date latestUpdateDate = diffsPerEntry.getEntry().getDateLastModified();

            // Add the diffs of any versions
            boolean currentPubChanged = addDiff(initialContentEntry, diffsPerEntry.getPublishedDifference(), false, latestUpdateDate);
            boolean currentDraftChanged = addDiff(initialContentEntry, diffsPerEntry.getDraftDifference(), true, latestUpdateDate);

            return currentPubChanged || currentDraftChanged;
        }

        /**
         * A null difference means there is nothing for that mode. Otherwise the target bucket is
         * chosen; an unchanged (SAME) difference yields no bucket and returns false. For example,
         * a published CHANGED difference with a last-modified date after the cutoff puts the
         * after-version's published ID into needsUpdate, and its changed outgoing references into
         * needsMetadataUpdate.
         */
        private final boolean addDiff(boolean initialContentEntry, Entry.ModerationStateVersionDifference diff, boolean draftMode, Date latestUpdateDate)
        {
            if(diff == null)
            {
                return false;
            }

            DocumentIdSet addTo = getTargetIdSetForEntry(diff, latestUpdateDate);
            if(addTo == null)
            {
                return false;
            }

            Entry version = getVersion(diff);
            addTo.addDocument(version, draftMode);

            Entry.MetadataDifferences metadataDiffs = diff.getMetadataDifferences();

            // Each entry whose outgoing references differ is queued for a metadata refresh, loaded
            // in the same draft mode.
            for(Entry.MetadataDifference<TractionId, Set<Reference>> id2diffs : metadataDiffs.outgoingReferencesByEntry(true))
            {
                addEntryReferenceDiff(draftMode, id2diffs);
            }

            // Initial content, from add or email, skips the attachment differences and the
            // milestone due-date check.
            if(!initialContentEntry)
            {
                for(Entry.MetadataDifference<Integer, Attachment> id2attachment : metadataDiffs.attachments(true))
                {
                    addAttachmentDiff(draftMode, id2attachment);
                }

                if(!draftMode)
                {
                    // This was a published update (and not the initial creation)
                    Entry oldVersion = diff.getVersionBefore();

                    if(isMilestoneUpdateWithModifiedDueDate(oldVersion, metadataDiffs))
                    {
                        // The old milestone's owned tasks go in with all their IDs, because the
                        // one-argument addDocument is used.
                        oldVersion.getOwnedTasks(context.createCleanJournalRequest()).getAllEntries().forEachRemaining(needsMetadataUpdate::addDocument);
                    }
                }
            }

            return true;
        }

        /**
         * True only when an old version exists, was a milestone, and the standard due date is
         * among the changed standard dates.
         */
        boolean isMilestoneUpdateWithModifiedDueDate(Entry oldVersion, Entry.MetadataDifferences metadataDiffs)
        {
            if(oldVersion == null || !oldVersion.isMilestone())
            {
                return false;
            }

            return metadataDiffs.standardDates(true).stream().anyMatch(dateDiff -> Entry.STANDARD_DATE_DUE.equals(dateDiff.getId()));
        }

        /**
         * A failure to load the referenced entry is logged as a warning, and only that reference
         * is skipped, so the remaining references are still processed.
         */
        private final void addEntryReferenceDiff(boolean draftMode, Entry.MetadataDifference<TractionId, Set<Reference>> id2diffs)
        {
            try
            {
                JournalRequest jrequest = context.createCleanJournalRequest();
                jrequest.setDraftPreviewMode(draftMode);

                TractionId entryId = id2diffs.getId().getOriginal();
                Entry entry = context.getJournal().getEntry(entryId, jrequest);
                this.needsMetadataUpdate.addDocument(entry);
            }
            catch(Exception e)
            {
                Debug.logWarning(e, "Failed to load ");
            }
        }

        /**
         * Only added and removed attachments affect the buckets. A new attachment goes to index
         * and an old one to removal, both in the difference's mode.
         */
        private final void addAttachmentDiff(boolean draftMode, Entry.MetadataDifference<Integer, Attachment> id2attachment)
        {
            switch(id2attachment.getDiffType())
            {
                case ADDED:
                    this.needsIndex.addDocument(id2attachment.getNew(), draftMode);
                    break;
                case REMOVED:
                    this.needsRemove.addDocument(id2attachment.getOld(), draftMode);
                    break;
                case CHANGED:
                case SAME:
                default:
                    // Nothing to do
                    break;
            }
        }

        /**
         * A REMOVED difference always goes to removal, whatever its age. ADDED and CHANGED go to
         * index or update only when the last-modified date is after the cutoff, and otherwise to
         * removal. For example, with a cutoff on one day and a CHANGED entry last modified the day
         * before, the entry is marked for removal. SAME yields null.
         */
        private final DocumentIdSet getTargetIdSetForEntry(Entry.ModerationStateVersionDifference diff, Date latestUpdateDate)
        {
            return switch(diff.getDiffType())
            {
                case REMOVED ->
                    this.needsRemove;
                case ADDED ->
                    DocumentTrackerUpdater.this.isNewEnough(latestUpdateDate) ? this.needsIndex : this.needsRemove;
                case CHANGED ->
                    DocumentTrackerUpdater.this.isNewEnough(latestUpdateDate) ? this.needsUpdate : this.needsRemove;
                case SAME ->
                    null;
            };
        }

        /**
         * A REMOVED difference has only a before-version; every other kind uses the after-version.
         */
        private final Entry getVersion(Entry.ModerationStateVersionDifference diff)
        {
            return switch(diff.getDiffType())
            {
                case REMOVED ->
                    diff.getVersionBefore(); // It's a before-only version in Removed case
                case ADDED, CHANGED, SAME ->
                    diff.getVersionAfter(); // It's the after version in all other cases
            };
        }
    }

    private final Context context;
    private final DocumentTracker tracker;
    /**
     * Null means no age limit.
     */
    private final Date oldestDocumentDate;

    private DocumentTrackerUpdater(Context context, DocumentTracker tracker, Date oldestDocumentDate)
    {
        this.context = context;
        this.tracker = tracker;
        this.oldestDocumentDate = oldestDocumentDate;
    }

    /**
     * Add and email treat the entry as initial content; all other entry events pass false.
     */
    public final void add(Entry entry)
    {
        processDiffs(entry, true);
    }

    /**
     * The differences are read from exactEntry.
     */
    public final void update(Entry entry, Entry exactEntry)
    {
        processDiffs(exactEntry, false);
    }

    public final void erase(Entry erasedEntry)
    {
        processDiffs(erasedEntry, false);
    }

    public final void email(Entry emailRecord)
    {
        processDiffs(emailRecord, true);
    }

    /**
     * Each reclassified entry that was updated after the cutoff, with its attachments, is marked.
     * Entries reached through its outgoing significant references are also marked, each filtered
     * by its own date, even when the reclassified entry itself is too old. The whole batch gets
     * NEEDS_METADATA_UPDATE in a single tracker call.
     */
    public final void reclassify(EntryIterator reclassifiedEntries)
    {
        DocumentIdSet documentIds = new DocumentIdSet();

        reclassifiedEntries.forEachRemaining(e ->
        {
            if(isNewEnough(e))
            {
                documentIds.addEntryAndAttachments(e);
            }

            // Also update the entries referenced by the reclassified entry
            JournalRequest jreq = this.context.createCleanJournalRequest();
            // Only the outgoing significant references are followed.
            e.getReferences()
                .getAllSignificantReferences(Reference.DIRECTION_OUTGOING)
                .toEntryIterator(jreq)
                .stream()
                .filter(this::isNewEnough)
                .forEach(documentIds::addEntryAndAttachments);
        });

        try
        {
            documentIds.apply(this.tracker, DocumentStatus.NEEDS_METADATA_UPDATE);
        }
        catch(SearchEngineDocumentTrackerModificationException e)
        {
            Debug.logError(e, "Failed to save document tracker changes");
        }
    }

    public final void publish(Entry publishEntry)
    {
        processDiffs(publishEntry, false);
    }

    public final void unpublish(Entry unpublishEntry)
    {
        processDiffs(unpublishEntry, false);
    }

    public final void hide(Entry hideEntry)
    {
        processDiffs(hideEntry, false);
    }

    public final void show(Entry showEntry)
    {
        processDiffs(showEntry, false);
    }

    /**
     * Keeps entries that are not hidden or erased and whose latest version passes the age check.
     * Because of the entry-only collector, their attachments are not marked.
     */
    public final void toggleLockedStatus(EntryIterator targetEntries)
    {
        DocumentIdSet documentIds = targetEntries.stream()
                                                 .filter(DocumentTrackerUpdater::isEligibleForIndexing)
                                                 .filter(this::hasNewEnoughVersion)
                                                 .collect(DocumentIdSet.entryOnlyCollector());

        try
        {
            documentIds.apply(this.tracker, DocumentStatus.NEEDS_METADATA_UPDATE);
        }
        catch(SearchEngineDocumentTrackerModificationException e)
        {
            Debug.logError(e, "Failed to save document tracker changes");
        }
    }

    public final void addFile(String filePath)
    {
        setFileStatus(filePath, DocumentStatus.NEEDS_INDEX);
    }

    public final void updateFile(String filePath)
    {
        setFileStatus(filePath, DocumentStatus.NEEDS_UPDATE);
    }

    public final void deleteFile(String filePath)
    {
        setFileStatus(filePath, DocumentStatus.NEEDS_REMOVE);
    }

    /**
     * Both paths are loaded with fresh clean journal requests. Whether the destination is a
     * directory decides between the directory move and the single-file move. Any failure,
     * including a load failure, is logged as a warning and nothing is marked.
     */
    public final void moveFile(String sourcePath, String destinationPath)
    {
        try
        {
            File source = this.context.getJournal().getFile(sourcePath, this.context.createCleanJournalRequest());
            File destination = this.context.getJournal().getFile(destinationPath, this.context.createCleanJournalRequest());

            if(destination.isDirectory())
            {
                moveDirectory(source, destination);
            }
            else
            {
                moveFile(source, destination);
            }
        }
        catch(Exception e)
        {
            Debug.logWarning(Debug.extsearch, e, "Unexpected problem handling file move document tracker updates");
        }
    }

    /**
     * A WebDAV source has every ID under its prefix marked for removal, which covers its
     * descendants. A WebDAV destination has its children marked for indexing. A side that is not
     * WebDAV is left untouched.
     */
    private final void moveDirectory(File source, File destination)
    {
        try
        {
            if(source.isWebDAV())
            {
                // Mark everything under the source directory for removal, as it's now out of scope.
                for(TrackedDocumentId id : TrackedDocumentId.createInstances(source))
                {
                    this.tracker.setStatusByIdPrefix(id.getId(), DocumentStatus.NEEDS_REMOVE, null);
                }
            }

            if(destination.isWebDAV())
            {
                DocumentTrackerOperationView.setStatusOnChildren(destination, this.tracker, DocumentStatus.NEEDS_INDEX);
            }
        }
        catch(SearchEngineDocumentTrackerModificationException e)
        {
            Debug.logError(e, "Failed to save document tracker changes");
        }
    }

    /**
     * The source goes to the remove bucket and the destination to the index bucket. Because apply
     * flushes index before remove, the destination is marked first.
     */
    private final void moveFile(File source, File destination)
    {
        ChangedDocumentSet changes = new ChangedDocumentSet();

        try
        {
            if(source.isWebDAV())
            {
                changes.remove(source);
            }

            if(destination.isWebDAV())
            {
                changes.add(destination);
            }

            changes.apply(this.tracker);
        }
        catch(SearchEngineDocumentTrackerModificationException e)
        {
            Debug.logError(e, "Failed to save document tracker changes");
        }
    }

    /**
     * A null URI, a file that is not WebDAV, or a file that fails to load makes this a no-op.
     * Removal works by ID prefix, so children are removed too; other statuses mark only the file's
     * own IDs.
     */
    private final void setFileStatus(String uri, DocumentStatus newStatus)
    {
        File file = getEligibleFile(uri);
        if(file == null)
        {
            return;
        }

        try
        {
            if(newStatus == DocumentStatus.NEEDS_REMOVE)
            {
                // Mark everything under the file's ID prefix for removal.
                for(TrackedDocumentId id : TrackedDocumentId.createInstances(file))
                {
                    this.tracker.setStatusByIdPrefix(id.getId(), DocumentStatus.NEEDS_REMOVE, null);
                }
            }
            else
            {
                DocumentIdSet ids = new DocumentIdSet();
                ids.addDocument(file);
                ids.apply(this.tracker, newStatus);
            }
        }
        catch(SearchEngineDocumentTrackerModificationException e)
        {
            Debug.logError(e, "Failed to save document tracker changes");
        }
    }

    /**
     * Uses the default journal request, unlike moveFile, which uses clean requests. Load and
     * authentication failures are logged at info level and give null.
     */
    private final File getEligibleFile(String uri)
    {
        if(uri == null)
        {
            return null;
        }

        try
        {
            File file = this.context.getJournal().getFile(uri, this.context.getDefaultJournalRequest());
            if(!file.isWebDAV())
            {
                return null;
            }

            return file;
        }
        catch(AuthenticationException | DocumentLoadFailedException e)
        {
            Debug.logInfo(Debug.extsearch, e, "Failed to load File for URI " + uri);
            return null;
        }
    }

    /**
     * The tracker is touched only when at least one difference was placed in a bucket.
     */
    private final void processDiffs(Entry entry, boolean initialContentEntry)
    {
        ChangedDocumentSet changes = new ChangedDocumentSet();
        if(changes.addDiffs(entry, initialContentEntry))
        {
            try
            {
                changes.apply(this.tracker);
            }
            catch(SearchEngineDocumentTrackerModificationException e)
            {
                Debug.logError(e, "Failed to save document tracker changes");
            }
        }
    }

    /**
     * The comparison is strict: an entry updated exactly at the cutoff instant is not new enough.
     */
    private final boolean isNewEnough(Entry entry)
    {
        if(this.oldestDocumentDate != null)
        {
            if(this.oldestDocumentDate.before(entry.getDateUpdated()))
            {
                return true;
            }

            return false;
        }

        // if no condition about age is specified, then yes it's new 'enough'
        return true;
    }

    /*
     * Determines whether the latest version (draft or published) of the entry is recent enough to be indexed.
     * If no latest version date can be determined, the entry counts as new enough.
     */
    private final boolean hasNewEnoughVersion(Entry entry)
    {
        if(this.oldestDocumentDate == null)
        {
            return true;
        }

        Date compareDate = getLatestVersionDate(entry);

        // An entry whose latest version date equals the cutoff fails this check too.
        if(compareDate != null && !this.oldestDocumentDate.before(compareDate))
        {
            return false;
        }

        return true;
    }

    /**
     * The draft is preferred over the published version. When the loaded entry already is that
     * version, its own date is used; otherwise the version is loaded. A load failure falls back to
     * today's date, which passes any cutoff set in the past. Null comes back when the entry has
     * neither kind of version.
     */
    private final Date getLatestVersionDate(Entry entry)
    {
        if(entry.hasDraft())
        {
            if(entry.isCurrentDraft())
            {
                return entry.getDate();
            }

            try
            {
                return entry.getDraftVersion(this.context.createCleanJournalRequest()).getDate();
            }
            catch(Exception e)
            {
                return this.context.getTodaysDate();
            }
        }

        if(entry.hasPublished())
        {
            if(entry.isCurrentPublished())
            {
                return entry.getDate();
            }

            try
            {
                return entry.getPublishedVersion(this.context.createCleanJournalRequest()).getDate();
            }
            catch(Exception e)
            {
                return this.context.getTodaysDate();
            }
        }

        return null;
    }

    /**
     * Same strict rule as the Entry overload, applied to a raw date.
     */
    private final boolean isNewEnough(Date documentDate)
    {
        if(this.oldestDocumentDate != null)
        {
            if(this.oldestDocumentDate.before(documentDate))
            {
                return true;
            }

            return false;
        }

        // if no condition about age is specified, then yes it's new 'enough'
        return true;
    }
}
