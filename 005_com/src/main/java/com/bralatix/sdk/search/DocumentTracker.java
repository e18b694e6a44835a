package com.bralatix.sdk.search;

import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.search.AttachmentType;
import com.bralatix.search.EntryType;
import com.bralatix.search.ProjectShareType;

import java.io.IOException;
import java.io.Writer;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;

/**
 * An interface to inspect the state of indexed documents, and make changes to
 * force re-indexing, deleting/skipping, etc.
 * 
 * This interface deliberately does not expose any {@link SearchEngine}
 * concrete-specific types so that it can be used as an operational tool
 * uniformly.
 * 
 * Implementations would generally map a {@link TrackedDocumentId} to an
 * "foreign" key in some backing store to indicate the status.
 */
public interface DocumentTracker {
    
    /**
     * The supported document types that the system is able to work with.
     */
    public enum SupportedDocumentType {
        /**
         * The char is the one-letter type code that getFromChar and getFromDocumentIdX read back,
         * so it must stay unique across the constants.
         */
        ENTRY('e', DocumentType::entryType, EntryType::getSearchQueryTypesString),
        ATTACHMENT('a', DocumentType::attachmentType, AttachmentType::getSearchQueryTypesString),
        PROJECT_SHARE('p', DocumentType::projectShareType, ProjectShareType::getSearchQueryTypesString),
        ;
        
        private final char c;
        private final Supplier<DocumentType> type;
        private final Supplier<String> typesQueryFilter;
        
        /**
         * Look up a type based on the specified SDK type.
         * 
         * @param type
         * @return the type if found, otherwise null
         */
        public static final SupportedDocumentType getFromSdkType(
                DocumentType type) {
            if (type == null) {
                return null;
            }
            // Any type whose family is "entry" maps to ENTRY, including custom entry classes;
            // attachments and project shares need an exact type match.
            if ("entry".equals(type.getFamily())) {
                return ENTRY;            
            }
            if (DocumentType.attachmentType().equals(type)) {
                return ATTACHMENT;
            }
            if (DocumentType.projectShareType().equals(type)) {
                return PROJECT_SHARE;
            }
            // else leave as null - don't know about this
            return null;
        }
        
        /**
         * Guess the document type from a legacy/simple document type PREFIX
         * (not a fully-qualified ID).
         * 
         * @param typeName
         * @return
         */
        public static final SupportedDocumentType getFromDocumentTypeName(
                String typeName) {
            // A blank name throws before the switch, so the switch never sees null.
            StringUtil.checkNotBlankX(typeName, "document type name");
            
            switch (typeName) {
            case "entry":
            case "e":
            case "c":
            case "m":
            case "task":
            case "milestone":
            case "goal":
            case "event":
            case "status":
            case "liveblog":
            case "profile":
            case "separator":
            case "proxy":
                return ENTRY;
            case "a":
                return ATTACHMENT;
            case "p":
                return PROJECT_SHARE;
            // The fallback order is custom entry class first, then the SDK document type, and
            // finally ENTRY with a warning. Unrecognised names therefore never return null.
            default:
                // CHECK to see if we can resolve this custom class
                EntryClass fromCustomType =
                        ServerConfiguration.getInstance().getEntryClassFactory().getEntryClass(typeName);
                // The lookup goes through the ServerConfiguration singleton, so it needs a
                // configured server at call time.
                if (fromCustomType != null) {
                    return ENTRY;
                }
                // CHECK with the built-in SDK values (etc.)
                DocumentType sdkType = ServerConfiguration.getInstance().getSearchFactory().getDocumentType(typeName);
                if (sdkType != null) {
                    SupportedDocumentType fromSdkType = getFromSdkType(sdkType);
                    if (fromSdkType != null) {
                        return fromSdkType;
                    }
                }
                // FINALLY, default back on entries
                Debug.logWarning("Document type "+typeName+" was not recognized as an EntryClass or bulit-in DocumentType. Defaulting to ENTRY.");
                return ENTRY;
            }
        }
        
