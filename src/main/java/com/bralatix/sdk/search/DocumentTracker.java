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

public interface DocumentTracker {
	/**
	 * Each constant pairs a one-character ID code with suppliers for its SDK document type and its
	 * search query filter; the suppliers are called on every getSdkType() and
	 * getTypesQueryFilter() call rather than being cached in the constant.
	 */
	public static enum SupportedDocumentType {
		ENTRY('e', DocumentType::entryType, EntryType::getSearchQueryTypesString),
		ATTACHMENT('a', DocumentType::attachmentType, AttachmentType::getSearchQueryTypesString),
		PROJECT_SHARE('p', DocumentType::projectShareType, ProjectShareType::getSearchQueryTypesString)
		;
		private final char c;
		private final Supplier<DocumentType> type;
		private final Supplier<String> typesQueryFilter;
		
		public static final SupportedDocumentType getFromSdkType(DocumentType type) {
			if (type == null) {
				return null;
			} else if ("entry".equals(type.getFamily())) {
				return SupportedDocumentType.ENTRY;
			} else if (DocumentType.attachmentType().equals(type)) {
				return SupportedDocumentType.ATTACHMENT;
			} else if (DocumentType.projectShareType().equals(type)) {
				return SupportedDocumentType.PROJECT_SHARE;
			} else {
				return null;
			}
		}
		
		public static final SupportedDocumentType getFromDocumentTypeName(String typeName) {
			StringUtil.checkNotBlankX(typeName, "document type name");
			switch (typeName) {
			case "entry":
			case "e":
			case "proxy":
			case "status":
			case "separator":
			case "event":
			case "task":
			case "milestone":
			case "goal":
			case "liveblog":
			case "profile":
			case "c":
			case "m":
				return SupportedDocumentType.ENTRY;
			case "a":
				return SupportedDocumentType.ATTACHMENT;
			case "p":
				return SupportedDocumentType.PROJECT_SHARE;
			default:
				break;
			}
			
			// Do we recognize this custom type?
			EntryClass fromCustomType = ServerConfiguration.getInstance().getEntryClassFactory().getEntryClass(typeName);
			if (fromCustomType != null) {
				return SupportedDocumentType.ENTRY;
			}
			// lookup and see what family?
			DocumentType sdkType = ServerConfiguration.getInstance().getSearchFactory().getDocumentType(typeName);
			if (sdkType != null) {
				SupportedDocumentType fromSdkType = getFromSdkType(sdkType);
				if (fromSdkType != null) {
					return fromSdkType;
				}
			}
			
			// if all else fails, then treat like an entry
			Debug.logWarning("Document type " + typeName + " was not recognized as an EntryClass or bulit-in DocumentType. Defaulting to ENTRY.");
			return SupportedDocumentType.ENTRY;
		}
		
		/**
		 * Inverse of getChar(); returns null for any other character, so callers must check the
		 * result.
		 */
		public static final SupportedDocumentType getFromChar(char c) {
			switch (c) {
			case 'e': return SupportedDocumentType.ENTRY;
			case 'a': return SupportedDocumentType.ATTACHMENT;
			case 'p': return SupportedDocumentType.PROJECT_SHARE;
			default:
				return null;
			}
		}
		
		/**
		 * Unlike getFromDocumentTypeName, this accepts only the one-character codes 'e', 'a' and
		 * 'p' from the ID's type name and throws instead of defaulting to ENTRY.
		 */
		public static final SupportedDocumentType getFromDocumentIdX(String documentId) {
			StringUtil.checkNotBlankX(documentId, "document ID");
			// trimToEmpty turns a null type name into "", which fails the length check and ends in
			// the exception.
			String typeName = StringUtils.trimToEmpty(DocumentType.getDocumentTypeName(documentId));
			if (typeName.length() == 1) {
				SupportedDocumentType fromChar = getFromChar(typeName.charAt(0));
				if (fromChar != null) {
					return fromChar;
				}
			}
			throw new IllegalArgumentException("Unsupported/invalid ID?");
		}
		private SupportedDocumentType(char c, Supplier<DocumentType> type, Supplier<String> typesQueryFilter) {
			this.c = c;
			this.type = type;
			this.typesQueryFilter = typesQueryFilter;
		}
		public final char getChar() {
			return this.c;
		}
		public final DocumentType getSdkType() {
			return this.type.get();
		}
		public final String getTypesQueryFilter() {
			return this.typesQueryFilter.get();
		}
	}
	
