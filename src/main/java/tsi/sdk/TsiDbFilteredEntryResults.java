/*
 * Wraps a raw entry-result iterator with an optional fqid predicate and an optional entry
 * predicate, then exposes lazy typed entry iterators over it. getEntryIterator resets the shared
 * results cursor and hands out an inner iterator. That iterator pulls raw results, tests the fqid
 * first, builds the entry through a caller function, then applies this object's filter and the
 * caller's filter and can drop repeated fqids. Each raw result is reported back to the underlying
 * iterator as accepted or ignored. Every entry iterator shares the one results cursor.
 */
package tsi.sdk;

import com.bralatix.sdk.Resource;
import com.bralatix.sdk.util.StringUtil;

import core.traction.sdk.AbstractEntry;
import core.traction.sdk.EntryResult;
import core.traction.sdk.iter.EntryResultIterator;
import core.traction.sdk.iter.SimpleEntryResultIterator;
import core.traction.sdk.util.AbstractEntryPredicate;
import core.traction.sdk.util.EntryFilters;
import core.traction.sdk.util.FqidPredicate;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;

public class TsiDbFilteredEntryResults<R extends EntryResult> {
	
	/**
	 * Has no filters, and its empty iterator is built from the request's modified journal request.
	 */
	public static final <R extends EntryResult> TsiDbFilteredEntryResults<R> createEmptyInstance(TsiDbEntriesRequest<R> req) {
		return new TsiDbFilteredEntryResults<R>(
				req, SimpleEntryResultIterator.createEmptyInstance(req.getModifiedJournalRequest()),
				null, null
		);
	}
	
	/**
	 * Applies the request's raw-results search filter as the entry filter, with no fqid filter.
	 */
	public static final <R extends EntryResult> TsiDbFilteredEntryResults<R> createForRawResults(TsiDbEntriesRequest<R> req, EntryResultIterator<R> results) {
		return new TsiDbFilteredEntryResults<R>(req, results, null, req.getRawResultsSearchFilter());
	}
	
	/**
	 * A null filter passes everything. The sdkQueryFqidFilter timer is stopped by
	 * try-with-resources even if the test throws.
	 */
	private static final boolean fqidMatches(FqidPredicate fqidFilter, EntryResult result) {
		if (fqidFilter == null) {
			return true;
		} else {
			try(final Resource runningTimer = EntryFilters.sdkQueryFqidFilter.getTimer().start()) {
				return fqidFilter.test(result.getAsLong());
			}
		}
	}
	
	private static final boolean entryMatches(AbstractEntryPredicate filter, AbstractEntry<?, ?, ?, ?, ?, ?, ?, ?> entry) {
		if (filter == null) {
			return true;
		} else {
			try(final Resource runningTimer = EntryFilters.sdkQueryEntryFilter.getTimer().start()) {
				return filter.test(entry);
			}
		}
	}
	
	private final class IteratorImpl<E extends AbstractEntry<?, ?, ?, ?, ?, ?, ?, ?>> implements Iterator<E> {
		
		private final Function<? super R, ? extends E> entryCreator;
		private final AbstractEntryPredicate otherEntryFilter;
		/**
		 * Null when duplicates are allowed, in which case hasBeenSeen always answers false.
		 */
		private final Set<Long> seen;
		
		/**
		 * Marks a lookahead already done. If ready is true and next is null, the source is
		 * exhausted, so hasNext keeps answering false.
		 */
		private boolean ready;
		private E next;
		
		private IteratorImpl(Function<? super R, ? extends E> entryCreator, AbstractEntryPredicate otherEntryFilter, Set<Long> seen) {
			this.entryCreator = entryCreator;
			this.otherEntryFilter = otherEntryFilter;
			this.seen = seen;
			this.ready = false;
		}
		
		@Override
		public final String toString() {
			return "Iterator over entries for " + req;
		}
		
		@Override
		public final boolean hasNext() {
			if (getNextResult() == null) {
				return false;
			} else {
				return true;
			}
		}
		
		@Override
		public final E next() {
			final E ret = getNextResult();
			if (ret == null) {
				throw new NoSuchElementException();
			}
			// Clearing both fields makes the following call search again rather than return this
			// entry twice.
			this.next = null;
			this.ready = false;
			return ret;
		}
		
