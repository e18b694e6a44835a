package com.bralatix.sdk;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.search.Document;

/**
 * Represents the set of {@link RefreshResult results} from a refresh operation.
 *
 * @param <D> the type of document that can be attached to this refresh item (if a modification has been detected)
 */
@Beta
public interface RefreshResults<D extends Document> extends Iterable<RefreshResult<D>> {
	
	/**
	 * Returns the total number of result items with the given refresh status
	 * 
	 * @param status the status filter
	 * @return the number of items with the given refresh status
	 */
	int getCount(RefreshResult.Status status);

	/**
	 * Returns the total number of results found in this batch (without any status
	 * filter applied)
	 * 
	 * @return the total number of results found in this batch
	 */
	int getTotalCount();
	
	/**
	 * Returns whether there are more results (i.e., for a count based query when {@code maxResults} was
	 * set and reached).
	 * 
	 * @return true if there might be more results
	 */
	boolean hasMoreResults();
	
	/**
	 * Returns whether this refresh operation found no results
	 * 
	 * @return true if the total count of results is zero
	 */
	default boolean isEmpty() {
		// Tests the total count only; results with any status, REMOVED included, make this
		// non-empty.
		if (getTotalCount() == 0) {
			return true;
		}
		return false;
	}

}