	public SearchEngine getEngine();
	public DocumentStatus getStatus(String documentId);
	public default boolean hasStatus(String documentId, DocumentStatus status) {
		DocumentStatus currentStatus = getStatus(documentId);
		// Objects.equals makes a null status match a document with no status.
		if (Objects.equals(currentStatus, status)) {
			return true;
		}
		return false;
	}
	public String getDetailMessage(String documentId);
	
	/**
	 * Gets an {@link Iterable} of {@link TrackedDocumentId}s matching the given {@link DocumentTrackerQuery}.
	 * @param query	search criteria for the document tracker.
	 * @return an {@link Iterable} of {@link TrackedDocumentId}s matching the query.
	 */
	public Iterable<TrackedDocumentId> getTrackedIds(DocumentTrackerQuery query);
	
	/**
	 * Gets an {@link Iterable} of {@link TrackedDocumentId}s associated with the given tracking status.
	 * @param status the status of the tracked documents to get from the tracker.
	 * @return an {@link Iterable} of {@link TrackedDocumentId}s associated with the given tracking status.
	 */
	public default Iterable<TrackedDocumentId> getTrackedIds(DocumentStatus status) {
		// A max of -1 is passed through to the query and stands for no limit here.
		return getTrackedIds(status, -1);
	}
	/**
	 * Gets an {@link Iterable} of {@link TrackedDocumentId}s associated with the given tracking status, 
	 * up to the given {@code max} value. 
	 * @param status the {@link DocumentStatus} of the tracked documents to get from the tracker.
	 * @param max the maximum number of IDs to return (depending on implementation, this may or may not be supported)
	 * @return an {@link Iterable} of {@link TrackedDocumentId}s associated with the given tracking status.
	 */
	public default Iterable<TrackedDocumentId> getTrackedIds(DocumentStatus status, int max) {
		return getTrackedIds(DocumentTrackerQuery.getInstance()
			.andWithStatus(status)
			.withMaximum(max)
		);
	}
	
	default long getCount(DocumentStatus status) {
		Map<DocumentStatus, Long> counts = getCounts();
		if (status == null) {
			// A null status means "all statuses": the counts of every status in the map are
			// summed, which is how getCount() with no argument is answered.
			return counts.values().stream().mapToLong(Long::longValue).sum();
		} else {
			// Unboxes the map value directly, so a status with no entry in getCounts() throws
			// NullPointerException here rather than returning 0; implementations must supply a
			// count for every status that may be asked for.
			return counts.get(status);
		}
	}
	default long getCount() {
		return getCount(null);
	}
	Map<DocumentStatus, Long> getCounts();
	
	
	default boolean needsIndexing() {
		// PENDING_VERIFY counts as outstanding work alongside the NEEDS_* statuses, while other
		// PENDING_* statuses do not.
		final Set<DocumentStatus> needsStatuses = EnumSet.of(
				DocumentStatus.NEEDS_REMOVE,
				DocumentStatus.NEEDS_UPDATE,
				DocumentStatus.NEEDS_INDEX,
				DocumentStatus.NEEDS_METADATA_INDEX,
				DocumentStatus.NEEDS_METADATA_UPDATE,
				DocumentStatus.PENDING_VERIFY
		);
		DocumentTrackerQuery query = DocumentTrackerQuery.getInstance()
			.andWithAnyStatus(needsStatuses)
			.withMaximum(1);
		// Only whether one matching ID exists matters, so the query is capped at 1;
		// implementations that ignore the maximum still give the right answer, just with more
		// work.
		if (getTrackedIds(query).iterator().hasNext()) {
			return true;
		}
		return false;
	}
	
	
	/**
	 * Sets the tracking status for the given document.
	 * @param trackedId the {@link TrackedDocumentId} for which to set the status
	 * @param status the new {@link DocumentStatus} for the tracked document
	 * @throws SearchEngineDocumentTrackerModificationException if there is a problem setting the status
	 */
	default void setStatus(TrackedDocumentId trackedId, DocumentStatus status) throws SearchEngineDocumentTrackerModificationException {
		setStatus(trackedId, status, null);
	}
	void setStatus(TrackedDocumentId trackedId, DocumentStatus status, String detailMessage) throws SearchEngineDocumentTrackerModificationException;
	