		@Override
		public final void remove() {
			throw new UnsupportedOperationException();
		}
		
		/**
		 * Caches the lookahead, so repeated hasNext calls don't consume extra raw results.
		 */
		private final E getNextResult() {
			if (!ready) {
				this.next = findNextResult();
				this.ready = true;
			}
			return next;
		}
		
		/**
		 * Each consumed raw result gets exactly one accept or ignore. The fqid test comes before
		 * entryCreator, so no entry is built for rejected ids. The duplicate check comes last, so
		 * filtered-out entries never mark an fqid as seen.
		 */
		private final E findNextResult() {
			while(results.hasNext()) {
				final R result = results.next();
				if (!fqidMatches(result)) {
					results.ignore();
				} else {
					final E entry = entryCreator.apply(result);
					if (!entryMatches(entry, otherEntryFilter)) {
						results.ignore();
					} else if (!hasBeenSeen(entry)) {
						results.accept();
						return entry;
					} else {
						results.ignore();
					}
				}
			}
			return null;
		}
		
		/**
		 * Set.add reports whether the fqid was new. For example, with two results both carrying
		 * fqid 42, the first add succeeds and is accepted, while the second fails and is ignored.
		 */
		private final boolean hasBeenSeen(E entry) {
			if (seen == null) {
				return false;
			} else {
				final Long fqidObj = entry.getTractionId().getFqid();
				if (seen.add(fqidObj)) {
					return false;
				} else {
					return true;
				}
			}
		}
	}
	
	
	private final TsiDbEntriesRequest<R> req;
	private final EntryResultIterator<R> results;
	
	private final FqidPredicate fqidFilter;
	private final AbstractEntryPredicate entryFilter;
	
	public TsiDbFilteredEntryResults(TsiDbEntriesRequest<R> req, EntryResultIterator<R> results, FqidPredicate fqidFilter, AbstractEntryPredicate entryFilter) {
		this.req = req;
		this.results = results;
		
		this.fqidFilter = fqidFilter;
		this.entryFilter = entryFilter;
	}
	
	@Override
	public final String toString() {
		// If both filters are null and the joined text is blank, the plain "Results" form is used.
		final String filterStr = StringUtil.join(Arrays.asList(new Object[]{fqidFilter, entryFilter}), " + ");
		if (StringUtils.isBlank(filterStr)) {
			return "Results for {" + req + "}";
		} else {
			return "Filtered Results for {" + req + "}:" + filterStr;
		}
	}
	
	public final int getSortOrder() {
		return results.getSortOrder();
	}
	public final TsiDbFilteredEntryResults<R> copy() {
		return new TsiDbFilteredEntryResults<R>(req, results.copy(), fqidFilter, entryFilter);
	}
	
	/**
	 * Each call resets the shared results and gets a fresh seen set, so duplicates are only
	 * suppressed within one returned iterator.
	 */
	public final <E extends AbstractEntry<?, ?, ?, ?, ?, ?, ?, ?>> Iterator<E> getEntryIterator(Function<? super R, ? extends E> entryCreator, AbstractEntryPredicate otherEntryFilter, boolean avoidDuplicates) {
		final Set<Long> seen;
		if (avoidDuplicates) {
			seen = new HashSet<Long>();
		} else {
			seen = null;
		}
		results.reset();
		return new IteratorImpl<E>(entryCreator, otherEntryFilter, seen);
	}
	
	public final TsiDbEntriesRequest<R> getRequest() {
		return req;
	}
	
	public final boolean shouldSupportArbitrarySorting() {
		return true;
	}
	
	private final boolean fqidMatches(R result) {
		return fqidMatches(fqidFilter, result);
	}
	
	/**
	 * Both this object's filter and the caller's filter must pass, and a null filter passes.
	 */
	private final <E extends AbstractEntry<?, ?, ?, ?, ?, ?, ?, ?>> boolean entryMatches(E entry, AbstractEntryPredicate otherFilter) {
		if (entryMatches(entryFilter, entry) && entryMatches(otherFilter, entry)) {
			return true;
		} else {
			return false;
		}
	}
	
}
