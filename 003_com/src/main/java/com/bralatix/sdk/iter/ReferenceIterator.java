/*
 * Iterates references and turns them into entries through the request's journal. The static
 * converters load one entry per reference, and toEntryIterator or toExactEntryIterator feed them
 * to a converting iterator that the journal then wraps. getUrl builds a selector from the
 * reference names, reading from a copy.
 */
package com.bralatix.sdk.iter;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.Reference;
import com.bralatix.sdk.ReferenceType;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.util.log.Debug;

import java.util.NoSuchElementException;
import java.util.function.Function;

public interface ReferenceIterator extends TractionIterator<Reference> {

	/**
	 * The converter used by toEntryIterator. An authentication or journal failure is logged and
	 * gives null, so the exception never leaves the function.
	 */
	static Function<Reference, Entry> getNormalReferenceToEntryConverter(final CJournalRequest jrequest) {
		return reference -> {
			try {
				return jrequest.getContext().getJournal().getEntry(reference, jrequest);
			} catch (AuthenticationException | JournalException e) {
				Debug.logWarning(Debug.sdk, e, "Failed to load reference entry " + reference.getTractionId());
				return null;
			}
		};
	}
	
	/**
	 * Like the normal converter but loads through getExactEntry; toExactEntryIterator uses it.
	 */
	static Function<Reference, Entry> getExactReferenceToEntryConverter(final CJournalRequest jrequest) {
		return reference -> {
			try {
				return jrequest.getContext().getJournal().getExactEntry(reference, jrequest);
			} catch (AuthenticationException | JournalException e) {
				Debug.logWarning(Debug.sdk, e, "Failed to load reference entry " + reference.getTractionId());
				return null;
			}
		};
	}
	
	public final ReferenceIterator EMPTY_REFERENCE_ITERATOR = new ReferenceIterator() {

		@Override
		public final void reset() {}

		@Override
		public final int size() {
			return 0;
		}

		@Override
		public final boolean isEmpty() {
			return true;
		}

		@Override
		public final void remove() {
			throw new UnsupportedOperationException();
		}

		@Override
		public final boolean hasNext() {
			return false;
		}

		@Override
		public final Reference next() {
			throw new NoSuchElementException();
		}

		@Override
		public final ReferenceIterator copy() {
			return this;
		}
		
		@Override
		public final ReferenceType getMainType() {
			// Holds no references, so there is no main type; callers must allow null here.
			return null;
		}
	
		@Override
		public final EntryIterator toEntryIterator(final CJournalRequest jrequest) {
			// Gives an empty entry iterator that keeps the request's sort order, without going
			// through the journal.
			return EntryIterator.EmptyEntryIterator.withSortOrder(jrequest.getSortOrder());
		}
	};
	
	/**
	 * Gets a copy of this iterator that can be operated independently (not necessarily starting in the same state but ideally from the start)
	 */
	@Override
	public ReferenceIterator copy();
	
	public ReferenceType getMainType();
	
	/**
	 * Joins the lead entry's name and each reference's name with spaces. For lead A and references
	 * B and C the text is "A B C"; with a null lead it starts with a space, as in " B C".
	 */
	public default String getUrl(final TractionUrlGenerator urlgen, final TractionId leadEntry) {
		StringBuilder rs = new StringBuilder();
		
		if (leadEntry != null)  {
			rs = new StringBuilder(leadEntry.getName());
		}
		
		// Reads from a copy, which per copy's contract runs independently of this iterator.
		final ReferenceIterator copy = copy();
		while (copy.hasNext()) {
				rs.append(" ").append(copy.next().getTractionId().getName());
		}
		
		return urlgen.rapidSelector(rs.toString());
	}
	
	/**
	 * Converts this (reference) iterator into an entry iterator wrapped by the journal
	 * @param jrequest request to load the entries with
	 * @return entry iterator containing the respective entries
	 */
	public default EntryIterator toEntryIterator(final CJournalRequest jrequest) {
		return jrequest.getContext().getJournal().wrapEntryIterator(ConvertingEntryIterator.getInstance(this, ReferenceIterator.getNormalReferenceToEntryConverter(jrequest)), jrequest);
	}
	
	/**
	 * Same wrapping as toEntryIterator, but each reference is resolved with getExactEntry.
	 */
	public default EntryIterator toExactEntryIterator(final CJournalRequest jrequest) {
		return jrequest.getContext().getJournal().wrapEntryIterator(ConvertingEntryIterator.getInstance(this, ReferenceIterator.getExactReferenceToEntryConverter(jrequest)), jrequest);
	}
}