	default void setStatus(Iterable<TrackedDocumentId> trackedIds, DocumentStatus status) throws SearchEngineDocumentTrackerModificationException {
		setStatus(trackedIds, status, null);
	}
	void setStatus(Iterable<TrackedDocumentId> trackedIds, DocumentStatus status, String detailMessage) throws SearchEngineDocumentTrackerModificationException;
	void setStatus(DocumentTrackerQuery query, DocumentStatus status, String detailMessage) throws SearchEngineDocumentTrackerModificationException;
	default void setStatusByIdPrefix(String documentIdPrefix, DocumentStatus status, String detailMessage) throws SearchEngineDocumentTrackerModificationException {
		// An empty or broad prefix may match many documents; the prefix is passed to the query
		// unchecked.
		setStatus(DocumentTrackerQuery.getInstance().andWithDocumentIdPrefix(documentIdPrefix), status, detailMessage);
	}
	
	/**
	 * Updates the tracking status of all tracking entries (documents) that match the given {@link DocumentStatus}.
	 * If {@code newStatus} is {@code null}, then the tracker entries with the given status will be removed, equivalent to calling {@link #remove(DocumentTrackerQuery)}.
	 * @param status the {@link DocumentStatus} to match
	 * @param newStatus the {@link DocumentStatus} to set tracked items to, or {@code null} to remove from the tracker entirely.
	 * @throws SearchEngineDocumentTrackerModificationException if the status cannot be changed.
	 */
	default void changeAll(DocumentStatus status, DocumentStatus newStatus) throws SearchEngineDocumentTrackerModificationException {
		changeAll(status, newStatus, null);
	}
	/**
	 * Updates the tracking status of all tracking entries (documents) that match the given {@link DocumentStatus}.
	 * If {@code newStatus} is {@code null}, then the tracker entries with the given status will be removed, equivalent to calling {@link #remove(DocumentTrackerQuery)}.
	 * @param status the {@link DocumentStatus} to match
	 * @param newStatus the {@link DocumentStatus} to set tracked items to, or {@code null} to remove from the tracker entirely.
	 * @param detailMessage a short text detail message to update. If {@code null}, then any existing detail message
	 * may be cleared (but this is implementation-dependent).
	 * @throws SearchEngineDocumentTrackerModificationException if the status cannot be changed.
	 */
	default void changeAll(DocumentStatus status, DocumentStatus newStatus, String detailMessage) throws SearchEngineDocumentTrackerModificationException {
		// Only the current status is required; a null newStatus switches from a status change to
		// removing the matching entries.
		Objects.requireNonNull(status, "current DocumentStatus");
		DocumentTrackerQuery query = DocumentTrackerQuery.getInstance().andWithStatus(status);
		if (newStatus == null) {
			// remove from the tracker.
			remove(query);
		} else {
			// just modify status
			setStatus(query, newStatus, detailMessage);
		}
	}
	
	/**
	 * Tells the index manager to retry all the given documents. 
	 * @param trackedIds the IDs of documents to retry
	 * @throws SearchEngineDocumentTrackerModificationException if the tracking status for one or more of the documents cannot be changed.
	 */
	void retry(Iterable<TrackedDocumentId> trackedIds) throws SearchEngineDocumentTrackerModificationException;
	
