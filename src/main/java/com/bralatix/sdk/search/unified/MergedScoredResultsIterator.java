package com.bralatix.sdk.search.unified;

import com.google.common.annotations.Beta;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Iterates over a list of results from other iterators in descending order by their scores.
 * <p>
 * An {@link Iterator} in the list must already be in descending order by scores.
 *
 */
@Beta
public final class MergedScoredResultsIterator<T> implements Iterator<T> {

	/**
	 * The first result is fetched immediately, so hasNext is valid as soon as the iterator is
	 * built.
	 */
	public MergedScoredResultsIterator(List<? extends ScoredResultIterator<? extends T>> resultIterators) {
		this.resultIterators = resultIterators;
		findNext();
	}

	private final List<? extends ScoredResultIterator<? extends T>> resultIterators;

	/**
	 * The next result, or null if no additional results remain.
	 */
	private T nextResult;

	@Override
	public final boolean hasNext() {
		// A null result marks the end, so source iterators must never yield null elements.
		return nextResult == null ? false : true;
	}

	@Override
	public final T next() {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}

		T ret = nextResult;
		findNext();
		return ret;
	}

	private final void findNext() {
		int idx = 0, maxScore = -1, maxIdx = -1;
		for (ScoredResultIterator<? extends T> iter : resultIterators) {
			if (iter.hasNext()) {
				int nextScore = iter.peekNextScore();
				// With equal scores the earlier iterator wins because the comparison is strict;
				// the initial -1 means a score below 0 is never picked.
				if (maxScore < nextScore) {
					maxScore = nextScore;
					maxIdx = idx;
				}
			}
			idx++;
		}
		if (maxIdx >= 0) {
			nextResult = resultIterators.get(maxIdx).next();
		} else {
			nextResult = null;
		}
	}

}
