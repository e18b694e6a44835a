package com.bralatix.sdk.search.unified;

import com.google.common.annotations.Beta;

import java.util.Iterator;

/**
 * An iterator over search results which can report the score of its next result without advancing.
 */
@Beta
public interface ScoredResultIterator<T> extends Iterator<T> {
	
	/**
	 * Peeks at the next score, without advancing the iterator.
	 * 
	 * @return the search matching score of the next item of this iterator.
	 */
	public int peekNextScore();
	
}
