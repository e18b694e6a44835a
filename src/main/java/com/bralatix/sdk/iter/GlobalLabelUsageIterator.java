package com.bralatix.sdk.iter;

import com.bralatix.sdk.GlobalLabelUsage;

import java.util.NoSuchElementException;

/**
 * An iterator of {@link GlobalLabelUsage} objects.
 */
public interface GlobalLabelUsageIterator extends TractionIterator<GlobalLabelUsage> {

	public static final GlobalLabelUsageIterator EMPTY_LABEL_USAGE_ITERATOR = new GlobalLabelUsageIterator() {

		@Override
		public final int size() {
			return 0;
		}
		
		@Override
		public final boolean isEmpty() {
			return true;
		}

		@Override
		public final void reset() {
			return;
		}

		@Override
		public final boolean hasNext() {
			return false;
		}

		@Override
		public final GlobalLabelUsage next() {
			throw new NoSuchElementException();
		}

		@Override
		public final void remove() {
			// Does nothing instead of throwing, unlike the empty FileIterator, which throws
			// UnsupportedOperationException.
			return;
		}

		@Override
		public final GlobalLabelUsage nextGlobalLabelUsage() {
			// Throws NoSuchElementException, because it delegates to next().
			return next();
		}

		@Override
		public final GlobalLabelUsageIterator copy() {
			// The empty instance has no state to advance, so returning this is equivalent to a
			// copy.
			return this;
		}
	};

	/**
	 * Returns the next label usage. <b>Callers should always check {@link #hasNext()} <em>prior</em> to invoking this method</b>.
	 * 
	 * @return the next label usage
	 */
	public default GlobalLabelUsage nextGlobalLabelUsage() {
	    return next();
	}

	/**
	 * Obtains a {@link GlobalLabelUsageIterator} instance iterating the same underlying data as this instance.
	 * 
	 * @return an instance iterating the same data as this instance
	 */
	@Override
	public GlobalLabelUsageIterator copy();
}