        /**
         * This returns null for any other character, unlike getFromDocumentTypeName, which always
         * falls back to ENTRY.
         */
        public static final SupportedDocumentType getFromChar(char c) {
            switch (c) {
            case 'e':
                return ENTRY;
            case 'a':
                return ATTACHMENT;
            case 'p':
                return PROJECT_SHARE;
            default:
                return null;
            }
        }
        
        /**
         * Returns the supported document type or throws {@link IllegalArgumentException}
         * 
         * @param documentId
         * @return
         * @throws IllegalArgumentException
         */
        public static final SupportedDocumentType getFromDocumentIdX(
                String documentId) {
            // Only a single-character type name is accepted. Longer legacy names such as "task"
            // are rejected here even though getFromDocumentTypeName accepts them.
            StringUtil.checkNotBlankX(documentId, "document ID");
            String typeName = StringUtils.trimToEmpty(DocumentType.getDocumentTypeName(
                    documentId));
            if (typeName.length() == 1) {
                SupportedDocumentType fromChar = getFromChar(typeName.charAt(0));
                if (fromChar != null) {
                    return fromChar;
                }
            }
            throw new IllegalArgumentException("Unsupported/invalid ID?");
        }

        private SupportedDocumentType(char c,
                Supplier<DocumentType> type,
                Supplier<String> typesQueryFilter) {
            this.c = c;
            this.type = type;
            this.typesQueryFilter = typesQueryFilter;
        }
        
        public final char getChar() {
            return this.c;
        }
        
        /**
         * @return the base SDK document type of this type.
         */
        public final DocumentType getSdkType() {
            // The suppliers resolve the type each time it is asked for, not when the enum is
            // created.
            return this.type.get();
        }
        
        /**
         * @return a document type filter expression that matches any document
         *      type of this "type".
         */
        public final String getTypesQueryFilter() {
            return this.typesQueryFilter.get();
        }
        
    }

    /**
     * @return the engine this tracker is associated with
     */
    public SearchEngine<?,?> getEngine();
    
    /**
     * Fetch the status of the working copy document
     * @param documentId the document ID to look up
     * @return the status, or null if not found
     */
    public DocumentStatus getStatus(String documentId);
    
    /**
     * Check if the supplied document ID has the specified status
     * @param documentId the document ID to look up
     * @param status the status to check for
     */
    public default boolean hasStatus(String documentId, DocumentStatus status) {
        DocumentStatus curStatus = getStatus(documentId);
        // Objects.equals makes a null status match a missing document, because getStatus returns
        // null when the document is not found.
        if (Objects.equals(curStatus, status)) {
            return true;
        }
        return false;
    }
    
    /**
     * Fetch the status detail message (if any)
     * @param documentId the document ID to look up
     * @return the status detail message or null if none
     */
    public String getDetailMessage(String documentId);

    /**
     * @return an iterable of tracked IDs matching the query
     */
    public Iterable<TrackedDocumentId> getTrackedIds(
            DocumentTrackerQuery query);
    
    /**
     * @return an iterable of tracked IDs with the given status
     */
    public default Iterable<TrackedDocumentId> getTrackedIds(
            DocumentStatus status) {
        // A maximum of -1 is passed as the "no limit" value.
        return getTrackedIds(status, -1);
    }
    
    /**
     * @return an iterable of tracked IDs with the given status, limited to
     *      the given maximum
     */
    public default Iterable<TrackedDocumentId> getTrackedIds(
            DocumentStatus status, int max) {
        return getTrackedIds(DocumentTrackerQuery
                .getInstance()
                .andWithStatus(status)
                .withMaximum(max));
    }
    /**
     * @param status may be null (in which case return total count)
     * @return the count of the documents in the index that have a status
     */
    public default long getCount(DocumentStatus status) {
        Map<DocumentStatus, Long> counts = getCounts();
        if (status == null) {
            // With a null status this returns the sum of every bucket, IGNORE included.
            return counts.values().stream().mapToLong(Long::longValue).sum();
        }
        // Unboxing throws NullPointerException if the map has no entry for this status.
        // Implementations must therefore return every status, zeros included, or callers must not
        // ask for absent ones.
        return counts.get(status);
    }
    