	/**
	 * Restarts all {@code PENDING_*} documents for re-processing.
	 * This moves the {@code PENDING_REMOVE}, {@code PENDING_UPDATE}, {@code PENDING_INDEX}, {@code PENDING_METADATA_INDEX}, {@code PENDING_METADATA_UPDATE}
	 * document statuses to their matching {@code NEEDS_*} statuses. 
	 * @throws SearchEngineDocumentTrackerModificationException if the tracking status for one or more of the documents cannot be changed.
	 */
	default void retryPending() throws SearchEngineDocumentTrackerModificationException {
		// Each call is a separate tracker update, so a failure part way leaves the earlier
		// statuses already moved and the later ones untouched.
		changeAll(DocumentStatus.PENDING_REMOVE, DocumentStatus.NEEDS_REMOVE);
		changeAll(DocumentStatus.PENDING_UPDATE, DocumentStatus.NEEDS_UPDATE);
		changeAll(DocumentStatus.PENDING_INDEX, DocumentStatus.NEEDS_INDEX);
		changeAll(DocumentStatus.PENDING_METADATA_INDEX, DocumentStatus.NEEDS_METADATA_INDEX);
		changeAll(DocumentStatus.PENDING_METADATA_UPDATE, DocumentStatus.NEEDS_METADATA_UPDATE);
	}
	
	
	/**
	 * Restarts {@code ERROR_*} documents for re-processing.
	 * This moves the {@code ERROR_REMOVE}, {@code ERROR_UPDATE}, {@code ERROR_INDEX}
	 * document statuses to their matching {@code NEEDS_*} statuses. 
	 * @throws SearchEngineDocumentTrackerModificationException if the tracking status for one or more of the documents cannot be changed.
	 */
	default void retryErrors() throws SearchEngineDocumentTrackerModificationException {
		// Only these three error statuses are moved; other ERROR_* statuses, if any, need
		// retry(DocumentStatus).
		changeAll(DocumentStatus.ERROR_REMOVE, DocumentStatus.NEEDS_REMOVE);
		changeAll(DocumentStatus.ERROR_UPDATE, DocumentStatus.NEEDS_UPDATE);
		changeAll(DocumentStatus.ERROR_INDEX, DocumentStatus.NEEDS_INDEX);
	}
	
	/**
	 * Restarts the documents with the given {@link DocumentStatus} for re-processing.
	 * @param status the document status to retry.
	 * @throws SearchEngineDocumentTrackerModificationException if the tracking status for one or more of the documents cannot be changed.
	 */
	void retry(DocumentStatus status) throws SearchEngineDocumentTrackerModificationException;
	
	/**
	 * Restarts the documents in the given {@link DocumentStatus}es for re-processing. 
	 * This calls {@link #retry(DocumentStatus)} for each of the given statuses.
	 * @throws SearchEngineDocumentTrackerModificationException if the tracking status for one or more of the documents cannot be changed.
	 */
	default void retry(Set<DocumentStatus> statuses) throws SearchEngineDocumentTrackerModificationException {
		// Statuses are retried one at a time; an exception from one stops the loop, leaving later
		// statuses unretried.
		Objects.requireNonNull(statuses, "document statuses");
		for (DocumentStatus status : statuses) {
			retry(status);
		}
	}
	
	/**
	 * Retries all tracked documents, moving each status to its status for retry, where that differs. 
	 */
	default void retryAll() throws SearchEngineDocumentTrackerModificationException {
		// Old statuses are grouped by their retry status so each target status needs only one bulk
		// update; for example, if two statuses both retry to NEEDS_INDEX, they are moved by one
		// query matching either.
		Map<DocumentStatus, Set<DocumentStatus>> retryStatus2oldStatuses = new EnumMap<>(DocumentStatus.class);
		for (DocumentStatus status : DocumentStatus.values()) {
			DocumentStatus retryStatus = DocumentStatus.getNewStatusForRetry(status);
			// Statuses that retry to themselves are left out, so documents already in their retry
			// status are not rewritten.
			if (retryStatus != status) {
				retryStatus2oldStatuses.computeIfAbsent(retryStatus, k -> EnumSet.noneOf(DocumentStatus.class)).add(status);
			}
		}
		for (Map.Entry<DocumentStatus, Set<DocumentStatus>> e : retryStatus2oldStatuses.entrySet()) {
			setStatus(
				DocumentTrackerQuery.getInstance().andWithAnyStatus(e.getValue()), 
				e.getKey(),
				null
			);
		}
	}
	
