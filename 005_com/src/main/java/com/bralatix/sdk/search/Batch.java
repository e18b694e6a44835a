package com.bralatix.sdk.search;

import com.bralatix.sdk.AbstractFile;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.tractionsoftware.commons.util.ObjectsUtil;

import java.util.Collection;
import java.util.Objects;
import java.util.UUID;
import java.util.Vector;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * A standard abstract batch implementation. The size of the allowed batch is based on the
 * number of documents, but the number of documents is restricted to whatever document
 * metadata the engine requires to insert/update each document.
 * <p>
 * Concrete batches are used for all operations against a {@link SearchEngine}, including
 * document indexing, updating, and removal, along with metadata updating.
 * <p>
 * A few notes about the expected use of batches:
 * <ul>
 * <li>Both {@link #setPending(DocumentTracker)} and
 * {@link #setCompleted(DocumentTracker)} must be explicitly called on the instance.</li>
 * <li>Setting a batch to "pending" should be done before any action is taken on the batch of documents, so
 * they can be picked up in case of normal or abnormal shutdown.
 * <li>Setting a batch to "completed" should pretty much always be done once the engine
 * returns success (i.e. on return from add/update/etc.) or (if not), when it's "done" with it.
 * <li>A batch is single use. If actions are taken on a batch's document set and
 * {@link #setCompleted(DocumentTracker)} is not called out to document tracker status,
 * the batch is now in a "limbo" status in the document tracker. Code that doesn't keep this in mind will likely have problems
 * down the road.</li>
 * </ul>
 *
 */
public abstract class Batch {

    /**
     * Generated unique ID.
     */
    private static final String createId() {
        // A random UUID is used only when the caller passes no ID; converted batches keep the ID
        // of the batch they came from.
        return UUID.randomUUID().toString();
    }

    /**
     * @param e <code>null</code>able throwable to generate message from.
     * @return Generated message based on the throwable.
     */
    protected static final String getSaveMessage(Throwable e) {
        // Null throwables and null messages both become "", so callers never store a null detail
        // message.
        return (e == null ? "" : StringUtils.defaultString(e.getMessage()));
    }

    protected final String id;
    /**
     * A Vector gives synchronized single operations; iterating it while another thread adds is
     * still not synchronized.
     */
    protected final Collection<TrackedDocumentId> ids = new Vector<>();
    protected volatile DocumentStatus status;
    /**
     * Capacity here counts documents only; byte limits live in the subclasses that hold content.
     */
    protected volatile int maxDocCount;

    protected Batch(String id, DocumentStatus initialStatus, int maxDocCount) {
        // The supplier is passed so a UUID is only generated when id is null.
        this.id = ObjectsUtil.defaultIfNull(id, Batch::createId);
        this.status = initialStatus;
        this.maxDocCount = maxDocCount;
    }

    /**
     * @return String representation of the batch.
     */
    @Override
    public final String toString() {
        StringBuilder ret = new StringBuilder();
        ret.append(this.getClass().getSimpleName());
        ret.append(' ');
        ret.append(Objects.toString(id, "[no ID]"));
        ret.append(": ");
        ret.append(getDocumentCount());
        ret.append(" documents / ");
        long byteSize = getByteSize();
        ret.append(AbstractFile.getFormattedSize(byteSize));
        // The raw byte count is appended only above 1 KB, where the formatted size is rounded; for
        // example 2048 gives the formatted size followed by "(2048B)".
        if (byteSize > 1024L) {
            ret.append(" (");
            ret.append(byteSize);
            ret.append("B)");
        }
        ret.append(" for ");
        ret.append(getOperationTypeName());
        return ret.toString();
    }

    /**
     * @return <code>true</code> is the batch is empty.
     */
    public final boolean isEmpty() {
        if (ids.isEmpty()) {
            return true;
        }
        return false;
    }

    /**
     * @return <code>true</code> is the batch is full and won't take any more documents.
     */
    public abstract boolean isFull();

    /**
     * @return {@code true} if the maximum document count has been reached; otherwise, {@code false}.
     *
     * @apiNote Derived classes are explicitly not allowed to override this method.
     */
    public final boolean isDocumentCountMaxed() {
        // Using >= means a non-positive maxDocCount makes every batch count as full from the
        // start.
        if (getDocumentCount() >= maxDocCount) {
            return true;
        }
        return false;
    }

    /**
     * @return Batch ID (which is a unique-generated)
     */
    public final String getId() {
        return id;
    }

    /**
     * @return size of the batch, which is the # of the documents it contains.
     */
    public final int getDocumentCount() {
        return ids.size();
    }

    /**
     * @return byte size of the batch.
     */
    public abstract long getByteSize();

    /**
     *
     * @return get property view of the {@link Batch} instance.
     */
    public final GetProperty asGetProperty() {
        return new GetProperty() {
            @Override
            public final String getProperty(String name) {
                // The combined null label makes a null name return null instead of throwing from
                // the switch.
                switch (name) {
                case "status":
                    // A null status, which is the case after a removal batch completes, has no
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
                // Unknown names and null both give null, matching the fixed list in
                // getPropertyNames.
                case null, default:
                    return null;
                }
            }

            @Override
            public final String[] getPropertyNames() {
                return new String[] { "status", "id", "operation", "size", "bytesize", "formattedbytesize", "formattedsize" };
            }
        };
    }

    /**
     * Sets the batch to "pending". This sets the operation status on all of the documents
     * in this batch to the <em>pending</em> variant of the status.
     *
     * @param tracker Document tracker instance.
     *
     * @throws SearchEngineDocumentTrackerModificationException  if batch statuses cannot be set in the tracker.
     */
    public final void setPending(DocumentTracker tracker) throws SearchEngineDocumentTrackerModificationException {
        // The field is set before the tracker call, so if the tracker throws, the batch still
        // reports the new status.
        this.status = getPendingStatus();
        setStatus(tracker, null);
    }

    /**
     * Sets the batch to "completed". This sets the operation status on all of the documents
     * in this batch to the <em>completed</em> variant of the status.
     *
     * @param tracker Document tracker instance.
     *
     * @throws SearchEngineDocumentTrackerModificationException  if batch statuses cannot be set in the tracker.
     */
    public final void setCompleted(DocumentTracker tracker) throws SearchEngineDocumentTrackerModificationException {
        this.status = getCompletedStatus();
        setStatus(tracker, null);
    }

    /**
     * Sets the document's status to "error" if such a status exists for the batch.
     * This will apply an "error" status to the document but will leave alone the
     * "originating status"; for example: "indexing" will be set to "error indexing"
     * but updating will update states from "updating" and other "updating" variants
     * (e.g. "pending update") to "error updating."
     *
     * @param tracker Document tracker instance.
     * @param detailMessage Detail message, based on the exception/error that sparked this call.
     *
     * @throws SearchEngineDocumentTrackerModificationException  if batch statuses cannot be set in the tracker.
     */
    public final void setError(DocumentTracker tracker, String detailMessage) throws SearchEngineDocumentTrackerModificationException {
        // Subclasses may return null here, and setStatus then removes the documents from the
        // tracker instead of marking an error.
        this.status = getErrorStatus();
        setStatus(tracker, detailMessage);
    }

    /**
     * @return The "pending" status for this batch.
     */
    public abstract DocumentStatus getPendingStatus();

    /**
     * @return The "completed" status for this batch.
     */
    public abstract DocumentStatus getCompletedStatus();

    /**
     * @return The "error" status for this batch, or <code>null</code> if there's no error status for this batch.
     */
    public abstract DocumentStatus getErrorStatus();

    /**
     * @return Short name of the operation type ("indexing", "removal", etc.)
     *
     * @see #getOperationTypeDisplayName()
     */
    public abstract String getOperationTypeName();

    /**
     * @return Display name of the operation type. It's probably the name that the user sees
     *         for this batch's associated status.
     *
     * @see #getOperationTypeName()
     */
    public abstract String getOperationTypeDisplayName();

    /**
     * @param fatalError error that causes a batch failure.
     * @return Synthesized error message from a batch failure, in the form of:
     *
     * <pre>
     * Batch failure (indexing): {@link Throwable#toString()}
     * </pre>
     */
    public final String getBatchFailureMessage(Throwable fatalError) {
        // This throws on a null fatalError, unlike getSaveMessage, which accepts null.
        return "Batch failure (" + getOperationTypeName() + "): " + fatalError.toString();
    }

    /**
     * Gets the IDs of all of the documents associated with this batch.
     *
     * @return List of {@link String}-based document IDs.
     */
    protected final Iterable<String> getDocumentIds() {
        // A copied list is built, so the tracker iterates a snapshot while further adds go to the
        // live collection.
        return this.ids.stream().map(TrackedDocumentId::getId).collect(Collectors.toList());
    }

    protected final Iterable<TrackedDocumentId> getTrackedDocumentIds() {
        // The live collection is returned, not a copy, so the tracker sees later additions.
        return this.ids;
    }

    /**
     * Sets the status for all the documents in this batch, in the provided {@link DocumentTracker}.
     * A <code>null</code> {@link #status} removes the documents from the tracker.
     *
     * @param tracker Document tracker instance.
     * @param detailMessage Detail message, based on the exception/error that sparked this call.
     *
     * @throws SearchEngineDocumentTrackerModificationException  if batch statuses cannot be set in the tracker.
     */
    private final void setStatus(DocumentTracker tracker, String detailMessage) throws SearchEngineDocumentTrackerModificationException {
        // Null status is the removal signal, used by BatchForRemove's completed status.
        if (status == null) {
            tracker.remove(getDocumentIds());
        } else {
            tracker.setStatus(getTrackedDocumentIds(), status, detailMessage);
        }
    }

}