    /**
     * @return the count of the documents in the index that have a status
     */
    public default long getCount() {
        return getCount(null);
    }

    /**
     * @return the count of documents broken down by status
     */
    public Map<DocumentStatus, Long> getCounts();
    
    /**
     * Queries for at most one tracked ID whose status needs work.
     * 
     * @return <em>true</em> if there is work to do.
     * 
     * @see #getTrackedIds(DocumentTrackerQuery)
     */
    public default boolean needsIndexing() {
        // PENDING_VERIFY counts as outstanding work alongside the NEEDS_ statuses, whereas
        // PENDING_ and ERROR_ statuses do not.
        final Set<DocumentStatus> needsStatuses =
                EnumSet.of(DocumentStatus.NEEDS_UPDATE, DocumentStatus.NEEDS_INDEX,
                        DocumentStatus.NEEDS_REMOVE,
                        DocumentStatus.NEEDS_METADATA_INDEX,
                        DocumentStatus.NEEDS_METADATA_UPDATE,
                        DocumentStatus.PENDING_VERIFY);
        // The query is capped at one result, because only whether any result exists matters.
        DocumentTrackerQuery query = DocumentTrackerQuery.getInstance()
                .andWithAnyStatus(needsStatuses)
                .withMaximum(1);
        if (getTrackedIds(query).iterator().hasNext()) {
            return true;
        }
        return false;
    }
    
    /**
     * Change the specified ID to have the given status.
     * 
     * @param trackedId the ID to change
     * @param status the new status to set
     * 
     * @throws SearchEngineDocumentTrackerModificationException
     */
    public default void setStatus(TrackedDocumentId trackedId, DocumentStatus status)
            throws SearchEngineDocumentTrackerModificationException {
        setStatus(trackedId, status, null);
    }

    /**
     * Change the specified ID to have the given status and optional detail
     * message.
     * 
     * @param trackedId the ID to change
     * @param status the new status to set
     * @param statusDetailMessage an optional status detail message
     * 
     * @throws SearchEngineDocumentTrackerModificationException
     */
    public void setStatus(TrackedDocumentId trackedId, DocumentStatus status, String statusDetailMessage)
            throws SearchEngineDocumentTrackerModificationException;

    /**
     * Change the specified IDs to have the given status.
     * 
     * @param trackedIds the IDs to change
     * @param status the new status to set
     * 
     * @throws SearchEngineDocumentTrackerModificationException
     */
    public default void setStatus(Iterable<TrackedDocumentId> trackedIds, DocumentStatus status)
            throws SearchEngineDocumentTrackerModificationException {
        setStatus(trackedIds, status, null);
    }
    
    /**
     * Change the specified IDs to have the given status and optional detail
     * message.
     * 
     * @param trackedIds the IDs to change
     * @param status the new status to set
     * @param statusDetailMessage an optional status detail message
     * 
     * @throws SearchEngineDocumentTrackerModificationException
     */
    public void setStatus(Iterable<TrackedDocumentId> trackedIds, DocumentStatus status, String statusDetailMessage)
            throws SearchEngineDocumentTrackerModificationException;

    /**
     * Change the records matching the query to have the given status and
     * optional detail message.
     * 
     * @param query the query selecting the records to change
     * @param status the new status to set
     * @param statusDetailMessage an optional status detail message
     * 
     * @throws SearchEngineDocumentTrackerModificationException
     */
    public void setStatus(DocumentTrackerQuery query, DocumentStatus status, String statusDetailMessage)
            throws SearchEngineDocumentTrackerModificationException;

