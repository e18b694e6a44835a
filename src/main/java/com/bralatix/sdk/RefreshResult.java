package com.bralatix.sdk;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.search.Document;

import java.util.Date;

/**
 * Represents the result of processing a document in a refresh operation.
 * <p>
 * A refresh result may represent a {@link RefreshResult.Status#REMOVED removed} item for which
 * the result is no longer in search results for the given context, or a document for which a new 
 * state is available or has been {@link RefreshResult.Status#MODIFIED modified in place} or
 * {@link RefreshResult.Status#UNMODIFIED not modified}. Generally {@link #getStateHash()} 
 * will reflect a new hash corresponding with the active state (or version if unmodified)
 * for the applicable context.
 * <p>
 * Attached documents will only be included for results with a {@link RefreshResult.Status#MODIFIED 
 * modified status}. These documents should <em>replace</em> any already existing document held 
 * prior to the refresh.
 * 
 *
 * @param <D> the type of document that can be attached to this refresh item (if a modification has been detected)
 */
@Beta
public interface RefreshResult<D extends Document> {

	/**
	 * MODIFIED is the only status whose attached document is to be used; with UNMODIFIED any
	 * attached document is to be ignored.
	 */
	public static enum Status {
		/**
		 * Indicates that the document is new and was <b>added to search results</b>
		 * for the given context since the last refresh.
		 */
		ADDED,
		/**
		 * Indicates that no new information was detected for the document. If any document 
		 * is attached, it should be ignored.
		 */
		UNMODIFIED,
		/**
		 * Indicates that a new state was detected. If a document is attached for {@code this}, 
		 * the associated document should <em>replace</em> any prior content
		 */
		MODIFIED,
		/**
		 * Indicates that the document is present in a prior result but was <b>removed from
		 * search results</b> for the given context since the last refresh.
		 */
		REMOVED,
		/**
		 * Indicates that the document is deleted (now missing since the last operation).
		 */
		DELETED,
	}

	/**
	 * Returns the document ID
	 * @return the document ID
	 */
	String getId();
	
	/**
	 * Returns the display name of this document
	 * @return the display name
	 */
	String getDisplayName();
	
	/**
	 * Returns the document (present only for {@link Status#MODIFIED modified} results, in which case
	 * the document should <em>replace</em> any prior content
	 * @return the document attached for {@link Status#MODIFIED modified} results
	 */
	D getDocument();

	/**
	 * Returns the refresh status
	 * @return the status
	 */
	RefreshResult.Status getRefreshStatus();

	/**
	 * Returns the hash for the most applicable state for the given context
	 * <p>
	 * For {@link Status#MODIFIED modified} results this will correspond directly with the
	 * attached document.
	 * @return the hash to store for this result
	 */
	String getStateHash();

	/**
	 * The date of the most applicable result for the specified context
	 * 
	 * @return the date of the most applicable result for the specified context
	 * 		or {@code null} if none could be found.
	 * @see Document#getDateUpdated()
	 */
	Date getDate();
	
	/**
	 * Returns the best date to use for sorting.
	 * 
	 * @return the best date found to sort this result against
	 */
	Date getSortDate();
	
	/**
	 * Returns the date of latest state modification found even if it is beyond the date of the most-recent result found.
	 * 
	 * @return the date of latest state modification found even if it is beyond the date of the most-recent result found,
	 * 		{@code null} if no knowledge exists of the latest modification other than the date of the most applicable result itself.
	 */
	Date getStateModificationDate();

}
