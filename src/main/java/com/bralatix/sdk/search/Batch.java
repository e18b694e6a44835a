package com.bralatix.sdk.search;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.AbstractFile;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.tractionsoftware.commons.util.ObjectsUtil;

import java.util.Collection;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.Vector;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * A group of tracked documents processed together for one operation type. Its status is pushed to
 * a DocumentTracker for every id it holds.
 */
public abstract class Batch {
    private static final String createId() {
        return UUID.randomUUID().toString();
    }

    protected static final String getSaveMessage(Throwable t) {
        String message = t == null ? "" : StringUtils.defaultString(t.getMessage());

        return message;
    }

    protected final String id;
    protected volatile DocumentStatus status;
    /**
     * A Vector is used so adds from other threads are synchronized. Iterating it, though, is not
     * atomic with those adds.
     */
    protected final Collection<TrackedDocumentId> ids = new Vector<>();
    protected volatile int maxDocCount;

    protected Batch(String inId,
                    DocumentStatus initialStatus,
                    int inMaxDocCount) {
        // A null id gets a random UUID, so every batch has a non-null id.
        this.id = ObjectsUtil.defaultIfNull(inId, Batch::createId);
        this.status = initialStatus;
        this.maxDocCount = inMaxDocCount;
    }

    //
    // *** Diagnostic stuff ***
    //

    @Override
    public final String toString() {
        StringBuilder ret = new StringBuilder();

        ret.append(this.getClass().getSimpleName());
        ret.append(' ');
        ret.append(Objects.toString(this.id, "[no ID]"));
        ret.append(": ");
        ret.append(this.getDocumentCount());

        ret.append(" documents / ");

        long byteSize = this.getByteSize();
        ret.append(AbstractFile.getFormattedSize(byteSize));
        // Above 1 KiB, the exact byte count is appended after the formatted size, for example "2
        // KB (2048B)".
        if (byteSize > 1024) {
            ret.append(" (");
            ret.append(byteSize);
            ret.append("B)");
        }

        ret.append(" for ");
        ret.append(this.getOperationTypeName());

        return ret.toString();
    }

    /**
     * Returns true if this batch contains no documents.
     *
     * @return true if a batch is considered empty, false otherwise
     */
    public final boolean isEmpty() {
        if (this.ids.isEmpty()) {
            return true;
        }
        return false;
    }

    public abstract boolean isFull();

    public final boolean isDocumentCountMaxed() {
        // This is reached once the count equals the limit. A maxDocCount of zero or less makes
        // even an empty batch maxed.
        if (this.getDocumentCount() >= this.maxDocCount) {
            return true;
        }

        return false;
    }

    /**
     * The ID by which this batch is known.
     * <p>
     * Note: this ID has nothing to do with {@link DocumentId} values associated with documents, via {@link TrackedDocumentId}s,
     * that are included in instances of this class.
     *
     * @return this batch's id value.
     */
    public final String getId() {
        return id;
    }

    public final int getDocumentCount() {
        return this.ids.size();
    }

    /**
     * @return a running total of the total size of all the content (and/or metadata) added to this batch
     */
    public abstract long getByteSize();

    public final GetProperty asGetProperty() {
        return new GetProperty() {
            @Override
            public final String getProperty(String getPropName) {
                if (getPropName == null) {
                    return null;
                }
                switch (getPropName) {
                    case "status":
                        // A null status, which setStatus treats as "remove from tracker", has no
                        // code, so no value is returned for it.
                        DocumentStatus currentStatus = status;
                        return currentStatus == null ? null : NativeTypeConversion.intToString(currentStatus.getCode());
                    case "id":
                        return id;
                    case "operation":
                        return getOperationTypeDisplayName();
                    case "size":
                        return NativeTypeConversion.intToString(getDocumentCount());
                    case "bytesize":
                        return NativeTypeConversion.longToString(getByteSize());
                    case "formattedbytesize":
                        return i18n.getFormattedNumber(getByteSize());
                    case "formattedsize":
                        return AbstractFile.getFormattedSize(getByteSize());
                    default:
                        return null;
                }
            }

            @Override
            public final Set<String> getPropertyNames() {
                return ImmutableSet.of("status", "id", "operation", "size", "bytesize", "formattedbytesize", "formattedsize");
            }
        };
    }

    /**
     * Sets this batch to its pending status and updates the tracker accordingly.
     *
     * @param tracker the tracker used to track the status of this batch and its associated documents.
     * @throws SearchEngineDocumentTrackerModificationException if there is a problem in the interface to and/or a problem
     *                                                          with the document tracker.
     */
    public final void setPending(DocumentTracker tracker) throws SearchEngineDocumentTrackerModificationException {
        this.status = this.getPendingStatus();
        // The field is assigned before the tracker call. If the tracker throws, the batch keeps
        // the new status even though the tracker did not record it.
        this.setStatus(tracker, null);
    }

    public final void setCompleted(DocumentTracker tracker) throws SearchEngineDocumentTrackerModificationException {
        this.status = this.getCompletedStatus();
        this.setStatus(tracker, null);
    }

    public final void setError(DocumentTracker tracker,
                               String detailMessage) throws SearchEngineDocumentTrackerModificationException {
        this.status = this.getErrorStatus();
        this.setStatus(tracker, detailMessage);
    }

    public abstract DocumentStatus getPendingStatus();

    public abstract DocumentStatus getCompletedStatus();

    public abstract DocumentStatus getErrorStatus();

    public abstract String getOperationTypeName();

    public abstract String getOperationTypeDisplayName();

    public final String getBatchFailureMessage(Throwable fatalError) {
        StringBuilder errorMessage = new StringBuilder();

        errorMessage.append("Batch failure (");
        errorMessage.append(this.getOperationTypeName());
        errorMessage.append("): ");
        // fatalError must not be null, or toString() throws here.
        errorMessage.append(fatalError.toString());

        return errorMessage.toString();
    }

    /**
     * @return A new list of the document ID strings in <code>ids</code>.
     */
    protected final Iterable<String> getDocumentIds() {
        // This copies into a new list so the tracker never holds the live Vector.
        return this.ids.stream().map(TrackedDocumentId::getId).collect(Collectors.toList());
    }

    /**
     * Do <b>NOT</b> modify contents!
     */
    protected final Iterable<TrackedDocumentId> getTrackedDocumentIds() {
        // This returns the live backing Vector, so a caller's change alters the batch's count and
        // the ids the tracker gets.
        return this.ids;
    }

    private final void setStatus(DocumentTracker tracker,
                                 String detailMessage) throws SearchEngineDocumentTrackerModificationException {
        // A null status from the subclass means the documents are no longer tracked, so they are
        // removed instead of being given a status.
        if (this.status == null) {
            tracker.remove(this.getDocumentIds());
        } else {
            tracker.setStatus(this.getTrackedDocumentIds(), this.status, detailMessage);
        }
    }
}