    /**
     * Change the document status of all records with the given referenced ID or
     * ID prefix
     * 
     * @param documentIdPrefix
     * @throws SearchEngineDocumentTrackerModificationException
     */
    public default void setStatusByIdPrefix(String documentIdPrefix,
            DocumentStatus status, String statusDetailMessage)
                    throws SearchEngineDocumentTrackerModificationException {
        setStatus(DocumentTrackerQuery.getInstance()
                .andWithDocumentIdPrefix(documentIdPrefix), status, 
                        statusDetailMessage);
    }
    
    /**
     * Advanced method that allows bulk re-writing of existing state without
     * strictly going through set.
     * 
     * @param status the status to look for
     * @param newStatus may be null - in which case records should be removed
     * 
     * @throws SearchEngineDocumentTrackerModificationException
     */
    public default void changeAll(DocumentStatus status,
            DocumentStatus newStatus)
                    throws SearchEngineDocumentTrackerModificationException {
        changeAll(status, newStatus, null);
    }
    
    /**
     * Advanced method that allows bulk re-writing of existing state without
     * strictly going through set.
     * 
     * @param status the status to look for
     * @param newStatus may be null - in which case records should be removed
     * @param statusDetailMessage an optional status detail message
     * 
     * @throws SearchEngineDocumentTrackerModificationException
     */
    public default void changeAll(DocumentStatus status,
            DocumentStatus newStatus, String statusDetailMessage)
            throws SearchEngineDocumentTrackerModificationException {
        // A null current status is rejected, since otherwise the query would have no status to
        // match on.
        Objects.requireNonNull(status, "current DocumentStatus");
        DocumentTrackerQuery query = DocumentTrackerQuery
                .getInstance()
                .andWithStatus(status);
        // A null newStatus means removing the matching records instead of rewriting them.
        if (newStatus == null) {
            remove(query); 
        } else {
            setStatus(query, newStatus, statusDetailMessage);            
        }
    }
    
    /**
     * Will reset the status for the specified items for retry.
     * 
     * Typically you will want to call this with {@link #getTrackedIds(DocumentStatus)}
     * 
     * @param trackedIds the iterable of IDs to change
     * 
     * @throws SearchEngineDocumentTrackerModificationException
     */
    public void retry(Iterable<TrackedDocumentId> trackedIds)
            throws SearchEngineDocumentTrackerModificationException;
    
    /**
     * Moves all PENDING_X statuses (and the metadata equivalents) back to the
     * corresponding NEEDS_X status.
     * 
     * @throws SearchEngineDocumentTrackerModificationException
     */
    public default void retryPending()
            throws SearchEngineDocumentTrackerModificationException {
        // Each changeAll is its own bulk operation; a failure part-way through leaves the earlier
        // statuses already moved.
        changeAll(DocumentStatus.PENDING_REMOVE, DocumentStatus.NEEDS_REMOVE);
        changeAll(DocumentStatus.PENDING_UPDATE, DocumentStatus.NEEDS_UPDATE);
        changeAll(DocumentStatus.PENDING_INDEX, DocumentStatus.NEEDS_INDEX);
        changeAll(DocumentStatus.PENDING_METADATA_INDEX, DocumentStatus.NEEDS_METADATA_INDEX);
        changeAll(DocumentStatus.PENDING_METADATA_UPDATE, DocumentStatus.NEEDS_METADATA_UPDATE);
    }
    
    /**
     * Same as {@link #retryPending()} but for error statuses.
     * 
     * @throws SearchEngineDocumentTrackerModificationException
     */
    public default void retryErrors()
            throws SearchEngineDocumentTrackerModificationException {
        // Metadata error statuses are reset here too, as in retryPending, so
        // ERROR_METADATA_INDEX and ERROR_METADATA_UPDATE go back to their NEEDS status.
        changeAll(DocumentStatus.ERROR_REMOVE, DocumentStatus.NEEDS_REMOVE);
        changeAll(DocumentStatus.ERROR_UPDATE, DocumentStatus.NEEDS_UPDATE);
        changeAll(DocumentStatus.ERROR_INDEX, DocumentStatus.NEEDS_INDEX);
        changeAll(DocumentStatus.ERROR_METADATA_INDEX, DocumentStatus.NEEDS_METADATA_INDEX);
        changeAll(DocumentStatus.ERROR_METADATA_UPDATE, DocumentStatus.NEEDS_METADATA_UPDATE);
    }
    
