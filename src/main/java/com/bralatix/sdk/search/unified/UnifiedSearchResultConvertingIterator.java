/*
 * Turns an iterator of search results into a scored iterator of converted values. It keeps one
 * result read ahead so that result's score can be peeked before it is converted. The constructor
 * fills that slot, next converts the held result and then advances, and peekNextScore adds a fixed
 * bonus to the held result's score.
 */
package com.bralatix.sdk.search.unified;

import com.google.common.annotations.Beta;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.function.Function;

@Beta
public final class UnifiedSearchResultConvertingIterator<R,T> implements ScoredResultIterator<T> {

    private final Iterator<? extends UnifiedSearchResult<? extends R>> results;
    /**
     * Read-ahead element; null means the source is exhausted, so a null element from the source
     * also ends iteration.
     */
    private UnifiedSearchResult<? extends R> nextResult;
    private final Function<? super UnifiedSearchResult<? extends R>, T> converter;
    private final int scoreBonus;

    public UnifiedSearchResultConvertingIterator(
        Iterator<? extends UnifiedSearchResult<? extends R>> results,
        Function<? super UnifiedSearchResult<? extends R>, T> converter,
        int scoreBonus
    ) {
        this.results = results;
        this.converter = converter;
        this.scoreBonus = scoreBonus;
        findNext();
    }

    private final void findNext() {
        if (results.hasNext()) {
            nextResult = results.next();
        } else {
            nextResult = null;
        }
    }

    @Override
    public final boolean hasNext() {
        if (nextResult == null) {
            return false;
        }
        return true;
    }

    @Override
    public final T next() {
        // Converts whatever is held, including null once the source is exhausted, and only then
        // reads the next element.
        T ret = converter.apply(nextResult);
        findNext();
        return ret;
    }

    @Override
    public final int peekNextScore() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        // A hit scoring 40 with a bonus of 5 peeks as 45; the bonus does not change the value that
        // next returns.
        return nextResult.getScoredHit().getScore() + scoreBonus;
    }
}