	/**
	 * Sets all the given documents to the ignored status {@link DocumentStatus#IGNORE}.
	 * @param trackedIds the tracked documents to ignore.
	 * @throws SearchEngineDocumentTrackerModificationException if the tracking status for one or more of the documents cannot be changed.
	 */
	default void ignore(Iterable<TrackedDocumentId> trackedIds) throws SearchEngineDocumentTrackerModificationException {
		setStatus(trackedIds, DocumentStatus.IGNORE);
	}
	
	/**
	 * Stops tracking the document by removing it from the DocumentTracker.
	 * @param documentId the document ID of the tracked document to remove.
	 */
	void remove(String documentId) throws SearchEngineDocumentTrackerModificationException;
	
	/**
	 * Removes the list of documents from the document tracker.
	 * @param documentIds the document IDs to remove
	 * @throws SearchEngineDocumentTrackerModificationException if there is a problem removing documents
	 */
	void remove(Iterable<String> documentIds) throws SearchEngineDocumentTrackerModificationException;
	
	void remove(DocumentTrackerQuery query) throws SearchEngineDocumentTrackerModificationException;
	
	/**
	 * Stops tracking all tracked documents whose ID starts with the given {@code documentIdPrefix}
	 * by removing them from the DocumentTracker.
	 * @param documentIdPrefix the document ID prefix to untrack
	 * @throws SearchEngineDocumentTrackerModificationException if there is a problem removing documents
	 */
	default void removeByIdPrefix(String documentIdPrefix) throws SearchEngineDocumentTrackerModificationException {
		// Same prefix matching as setStatusByIdPrefix, but the matching entries are removed from
		// the tracker instead of changing their status.
		remove(DocumentTrackerQuery.getInstance().andWithDocumentIdPrefix(documentIdPrefix));
	}
	
	/**
	 * Clears all the tracking entries from the DocumentTracker. 
	 */
	public void clear() throws SearchEngineDocumentTrackerModificationException;
	
	
	/**
	 * Sets the given tracked document to have a status of {@link DocumentStatus#SKIP}, which means that
	 * the document did not get indexed because it does not need to be indexed.
	 * @param trackedId the tracked document to skip.
	 * @param detailMessage an optional message to log into the tracker for more details
	 */
	default void skip(TrackedDocumentId trackedId, String detailMessage) throws SearchEngineDocumentTrackerModificationException {
		setStatus(trackedId, DocumentStatus.SKIP, detailMessage);
	}
	/**
	 * Sets all the given tracked documents to have a status of {@link DocumentStatus#SKIP}, which means that
	 * the documents did not get indexed because they do not need to be indexed.
	 * @param trackedIds the tracked documents to skip.
	 * @param detailMessage an optional message to log into the tracker for more details
	 */
	default void skip(Iterable<TrackedDocumentId> trackedIds, String detailMessage) throws SearchEngineDocumentTrackerModificationException {
		setStatus(trackedIds, DocumentStatus.SKIP, detailMessage);
	}
	
	default void setNotPermitted(TrackedDocumentId trackedId, String detailMessage) throws SearchEngineDocumentTrackerModificationException {
		setStatus(trackedId, DocumentStatus.NOT_PERMITTED, detailMessage);
	}
	default void setNotPermitted(Iterable<TrackedDocumentId> trackedIds, String detailMessage) throws SearchEngineDocumentTrackerModificationException {
		setStatus(trackedIds, DocumentStatus.NOT_PERMITTED, detailMessage);
	}

	public void exportToCsv(Writer writer, Set<DocumentStatus> statuses) throws IOException;
	
	
	public default void debug() {
		// Counts are fetched only when the extsearch debug channel is on, since getCounts() may be
		// costly.
		if (Debug.extsearch.enabled()) {
			try {
				for (Map.Entry<DocumentStatus, Long> count : getCounts().entrySet()) {
					Debug.extsearch.println(count.getKey(), ": ", count.getValue());
				}
			} catch (RuntimeException e) {
				Debug.logWarning(Debug.extsearch, e, "Debug logging failed?");
			}
		}
	}
}
