/*
 * Turns a SuperCSV reader into an iterator that reads one element ahead. The constructor consumes
 * the header and fetches the first element, and each next call returns the held element and then
 * fetches another through findNext.
 */
package com.bralatix.sdk.util;

import java.io.Closeable;
import java.io.IOException;
import java.util.Iterator;
import java.util.NoSuchElementException;

import org.supercsv.io.ICsvReader;

/**
 * Iterates over CSV content by reading one element ahead.
 * {@link #findNext()} returns null when there are no more elements.
 * 
 */
public abstract class LookAheadSuperCsvReader<R extends ICsvReader, T> implements Iterator<T>, Closeable {

	protected final R reader;
	protected final String[] columnNames; //header
	
	private T next;
	
	protected LookAheadSuperCsvReader(R reader) throws IOException {
		this.reader = reader;
		this.columnNames = reader.getHeader(false);
		
		// This runs during construction, so subclass fields are not yet assigned when findNext
		// first runs.
		next = findNext();
	}
	
	@Override
	public final void close() throws IOException {
		reader.close();
	}

	@Override
	public final boolean hasNext() {
		if (next == null) {
			return false;
		}
		
		return true;
	}

	@Override
	public final T next() {
		T ret = next;
		if (ret == null) {
			throw new NoSuchElementException();
		}
		
		next = findNext();
		return ret;
	}

	@Override
	public final void remove() {
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Null marks the end, so null can never be returned as an element.
	 */
	protected abstract T findNext();

	
}
