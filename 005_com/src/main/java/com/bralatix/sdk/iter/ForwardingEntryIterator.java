/*
 * Forwards each entry operation to delegate(); the factories supply that delegate lazily from a
 * Supplier or as a fixed instance.
 */
package com.bralatix.sdk.iter;

import com.bralatix.sdk.Entry;

import java.util.Objects;
import java.util.function.Supplier;

/**
 * An iterator which defers to a delegate iterator for all operations.
 */
public abstract class ForwardingEntryIterator extends ForwardingTractionIterator<Entry> implements EntryIterator {

	/* Trigger deferred creation of the delegate the first time an operation occurs. */
	public static final EntryIterator createDeferredInstance(Supplier<? extends EntryIterator> entryIterProvider) {
		return new ForwardingEntryIterator() {

			private EntryIterator iter;

			@Override
			protected final EntryIterator delegate() {
				// The first forwarded call runs the supplier and caches the result; a null result
				// throws NullPointerException, so the next call runs the supplier again.
				if (iter == null) {
					iter = entryIterProvider.get();
					Objects.requireNonNull(iter, "delegate EntryIterator");
				}
				return iter;
			}
		};
	}

	public static final EntryIterator createStaticWrappedInstance(EntryIterator iter) {
		return new ForwardingEntryIterator() {

			@Override
			protected final EntryIterator delegate() {
				return iter;
			}
		};
	}

	protected abstract EntryIterator delegate();

	@Override
	public final Entry nextEntry() {
		return delegate().nextEntry();
	}

	@Override
	public int getSortOrder() {
		return delegate().getSortOrder();
	}

	@Override
	public EntryIterator copy() {
		// Returns the delegate's own copy, not a forwarding wrapper around it.
		return delegate().copy();
	}
}