    /**
     * Will reset the status for a particular document status for retry.
     * Typically the DocumentStatus will be something like
     * DocumentStatus.ERROR_INDEX or DocumentStatus.PENDING_REMOVE.
     * 
     * @param documentStatus
     * @throws SearchEngineDocumentTrackerModificationException
     */
    public void retry(DocumentStatus documentStatus)
            throws SearchEngineDocumentTrackerModificationException;
    
    /**
     * Will reset the status of the specified documents in one shot.
     * @param documentStatuses
     * @throws SearchEngineDocumentTrackerModificationException
     */
    public default void retry(Set<DocumentStatus> documentStatuses)
            throws SearchEngineDocumentTrackerModificationException {
        Objects.requireNonNull(documentStatuses, "document statuses");
        // Statuses are retried one at a time, and the first exception stops the rest.
        for (DocumentStatus s : documentStatuses) {
            retry(s);
        }
    }
    
    /**
     * Moves every status to its retry status, as given by
     * {@link DocumentStatus#getNewStatusForRetry(DocumentStatus)}.
     * @throws SearchEngineDocumentTrackerModificationException
     */
    public default void retryAll()
            throws SearchEngineDocumentTrackerModificationException {
        // precompute what to do, so that similar changes are done in bulk
        Map<DocumentStatus, Set<DocumentStatus>> retryStatus2oldStatuses =
                new EnumMap<>(DocumentStatus.class);
        for (DocumentStatus s : DocumentStatus.values()) {
            // Statuses that map to themselves (NEEDS_INDEX, NEEDS_UPDATE, NEEDS_REMOVE,
            // NEEDS_METADATA_INDEX, NEEDS_METADATA_UPDATE) are skipped. Because the default branch
            // covers the rest, INDEXED, SKIP and IGNORE all go to NEEDS_INDEX.
            DocumentStatus retryStatus = DocumentStatus.getNewStatusForRetry(s);
            if (retryStatus == s) {
                // already its own retry status
                continue;
            }
            // Old statuses are grouped by their target so that each target needs one query. For
            // example, ERROR_REMOVE and PENDING_REMOVE share one update to NEEDS_REMOVE.
            retryStatus2oldStatuses
                .computeIfAbsent(retryStatus, k -> EnumSet.noneOf(DocumentStatus.class))
                .add(s);
        }
        for (Map.Entry<DocumentStatus, Set<DocumentStatus>> e : retryStatus2oldStatuses.entrySet()) {
            // Running this on all statuses re-indexes every record that is already INDEXED, so it
            // is a full rebuild, not just an error retry.
            setStatus(
                    DocumentTrackerQuery.getInstance().andWithAnyStatus(e.getValue()),
                    e.getKey(), null);
        }
    }

    /**
     * Convenience method to set the IGNORE status
     * @param trackedIds
     * @throws SearchEngineDocumentTrackerModificationException
     */
    public default void ignore(Iterable<TrackedDocumentId> trackedIds)
            throws SearchEngineDocumentTrackerModificationException {
        setStatus(trackedIds, DocumentStatus.IGNORE);
    }
    
    /**
     * Removes the document from the tracker.
     * 
     * @param originalDocumentId the document id to look for
     * @throws SearchEngineDocumentTrackerModificationException
     */
    public void remove(String originalDocumentId)
            throws SearchEngineDocumentTrackerModificationException;
    
    /**
     * Removes the documents from the tracker.
     * 
     * @param originalDocumentIds
     * @throws SearchEngineDocumentTrackerModificationException
     */
    public void remove(Iterable<String> originalDocumentIds)
            throws SearchEngineDocumentTrackerModificationException;
    
