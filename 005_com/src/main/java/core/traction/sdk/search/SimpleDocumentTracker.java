/*
 * Tracks the indexing status of documents for one named search engine by passing every read and
 * write to the journal's document status record manager, with each call scoped by the engine name
 * given at construction. Each write hands over the onCommit callback, which advances a shared
 * AtomicReference timestamp. The Counts supplier compares the timestamp it loaded under against
 * that shared value through considerExpired and reloads the per-status counts when told to.
 * needsIndexing reads those counts, and exportToCsv streams records, one status at a time, into a
 * CSV writer. Read failures surface as TractionRuntimeException and write failures as
 * SearchEngineDocumentTrackerModificationException.
 */
package core.traction.sdk.search;

import com.google.common.collect.Iterables;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.search.DocumentStatus;
import com.bralatix.sdk.search.DocumentTracker;
import com.bralatix.sdk.search.DocumentTrackerQuery;
import com.bralatix.sdk.search.SearchEngineDocumentTrackerModificationException;
import com.bralatix.sdk.search.TrackedDocumentId;
import com.bralatix.sdk.util.ColumnListSuperCsvWriter;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.CollectionsUtil;

import core.traction.Engine;

import java.io.IOException;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

/**
 * A simple implementation of a DocumentTracker backed by a traction.persistence.Journal.
 */
public final class SimpleDocumentTracker implements DocumentTracker
{
    /**
     * Immutable millisecond wall-clock value used as a version marker for the tracker's data;
     * instances are compared by value and replaced rather than changed.
     */
    private static final class UpdateTimeStamp
    {
        private static final long MAXIMUM_OUT_OF_DATE_MS = 1000;

        private final long timeStamp;

        /**
         * A fresh formatter is built on each call, so no SimpleDateFormat, which is not
         * thread-safe, is ever shared between threads.
         */
        private static final DateFormat toStringFormat() { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US); }

        /**
         * Starts at epoch zero, so the marker held by the first Counts supplier is no later than
         * any marker that getNext produces afterwards.
         */
        public UpdateTimeStamp()
        {
            this(0L);
        }

        private UpdateTimeStamp(final long timeStamp)
        {
            this.timeStamp = timeStamp;
        }

        /**
         * Equal only to another UpdateTimeStamp with the same millisecond value; hashCode hashes
         * that same single field, so the two stay consistent.
         */
        @Override
        public final boolean equals(final Object other)
        {
            if (!(other instanceof UpdateTimeStamp))
                return false;

            final UpdateTimeStamp otherUpdateTimeStamp = (UpdateTimeStamp) other;
            if (timeStamp == otherUpdateTimeStamp.timeStamp)
                return true;

            return false; // Default
        }

        @Override
        public final int hashCode()
        {
            return Objects.hash(timeStamp);
        }

        @Override
        public final String toString()
        {
            // Renders the value in the default time zone and wraps it in square brackets.
            return '[' + toStringFormat().format(new Date(this.timeStamp)) + ']';
        }

        /**
         * Takes the later of the clock and this value, so markers never move backwards; for
         * example, a stored 5000 with a clock reading 4990 yields 5000 again, while a clock
         * reading 5200 yields 5200.
         */
        public final UpdateTimeStamp getNext()
        {
            return new UpdateTimeStamp(Math.max(System.currentTimeMillis(), this.timeStamp));
        }

