package com.bralatix.sdk.admin;

import java.io.IOException;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Wraps a metadata collection together with an optional load error. A non-null error means the
 * collection failed to load.
 */
public abstract class AbstractPrincipalMetadataCollectionBackedObject {

	protected final PrincipalMetadataCollection  metadataCollection;

	private final IOException                    fatalError;

	public AbstractPrincipalMetadataCollectionBackedObject(PrincipalMetadataCollection metadataCollection, IOException fatalError) {
		this.metadataCollection = metadataCollection;
		this.fatalError = fatalError;
	}

	public final PrincipalEncodingParts getEncodingParts() {
		return metadataCollection.getEncodingParts();
	}

	public final boolean checkFailedToLoadQ() {
		if(fatalError==null)
			return false;
		return true;
	}

	public final void checkFailedToLoadX() throws IOException {
		if(fatalError!=null)
			throw fatalError;
	}

	// Lazily iterates over the values of basePropertyName0, basePropertyName1,
	// ... read from the metadata collection, stopping at the first missing one.
	// Values are read at the time of iteration, so changes to the collection
	// while iterating are visible to the iterator.
	protected final Iterator<String> getMultipleProperties(String basePropertyName) {
		return new Iterator<String>() {
			private int nextIndex = 0; // index to append to the next property name

			private String nextValue = null; // this is the next value that will be consumed

			// true if nextValue has been fetched and not yet consumed
			private boolean ready = false;

			@Override
			public final String toString() {
				return basePropertyName + "* values";
			}

			@Override
			public final boolean hasNext() {
				ensureReady();
				if(nextValue==null)
					return false;
				return true;
			}
			@Override
			public final String next() {
				ensureReady();
				if(nextValue==null)
					throw new NoSuchElementException();
				return consumeValue();
			}

			// Fetches at most one value ahead. Repeated hasNext calls do not advance the index
			// until next consumes the value.
			private final void ensureReady() {
				if(!ready) {
					// A null result ends iteration; a gap such as name0 and name2 without name1
					// yields only name0.
					nextValue = metadataCollection.asGetProperty().getProperty(basePropertyName+nextIndex);
					++nextIndex;
					ready = true;
				}
			}

			private final String consumeValue() {
				if(!ready)
					throw new IllegalStateException();
				final String value = nextValue;
				nextValue = null;
				ready = false;
				return value;
			}
		};
	}

}