    /**
     * Remove all tracker records that match the supplied document tracker
     * query.
     * 
     * @param query the query to run
     * @throws SearchEngineDocumentTrackerModificationException
     */
    public void remove(DocumentTrackerQuery query)
            throws SearchEngineDocumentTrackerModificationException;

    /**
     * Remove all tracker records with a referenced ID or ID prefix
     * 
     * @param documentIdPrefix
     * @throws SearchEngineDocumentTrackerModificationException
     */
    public default void removeByIdPrefix(String documentIdPrefix)
            throws SearchEngineDocumentTrackerModificationException {
        remove(DocumentTrackerQuery.getInstance()
                .andWithDocumentIdPrefix(documentIdPrefix));
    }

    /**
     * Clear all tracker state.
     * 
     * @throws SearchEngineDocumentTrackerModificationException
     */
    public void clear()
            throws SearchEngineDocumentTrackerModificationException;

    /**
     * Sets the status of a single item to {@link DocumentStatus#SKIP} with an
     * optional message if you like.
     * 
     * @param trackedId the tracked ID to set
     * @param statusDetailMessage an optional detail message to set
     * @throws SearchEngineDocumentTrackerModificationException
     */
    public default void skip(TrackedDocumentId trackedId,
            String statusDetailMessage)
                    throws SearchEngineDocumentTrackerModificationException {
        setStatus(trackedId, DocumentStatus.SKIP, statusDetailMessage);
    }
    
    /**
     * Sets the status of a number of documents to {@link DocumentStatus#SKIP}.
     * 
     * @param trackedIdsToSkip the iterable of IDs to skip
     * @param statusDetailMessage an optional detail message to set
     * @throws SearchEngineDocumentTrackerModificationException
     */
    public default void skip(Iterable<TrackedDocumentId> trackedIdsToSkip,
            String statusDetailMessage)
                    throws SearchEngineDocumentTrackerModificationException {
        setStatus(trackedIdsToSkip, DocumentStatus.SKIP, statusDetailMessage);
    }
    
    /**
     * Sets the status of a single item to {@link DocumentStatus#NOT_PERMITTED}
     * with an optional message if you like.
     * 
     * @param trackedId the tracked ID to set
     * @param statusDetailMessage an optional detail message to set
     * @throws SearchEngineDocumentTrackerModificationException
     */
    public default void setNotPermitted(TrackedDocumentId trackedId,
            String statusDetailMessage)
                    throws SearchEngineDocumentTrackerModificationException {
        setStatus(trackedId, DocumentStatus.NOT_PERMITTED, statusDetailMessage);
    }
    
    /**
     * Sets the status of a number of documents to {@link DocumentStatus#NOT_PERMITTED}.
     * 
     * @param trackedIds the iterable of IDs to set
     * @param statusDetailMessage an optional detail message to set
     * @throws SearchEngineDocumentTrackerModificationException
     */
    public default void setNotPermitted(Iterable<TrackedDocumentId> trackedIds,
            String statusDetailMessage)
                    throws SearchEngineDocumentTrackerModificationException {
        setStatus(trackedIds, DocumentStatus.NOT_PERMITTED, statusDetailMessage);
    }
    
    /**
     * Method used for exporting the document tracker to CSV
     * @param writer
     * @param filteredStatuses
     * @throws IOException
     */
    public void exportToCsv(Writer writer, Set<DocumentStatus> filteredStatuses) throws IOException;
    
    /**
     * Log the status counts to debug
     */
    default void debug() {
        // The counts are fetched only when this debug channel is enabled, since getCounts may
        // query the backing store.
        if (Debug.extsearch.enabled()) {
            try {
                for (Map.Entry<DocumentStatus, Long> count : getCounts().entrySet()) {
                    Debug.extsearch.println(count.getKey(), ": ", count.getValue());
                }                
            }
            catch (RuntimeException e) {
                // Failures are logged and swallowed so that debug output can never break the
                // caller.
                Debug.logWarning(Debug.extsearch, e, "Debug logging failed?");
            }
        }
    }
    
}
