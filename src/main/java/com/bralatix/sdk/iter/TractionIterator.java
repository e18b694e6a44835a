package com.bralatix.sdk.iter;

import com.bralatix.sdk.util.log.Debug;

import java.util.Iterator;
import java.util.Spliterators;
import java.util.function.Supplier;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import javax.annotation.Nonnull;

public interface TractionIterator<E> extends Iterator<E> {
	
	public static final class Provider<E, I extends TractionIterator<E>> implements Iterable<E>, Supplier<TractionIterator<E>> {
		
		/**
		 * The first iterator() call hands out the wrapped iterator itself; every later call gets a
		 * copy, so repeated for-each loops do not share one cursor.
		 */
		private final I iter;
		private boolean used;
		
		public Provider(final I iter) {
			this.iter = iter;
		}

		@Override
		@Nonnull
		public final TractionIterator<E> iterator() {
			if (used) {
				return getCopy();
			}
			used = true;
			return iter;
		}

		@Override
		@Nonnull
		public final TractionIterator<E> get() {
			return iterator();
		}

		private final TractionIterator<E> getCopy() {
			return iter.copy();
		}
	}
	
	/**
	 * Returns false for null or for an iterator that cannot reset, logging it rather than
	 * throwing.
	 */
	public static boolean reset(final TractionIterator<?> iter) {
		if (iter == null) {
			return false;
		}
		try {
			iter.reset();
			return true;
		} catch (UnsupportedOperationException e) {
			Debug.logWarning(Debug.sdltag, e, "Failed to reset " + iter);
			return false;
		}
	}

	@Override
	public void remove();

	@Override
	public boolean hasNext();

	/**
	 * @see Iterator#next()
	 */
	@Override
	@Nonnull
	public E next();

	/**
	 * Resets the iterator to the beginning.
	 */
	public void reset();

	/**
	 * Returns the size of the result set.
	 * 
	 * @return The size of the result set.
	 */
	public int size();

	/**
	 * Returns if the set is empty.
	 * 
	 * @return if the set is empty.
	 */
	public default boolean isEmpty() {
		if (this.size() == 0) {
			return true;
		} else {
			return false;
		}
	}
	
	public default Stream<E> stream() {
		return defaultStream(this);
	}
	
	static <E> Stream<E> defaultStream(final Iterator<E> iter) {
		// Sequential stream of unknown size; using it consumes this iterator.
		return StreamSupport.stream(Spliterators.spliteratorUnknownSize(iter, 16), false);
	}
	
	/**
	 * Gets a copy of this iterator that can be operated independently (not necessarily starting in the same state but ideally from the start)
	 */
	public TractionIterator<E> copy();
}
