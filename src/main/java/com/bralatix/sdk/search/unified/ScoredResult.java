package com.bralatix.sdk.search.unified;

/**
 * Holds a search result object together with its scored hit for the search query.
 * 
 * @see ScoredHit
 *
 * @param <T>
 */
public class ScoredResult<T> {
	
	private final T result;
	private final ScoredHit hit;
	
	public ScoredResult(final T result, final ScoredHit hit) {
		this.result = result;
		this.hit = hit;
	}
	
	/**
	 * Get the result object.
	 * 
	 * @return the result object held by this instance.
	 */
	public final T getResult() {
		return result;
	}
	
	/**
	 * Get the scored hit for the result represented by this instance.
	 * 
	 * @return the scored hit.
	 */
	public final ScoredHit getScoredHit() {
		return hit;
	}
	
}
