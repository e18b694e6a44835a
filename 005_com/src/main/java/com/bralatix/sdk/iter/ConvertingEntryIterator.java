package com.bralatix.sdk.iter;

import com.bralatix.sdk.Entry;

import java.util.NoSuchElementException;
import java.util.function.Function;

/**
 * An Entry iterator that wraps another iterator and converts
 * elements on the fly from a source iterator.
 * 
 * Note that if this iterator is exhausted, it will not call
 * {@link #reset()} on the wrapped iterator.
 */
public final class ConvertingEntryIterator<T> extends GenericTractionIterator<Entry> implements EntryIterator {

	/**
	 * Elements the converter maps to null are skipped, so several source elements may be read for
	 * each entry returned.
	 */
	private final TractionIterator<? extends T> iter;
	private final Function<? super T,? extends Entry> converter;
	
	private Entry next;
	
	/**
	 * Looks ahead to the first converted entry so that hasNext() is correct right away, which is
	 * why the constructor is private.
	 */
	public static final <T> EntryIterator getInstance(
			TractionIterator<? extends T> iter,
			Function<? super T,? extends Entry> converter) {
		ConvertingEntryIterator<T> ret = new ConvertingEntryIterator<T>(iter,converter);
		ret.findNext();
		return ret;
	}
	
	private ConvertingEntryIterator(
			TractionIterator<? extends T> iter,
			Function<? super T,? extends Entry> converter) {
		this.iter = iter;
		this.converter = converter;
	}

	@Override
	public final boolean hasNext() {
		// The buffered entry is null only when the source has run out, since findNext skips null
		// conversions.
		if (next == null) {
			return false;
		}
		else {
			return true;
		}
	}

	@Override
	public final Entry next() {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		Entry ret = next;
		// Looks ahead before returning, so the source is always one converted element ahead of the
		// caller.
		findNext();
		return ret;
	}
	
	@Override
	public final void reset() {
		iter.reset();
		findNext();
	}

	@Override
	public final Entry nextEntry() {
		return next();
	}

	@Override
	public final int getSortOrder() {
		// Always 0, whatever the order of the source iterator.
		return 0;
	}

	@Override
	public final EntryIterator copy() {
		return getInstance(iter.copy(),converter);
	}

	/**
	 * Keeps reading until the converter gives a non-null entry or the source runs out. For
	 * example, a source whose elements all convert to null leaves next null, and hasNext() is
	 * false.
	 */
	private final void findNext() {
		next = null;
		while ((next == null) && iter.hasNext()) {
			next = converter.apply(iter.next());
		}
	}

}
