package com.bralatix.sdk.iter;

import java.util.HashSet;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

/**
 * An iterator wrapper on another iterator, used when it would be nice to keep things simple for the caller
 * without requiring the caller to use a  HashSet or HashMap to solve the problem.
 * <P>
 * This iterator guarantees that when next() is called on it, it will return an object whose extracted key
 * hasn't been seen before within the scope of its lifecycle. A null element from the base iterator ends
 * the iteration.
 */
public final class SingleOccurrenceIterator<K, T> implements Iterator<T>
{
	/**
	 * Uses each element itself as the key, so elements need consistent equals() and hashCode().
	 */
	public static final <T> SingleOccurrenceIterator<T, T> createInstance(Iterator<T> baseIter)
	{
		return new SingleOccurrenceIterator<T, T>(baseIter, Function.identity());
	}


	public static final <K, T> SingleOccurrenceIterator<K, T> createInstance
		(Iterator<T> baseIter, Function<? super T, ? extends K> keyExtractor)
	{
		return new SingleOccurrenceIterator<K, T>(baseIter, keyExtractor);
	}


	private final Iterator<T> baseIter;
	private final Function<? super T, ? extends K> keyExtractor;
	/**
	 * Grows by one key per returned element and is never cleared, so memory is proportional to the
	 * distinct keys returned.
	 */
	private final Set<K> seen;
	private boolean ready;
	private T next;

	// NB - use the static createInstance() methods instead
	private SingleOccurrenceIterator(Iterator<T> baseIter, Function<? super T, ? extends K> keyExtractor)
	{
		super();
		Objects.requireNonNull(baseIter, "Base iterator");
		Objects.requireNonNull(keyExtractor, "Key extractor");
		this.baseIter = baseIter;
		this.keyExtractor = keyExtractor;
		this.seen = new HashSet<K>();
		this.ready = false;
		this.next = null;
	}


	@Override
	public final boolean hasNext()
	{
		makeReady();
		// A null from the base iterator also ends iteration here, because null doubles as the "no
		// more" marker.
		if (next == null) return false; else return true;
	}


	@Override
	public final T next()
	{
		makeReady();
		if (next == null) throw new NoSuchElementException();
		// Clearing ready makes the next hasNext()/next() fetch a fresh candidate; the key is
		// recorded only when the element is handed out, not when it is peeked.
		ready = false;
		seen.add(keyExtractor.apply(next));
		return next;
	}


	private final void makeReady()
	{
		if (! ready) {
			next = getNextUnseen();
			ready = true;
		}
	}


	private final T getNextUnseen()
	{
		while (true)
			if (baseIter.hasNext()) {
				T nextCandidate = baseIter.next();
				// Keys are checked but not added here, so duplicates within the base stream are
				// skipped only after the first copy has been returned.
				if (! seen.contains(keyExtractor.apply(nextCandidate))) return nextCandidate;
			} else {
				return null;
			}
	}
}
