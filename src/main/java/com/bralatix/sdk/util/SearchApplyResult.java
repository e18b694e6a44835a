package com.bralatix.sdk.util;

/**
 * Enumeration type of diagnostic related to applying a search term to an object that can be searched.
 * Thus the values may be interpreted in terms of results, options, behavior, etc. for a search.
 */
public enum SearchApplyResult {
	/**
	 * Indicates that no search was applied, without an error.
	 */
	REQUEST_EMPTY(false, false),
	/**
	 * Indicates that there was an error in processing the search terms.
	 */
	ERROR(false, true),
	/**
	 * Indicates that the search criteria were applied. This does not mean that the search criteria
	 * actually resulted in a positively identified outcome.
	 */
	SUCCESS(true, false);

	private final boolean representsAppliedSearch;
	private final boolean representsError;

	private SearchApplyResult(boolean representsAppliedSearch, boolean representsError) {
		this.representsAppliedSearch = representsAppliedSearch;
		this.representsError = representsError;
	}

	/**
	 * Returns whether an error occurred.
	 *
	 * @return {@code true} if an error occurred, else {@code false}
	 */
	public final boolean hadError() {
		return representsError;
	}

	/**
	 * Tests whether this value indicates that a search was actually applied.
	 *
	 * @return {@code true} if a search was applied, else {@code false}
	 */
	public final boolean didApplySearch() {
		return representsAppliedSearch;
	}

	/**
	 * Tests whether the search was successful in some notion defined elsewhere
	 * (that is by other interpretations of this value).
	 *
	 * @return {@code false} if an error occurred without an applied search, else {@code true}
	 */
	public final boolean wasSuccessful() {
		// The result is false only for ERROR; REQUEST_EMPTY counts as successful even though no
		// search was applied.
		return representsAppliedSearch || !representsError;
	}

}
