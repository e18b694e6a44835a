package com.bralatix.sdk.search;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Provides default implementations of some utility methods for {@link DocumentTracker}.
 *
 */
public abstract class AbstractDocumentTracker
    implements DocumentTracker {

    /**
     * Determines a new status for a document to be set to if it is already in a specific current
     * status and intended for another status.
     *
     * This handles the case where a lower-priority update request is received while we're in the
     * middle of handling a higher-priority update.  So, for example, if we're already in the middle
     * of deleting an entry and we get a request to update it, the document stays pending deletion
     * so a stale document doesn't come back into the index.
     *
     * Currently the rules are:
     * <ul>
     *  <li>NEEDS_REMOVE: will set status only if new status is PENDING_REMOVE, otherwise ignored</li>
     *  <li>ERROR: will set status only if new status is NEEDS_INDEX, IGNORE or SKIP, otherwise ignored</li>
     *  <li>NEEDS_UPDATE is ignored while NEEDS_INDEX</li>
     *  <li>PENDING_INDEX, PENDING_UPDATE and PENDING_REMOVE are only set from NEEDS_INDEX,
     *  NEEDS_UPDATE and NEEDS_REMOVE respectively</li>
     *  <li>Otherwise: new status is used</li>
     * </ul>
     *
     * @param current the current status.
     * @param status the status to set.
     * @return a document status; null if the status should not be changed, {@code status} otherwise.
     */
    protected static final DocumentStatus getNewStatusForSetStatus(DocumentStatus current, DocumentStatus status) {
        // If our current state is that we want to delete it, don't allow any change
        // except to pending the delete
        if(current==DocumentStatus.NEEDS_REMOVE &&
            status!=DocumentStatus.PENDING_REMOVE ) {
            // Returning null tells the caller to keep the current status unchanged.
            return null;
        }
        // If our current state is that we're in error, allow new operations (attempted fixes),
        // including an intent to skip if it keeps failing.
        if(current==DocumentStatus.ERROR &&
            status!=DocumentStatus.NEEDS_INDEX &&
            status!=DocumentStatus.IGNORE &&
            status!=DocumentStatus.SKIP ) {
            // From ERROR, only NEEDS_INDEX, IGNORE or SKIP get through; anything else, including
            // another ERROR, leaves the status as it is.
            return null;
        }
        // The two guards above have already handled NEEDS_REMOVE and ERROR, so the cases below
        // only refine the remaining transitions.
        return switch(status) {
            case NEEDS_INDEX -> {
                // No need to Index something we already want to remove
                if(current==DocumentStatus.NEEDS_REMOVE) yield null;
                // Default: set to NEEDS_INDEX
                yield status;
            }
            case NEEDS_UPDATE -> {
                // No need to update something we already want to remove
                if(current==DocumentStatus.NEEDS_REMOVE) yield null;
                // No need to update something we already want to index
                if(current==DocumentStatus.NEEDS_INDEX) yield null;
                // Default: set to NEEDS_UPDATE
                yield status;
            }
            case PENDING_INDEX -> {
                // PENDING_* states may only follow their matching NEEDS_* state, so a stale
                // pending request cannot overwrite a newer intent.
                if(current!=DocumentStatus.NEEDS_INDEX) yield null;
                // Default: set to PENDING_INDEX
                yield status;
            }
            case PENDING_UPDATE -> {
                if(current!=DocumentStatus.NEEDS_UPDATE) yield null;
                // Default: set to PENDING_UPDATE
                yield status;
            }
            case PENDING_REMOVE -> {
                if(current!=DocumentStatus.NEEDS_REMOVE) yield null;
                // Default: set to PENDING_REMOVE
                yield status;
            }
            // Every other status, such as IGNORE, SKIP, ERROR or NOT_PERMITTED, replaces the
            // current status unless a guard above stopped it.
            default -> status;
        };
    }

    protected static final DocumentStatus getNewStatusForRetry(DocumentStatus currentStatus, boolean ignore) {
        // ignore takes precedence over the current status.
        if(ignore) return DocumentStatus.IGNORE;
        return switch(currentStatus) {
            // A failed update is retried as a full index instead of another update.
            case PENDING_UPDATE -> DocumentStatus.NEEDS_INDEX;
            case PENDING_REMOVE -> DocumentStatus.NEEDS_REMOVE;
            // Anything other than a pending remove, including PENDING_INDEX, is retried as
            // NEEDS_INDEX.
            default -> DocumentStatus.NEEDS_INDEX;
        };
    }


    /**
     * Returns all document ids of documents in the given status.  This is a shortcut for
     * {@code getIds(status, -1)}.
     *
     * @param status the status of documents to return ids for.
     * @return list of document ids, based on the documents that are currently in {@code status} status.
     */
    @Override
    public List<String> getIds(DocumentStatus status) {
        // -1 means no limit; getIdsCapped caps only when max is greater than 0.
        return getIds(status, -1);
    }

    protected final static List<String> getIdsCapped(Collection<String> ids, int max) {
        // Keeps the first max ids in the collection's iteration order, e.g. max=2 over [a,b,c]
        // gives [a,b]; max of 0 or less returns all of them.
        if(max>0 && ids.size()>max) {
            List<String> ret = new ArrayList<>(max);
            int i=0;
            for(String id : ids) {
                ret.add(id);
                if(++i==max) break;
            }
            return ret;
        }
        // Always returns a new list, so callers can modify it without touching ids.
        return new ArrayList<>(ids);
    }

    @Override
    public void changeAll(DocumentStatus fromStatus, DocumentStatus toStatus) {
        // Goes through setStatus, so each id passes the transition rules and some may keep their
        // current status.
        setStatus(
            getIds(fromStatus),
            toStatus
        );
    }

    /**
     * Sets a status of a document, along with detail text.
     *
     * @param id document id to set a status for.
     * @param status the status to set.
     * @param detailMessage the detail message for {@code status}, or null if there is none.
     */
    @Override
    public void setStatus(String id, DocumentStatus status, String detailMessage) {
        setStatus(id, status);
        // The detail message is set even when setStatus leaves the status unchanged, and a null
        // message is passed through as it is.
        setDetailMessage(id, detailMessage);
    }

    @Override
    public final void skip(String id, String detailMessage) {
        setStatus(id, DocumentStatus.SKIP, detailMessage);
    }

    /**
     * Marks a document as not permitted, storing the reason as its detail message.
     *
     * @param id the document id.
     * @param reason
     */
    @Override
    public final void setNotPermitted(String id, String reason) {
        setStatus(id, DocumentStatus.NOT_PERMITTED, reason);
    }

    /**
     * Marks a document as failed, storing the detail message.
     *
     * @param id
     * @param detailMessage
     */
    @Override
    public final void setErrorStatus(String id, String detailMessage) {
        setStatus(id, DocumentStatus.ERROR, detailMessage);
    }

    protected abstract void setDetailMessage(String id, String detailMessage);

}