        /**
         * Decides whether counts loaded under this marker should be reloaded; the result comes
         * from the current clock reading checked against MAXIMUM_OUT_OF_DATE_MS.
         */
        public final boolean considerExpired(final UpdateTimeStamp possiblyNewerUpdateTimeStamp)
        {
            final long outOfDateAgeInMs = System.currentTimeMillis();
            if (outOfDateAgeInMs > MAXIMUM_OUT_OF_DATE_MS)
                return true;

            return false; // Default
        }
    };

    /**
     * Shared updater for lastUpdateTimeStamp that only builds a new object from the current one,
     * which matters because AtomicReference.updateAndGet may call it more than once when threads
     * race.
     */
    private static final UnaryOperator<UpdateTimeStamp> LAST_UPDATE_TIMESTAMP_UPDATER = new UnaryOperator<UpdateTimeStamp>() {
        @Override public final UpdateTimeStamp apply(final UpdateTimeStamp current)
        {
            return current.getNext();
        }
    };

    /**
     * Retrieves the DocumentStatusTrackerRecordManager to perform most operations with.
     */
    private static final DocumentStatusTrackerRecordManager recordManager()
    {
        // Looked up on every call rather than stored in a field, so each operation uses whatever
        // manager the engine's journal returns at that moment.
        return Engine.journal.docStatusTrackerManager();
    }

    /**
     * Builds one CSV row in the same order as the header in exportToCsv: id, type display name,
     * project display name, status name, detail message; an unknown type or an invalid project is
     * written as a question mark.
     */
    private static final List<String> getRecordPropertyListForCsvExport(final DocumentStatusTrackerRecord record)
    {
        final TrackedDocumentId trackedId = record.getDocumentId();
        final Project proj = Engine.atoms.getProject(trackedId.getProjectId());
        final SupportedDocumentType type = trackedId.getType();
        return Arrays.asList(
            trackedId.getId()
            ,
            type == null ? "?" : type.getSdkType().getDisplayName()
            ,
            proj.isValid() ? proj.getDisplayName() : "?"
            ,
            record.getStatus().name()
            ,
            record.getMessage()
        );
    }

    /**
     * Lazily loaded per-status counts shared by all callers of getCounts; the map and the marker
     * it was loaded under are changed together while holding the lock on this object.
     */
    private final class Counts implements Supplier<Map<DocumentStatus, Long>>
    {
        private Map<DocumentStatus, Long> countValues = null;
        private UpdateTimeStamp updateTimeStampAtTimeCountValuesLoaded;

        private Counts(final UpdateTimeStamp initialUpdateTimeStamp)
        {
            this.updateTimeStampAtTimeCountValuesLoaded = initialUpdateTimeStamp;
        }

        @Override public final Map<DocumentStatus, Long> get()
        {
            // The tracker marker is read before the lock is taken, so a commit arriving afterwards
            // leaves lastUpdateTimeStamp ahead of the value stored here, and the next call
            // compares against it.
            final UpdateTimeStamp trackerUpdateTimeStamp = lastUpdateTimeStamp.get();
            synchronized (this)
            {
                // A null map means nothing has been loaded yet, so the first call always queries
                // the record manager.
                if (countValues == null || updateTimeStampAtTimeCountValuesLoaded.considerExpired(trackerUpdateTimeStamp))
                {
                    countValues = getCountsImpl();
                    updateTimeStampAtTimeCountValuesLoaded = trackerUpdateTimeStamp;
                }
            }
            return countValues;
        }
    };

    /**
     * Passed to every record manager call so that reads and writes are scoped to this engine.
     */
    private final String engineName;
    /** Updated (replaced) whenever we encounter database changes. Initialized in the constructor */
    private final AtomicReference<UpdateTimeStamp> lastUpdateTimeStamp;

    /** Keeps track of how many documents are in a particular DocumentStatus. Initialized in the constructor */
    private final Counts counts;

    public SimpleDocumentTracker(final String engineName)
    {
        this.engineName = engineName;
        // Both the tracker and the counts supplier start from the same epoch-zero marker, and the
        // null map in Counts triggers the first load.
        this.lastUpdateTimeStamp = new AtomicReference<>(new UpdateTimeStamp());
        this.counts = new Counts(this.lastUpdateTimeStamp.get());
    }

    @Override
    public final DocumentStatus getStatus(final String documentId)
    {
        // A missing record is logged as a warning and reported as IGNORE instead of raising an
        // error.
        final DocumentStatusTrackerRecord record = getRecord(documentId);
        if (record == null)
        {
            Debug.formatWarning(Debug.extsearch, "SimpleDocumentTracker.getStatus found no record for id " + documentId);
            return DocumentStatus.IGNORE;
        }
        return record.getStatus();
    }

    @Override
    public final String getDetailMessage(final String documentId)
    {
        // As in getStatus, a missing record is logged and yields null.
        final DocumentStatusTrackerRecord record = getRecord(documentId);
        if (record == null)
        {
            Debug.formatWarning(Debug.extsearch, "SimpleDocumentTracker.getDetailMessage found no record for id " + documentId);
            return null;
        }
        return record.getMessage();
    }

    @Override
    public final Iterable<TrackedDocumentId> getTrackedIds(final DocumentTrackerQuery query)
    {
        try
        {
            // The IOException is rethrown unchecked because this method declares no checked
            // exception.
            return recordManager().getTrackedIds(this.engineName, query);
        }
        catch (IOException e)
        {
            throw new TractionRuntimeException(e);
        }
    }

    @Override
    public final Map<DocumentStatus, Long> getCounts()
    {
        return this.counts.get();
    }

    @Override
    public final boolean needsIndexing()
    {
        // True when any of the six pending statuses has a positive count; for example, NEEDS_INDEX
        // at 0 and PENDING_VERIFY at 3 give true, while documents found only in other statuses
        // give false.
        final Map<DocumentStatus, Long> allCounts = getCounts();
        if (allCounts.get(DocumentStatus.NEEDS_INDEX).longValue() > 0L
         || allCounts.get(DocumentStatus.NEEDS_UPDATE).longValue() > 0L
         || allCounts.get(DocumentStatus.NEEDS_REMOVE).longValue() > 0L
         || allCounts.get(DocumentStatus.NEEDS_METADATA_INDEX).longValue() > 0L
         || allCounts.get(DocumentStatus.NEEDS_METADATA_UPDATE).longValue() > 0L
         || allCounts.get(DocumentStatus.PENDING_VERIFY).longValue() > 0L)
        {
            return true;
        }

        return false;
    }

    @Override
    public final void setStatus(final TrackedDocumentId trackedId, final DocumentStatus status,
        final String detailMessage) throws SearchEngineDocumentTrackerModificationException
    {
        try
        {
            // Passing onCommit lets the record manager advance lastUpdateTimeStamp, which Counts
            // checks before reusing its loaded map.
            recordManager().setStatus(this.engineName, trackedId, status, detailMessage, this.onCommit);
        }
        catch (IOException e)
        {
            throw new SearchEngineDocumentTrackerModificationException(e);
        }
    }

    @Override
    public final void setStatus(final Iterable<TrackedDocumentId> trackedIds, final DocumentStatus status,
        final String detailMessage) throws SearchEngineDocumentTrackerModificationException
    {
        try
        {
            // Batch form of the single-id update: every given id receives the same status and
            // detail message.
            recordManager().setStatuses(this.engineName, trackedIds, status, detailMessage, this.onCommit);
        }
        catch (IOException e)
        {
            throw new SearchEngineDocumentTrackerModificationException(e);
        }
    }


    @Override
    public final void setStatus(final DocumentTrackerQuery query, final DocumentStatus status,
        final String detailMessage) throws SearchEngineDocumentTrackerModificationException
    {
        try
        {
            // Applies the status and message to the records the query selects for this engine.
            recordManager().setStatus(this.engineName, query, status, detailMessage, this.onCommit);
        }
        catch (IOException e)
        {
            throw new SearchEngineDocumentTrackerModificationException(e);
        }
    }

    @Override
    public final void retry(final Iterable<TrackedDocumentId> trackedIds)
            throws SearchEngineDocumentTrackerModificationException
    {
        try
        {
            // Hands the given ids to the record manager for retry; like every write, it passes
            // onCommit so the shared marker can advance.
            recordManager().retry(this.engineName, trackedIds, this.onCommit);
        }
        catch (IOException e)
        {
            throw new SearchEngineDocumentTrackerModificationException(e);
        }
    }

    @Override
    public final void remove(final String documentId) throws SearchEngineDocumentTrackerModificationException
    {
        try
        {
            // Wraps the single id in a one-element list so it goes through the same batch removal
            // path as the Iterable overload.
            recordManager().remove(this.engineName, Collections.singletonList(documentId), this.onCommit);
        }
        catch (IOException e)
        {
            throw new SearchEngineDocumentTrackerModificationException(e);
        }
    }

    @Override
    public final void remove(final Iterable<String> documentIds)
            throws SearchEngineDocumentTrackerModificationException
    {
        try
        {
            recordManager().remove(this.engineName, documentIds, this.onCommit);
        }
        catch (IOException e)
        {
            throw new SearchEngineDocumentTrackerModificationException(e);
        }
    }

    @Override
    public final void remove(final DocumentTrackerQuery query)
            throws SearchEngineDocumentTrackerModificationException
    {
        try
        {
            recordManager().remove(this.engineName, query, this.onCommit);
        }
        catch (IOException e)
        {
            throw new SearchEngineDocumentTrackerModificationException(e);
        }
    }

    @Override
    public final void clear() throws SearchEngineDocumentTrackerModificationException
    {
        try
        {
            recordManager().clearAll(this.engineName, this.onCommit);
        }
        catch (IOException e)
        {
            throw new SearchEngineDocumentTrackerModificationException(e);
        }
    }

    @Override
    public final void exportToCsv(final Writer writer, Set<DocumentStatus> forStatuses) throws IOException
    {
        // The try-with-resources closes the CSV writer even if a record query throws; the header
        // names match the row order built by getRecordPropertyListForCsvExport.
        try (final ColumnListSuperCsvWriter csvWriter = ColumnListSuperCsvWriter.<DocumentStatusTrackerRecord.Column>createInstance(writer, "Document ID", "Type", "Space", "Status", "Detail Message"))
        {
            // A null or empty status set means every status is exported; only the parameter
            // variable is reassigned, so the caller's set is not modified.
            if (CollectionsUtil.isNullOrEmpty(forStatuses))
                forStatuses = EnumSet.allOf(DocumentStatus.class);

            // One query runs per status, so rows are grouped by status in the set's iteration
            // order, which for an EnumSet is the enum's declaration order.
            for (final DocumentStatus status : forStatuses)
            {
                // All columns are requested because each row reads the id, status and message from
                // the record.
                final Iterable<DocumentStatusTrackerRecord> records = recordManager().getRecords(
                    EnumSet.allOf(DocumentStatusTrackerRecord.Column.class), this.engineName
                    , DocumentTrackerQuery.getInstance().andWithStatus(status));

                // Iterables.transform converts records lazily, so each row is built only as the
                // CSV writer iterates over it.
                csvWriter.write(Iterables.transform(records, SimpleDocumentTracker::getRecordPropertyListForCsvExport));
            }
        }
    }

    /**
     * Retrieves the current document status durable record.
     *
     * @param documentId the id of the document to retrieve.
     * @return the current record; null if no such record exists
     */
    private final DocumentStatusTrackerRecord getRecord(final String documentId)
    {
        try
        {
            // Returns null when this engine has no record for the id; getStatus and
            // getDetailMessage handle that case.
            return recordManager().getRecord(this.engineName, documentId);
        }
        catch (IOException e)
        {
            throw new TractionRuntimeException(e);
        }
    }

    /**
     * Computes counts of documents.
     *
     * @return A mapping of DocumentStatus to counts of documents in that state.
     */
    private final Map<DocumentStatus, Long> getCountsImpl()
    {
        try
        {
            // Called only from Counts.get, while that supplier holds its own lock.
            return recordManager().getCounts(this.engineName);
        }
        catch (IOException e)
        {
            throw new TractionRuntimeException(e);
        }
    }

    /**
     * A single callback instance shared by every write method and handed to the record manager.
     */
    private final Runnable onCommit = new Runnable()
    {
        @Override public final void run()
        {
            // Delegates to notifyOfDatabaseChanges, which swaps in a new marker through
            // LAST_UPDATE_TIMESTAMP_UPDATER.
            notifyOfDatabaseChanges();
        }
    };

    /**
     * Registers that we've notified about a database change. This informs relevant buffers that they
     * may have become out-of-date and should re-query for updated values.
     */
    private final void notifyOfDatabaseChanges()
    {
        // Record that the database was updated.
        lastUpdateTimeStamp.updateAndGet(LAST_UPDATE_TIMESTAMP_UPDATER);
    }
}
