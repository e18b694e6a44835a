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

/**
 * An iterator over Reference instances.
 */
public interface ReferenceIterator extends TractionIterator<Reference>
{
	/**
	 * An empty ReferenceIterator which never returns results.
	 */
	static final ReferenceIterator EMPTY_REFERENCE_ITERATOR =
		new ReferenceIterator() {

			// Nothing to rewind, so reset() succeeds and TractionIterator.reset(iter) returns true
			// for this instance.
			@Override public final void reset() { }
			@Override public final int size() { return 0; }
			@Override public final boolean isEmpty() { return true; }
			@Override public final void remove()
				{ throw new UnsupportedOperationException(); }
			@Override public final boolean hasNext() { return false; }
			// Throws instead of returning null; nextReference() inherits that behaviour.
			@Override public final Reference next() { throw new NoSuchElementException(); }
			@Override public final Reference nextReference() { return next(); }
			@Override public final ReferenceIterator copy() { return this; }
			// Null is allowed by the getMainType() contract when the type is unknown.
			@Override public final ReferenceType getMainType() { return null; }
			// Keeps the sort order of the request so an empty result still sorts like a populated
			// one; it skips the journal wrapping done by the default method.
			@Override public final EntryIterator toEntryIterator(CJournalRequest jrequest)
				{ return EntryIterator.EmptyEntryIterator.withSortOrder(jrequest.getSortOrder()); }
		};


	/**
	 * Converter that loads each reference's Entry through the request's journal. A failed load is
	 * logged and becomes a null element instead of an exception, so one bad reference does not
	 * stop the iteration.
	 */
	static Function<Reference, Entry> getNormalReferenceToEntryConverter(CJournalRequest jrequest)
	{
		return ((reference) -> {
			try {
				return jrequest.getContext().getJournal().getEntry(reference, jrequest);
			} catch (AuthenticationException | JournalException e) {
				Debug.logWarning(Debug.sdk, e, "Failed to load reference entry " + reference.getTractionId());
				return null;
			}
		});
	}


	/**
	 * Same as the normal converter but uses getExactEntry(); failures likewise map to null after a
	 * warning.
	 */
	static Function<Reference, Entry> getExactReferenceToEntryConverter(CJournalRequest jrequest)
	{
		return ((reference) -> {
			try {
				return jrequest.getContext().getJournal().getExactEntry(reference, jrequest);
			} catch (AuthenticationException | JournalException e) {
				Debug.logWarning(Debug.sdk, e, "Failed to load reference entry " + reference.getTractionId());
				return null;
			}
		});
	}


	/**
	 * The next Reference returned by this iterator, or {@code null} if all items have been traversed.
	 * <P>
	 * The return value of this method should be identical to next(), but may be strongly-typed.
	 * Callers should ensure that hasNext() returns true before invoking this method, as outlined in
	 * the {@link #next()} documentation.
	 * <P>
	 * @return the next Reference returned by this iterator, or {@code null} if all items have been traversed.
	 */
	default Reference nextReference() {
	    return next();
	}


	/**
	 * Returns a new copy of this ReferenceIterator which iterates over the same sequence. Any changes to the state
	 * (e.g. because a method such as next() is invoked) of this ReferenceIterator starting after the copy() is
	 * called aren't reflected in the returned iterator or vice versa.
	 * <P>
	 * @return a new copy of this ReferenceIterator which iterates over the same sequence. Any changes to the
	 * state (e.g. because a method such as next() is invoked) of this ReferenceIterator starting after the copy() is
	 * called aren't reflected in the returned iterator or vice-versa.
	 */
	@Override public ReferenceIterator copy();


	/**
	 * The ReferenceType that this iterator dereferences to, i.e. the main type of references in this iterator.
	 * This value may be null, but implementations should make a best-effort to return it where possible.
	 * <P>
	 * @return See above.
	 */
	ReferenceType getMainType();


	/**
	 * Returns a URL that can be used to access the predetermined contents of this ReferenceIterator.
	 * The optional leadEntry parameter may be provided to indicate an additional Entry to load alongside
	 * the references from the iterator; if null, only those specified in the ReferenceIterator will be returned.
	 * The references are read from a copy, so the state of this iterator is left unchanged.
	 * <P>
	 * @param urlgen The TractionUrlGenerator to use to generate the URL.
	 * @param leadEntry The additional requested Entry for which the returned URL will return data in addition
	 * to the references in this iterator.
	 * @return See above.
	 */
	default String getUrl(TractionUrlGenerator urlgen, TractionId leadEntry)
	{
		// Builds a space-separated list of names. With leadEntry "A" and references "B", "C" the
		// string is "A B C". With no leadEntry it starts with a space, " B C".
		StringBuilder rs = new StringBuilder();
		if (leadEntry != null) rs = new StringBuilder(leadEntry.getName());
		// Walks a copy so this iterator's position is unchanged; every element must be non-null,
		// or getTractionId() fails.
		for (ReferenceIterator copy = this.copy(); copy.hasNext();) {
			rs.append(" ").append(copy.next().getTractionId().getName());
		}
		return urlgen.rapidSelector(rs.toString());
	}


	/**
	 * Returns a new EntryIterator from this ReferenceIterator; each successive call to next() in the
	 * returned iterator loads the appropriate Entry. The returned iterator is wrapped with
	 * {@link Journal#wrapEntryIterator(EntryIterator, CJournalRequest)} using the associated CJournalRequest.
	 * The contents of the returned iterator are loaded on-demand.
	 * <P>
	 * @param jrequest The CJournalRequest to associate with the EntryIterator. This request's journal
	 * is also the one used to load the entries, and by extension, the one used to wrap them.
	 * @return A new EntryIterator based on this ReferenceIterator.
	 */
	default EntryIterator toEntryIterator(CJournalRequest jrequest)
	{
		// Entries are loaded lazily, one per next() call, through the converter. A reference that
		// fails to load yields null.
		EntryIterator entries = ConvertingEntryIterator.getInstance
			(
				this,
				getNormalReferenceToEntryConverter(jrequest)
			);
		// Wrapped by the same journal that loads the entries, so both use one request context.
		return jrequest.getContext().getJournal().wrapEntryIterator(entries, jrequest);
	}


	/**
	 * Returns a new EntryIterator from this ReferenceIterator; each successive call to next() in the
	 * returned iterator loads the exact Entry for the reference. The returned iterator is wrapped by the
	 * request's journal. The contents of the returned iterator are loaded on-demand.
	 * <P>
	 * @param jrequest The CJournalRequest used to load the entries in the iterator.
	 * @return A new EntryIterator based on this ReferenceIterator.
	 */
	default EntryIterator toExactEntryIterator(CJournalRequest jrequest)
	{
		EntryIterator entries = ConvertingEntryIterator.getInstance
			(
				this,
				getExactReferenceToEntryConverter(jrequest)
			);
		return jrequest.getContext().getJournal().wrapEntryIterator(entries, jrequest);
	}
}
