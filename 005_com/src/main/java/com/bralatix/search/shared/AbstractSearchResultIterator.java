/*
 * Wraps a list of raw search hits in an iterator that turns each hit into a SearchResult through
 * the subclass's convert method, and builds entry and attachment iterators over the same list. The
 * outer iterator keeps one cursor, while each derived iterator opens its own cursor on reset, so
 * walking one does not move the others. The derived iterators skip external results and load each
 * remaining document through the given journal request. They keep only entries, or only
 * attachments that pass the filter when one is set, and log and skip documents that fail to load.
 */
package com.bralatix.search.shared;

import com.bralatix.sdk.Attachment;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.DocumentLoadFailedException;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.FileRequest;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.iter.AttachmentIterator;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.iter.GenericEntryIterator;
import com.bralatix.sdk.iter.GenericTractionIterator;
import com.bralatix.sdk.iter.SearchResultIterator;
import com.bralatix.sdk.search.Document;
import com.bralatix.sdk.search.SearchResult;
import com.bralatix.sdk.util.log.Debug;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.function.Predicate;

public abstract class AbstractSearchResultIterator<R, L extends Iterable<R>> extends GenericTractionIterator<SearchResult<R>> implements SearchResultIterator<R>
{
	protected final Context context;
	protected final L resultList;
	/**
	 * Cursor for the outer iteration only; reset replaces it with a fresh iterator from
	 * resultList.
	 */
	private Iterator<R> iter;

	private final class SearchResult2EntryIterator extends GenericEntryIterator
	{
		private final CJournalRequest jrequest;
		private Iterator<R> localIter;
		/**
		 * Look-ahead slot holding the entry the next call returns, or null once the list is used
		 * up, which is why hasNext is only a null check.
		 */
		private Entry next;

		private SearchResult2EntryIterator(CJournalRequest jrequest)
		{
			this.jrequest = jrequest;
			reset();
		}

		@Override
		public final String toString()
		{
			return "EntryIterator for " + AbstractSearchResultIterator.this;
		}

		@Override
		public final boolean hasNext()
		{
			if (next == null)
			{
				return false;
			}
			else
			{
				return true;
			}
		}

		@Override
		public final Entry nextEntry()
		{
			if (!hasNext())
			{
				throw new NoSuchElementException();
			}
			Entry ret = next;
			next = findNext();
			return ret;
		}

		@Override
		public final int getSortOrder()
		{
			return AbstractSearchResultIterator.this.getSortOrder();
		}

		@Override
		public final EntryIterator copy()
		{
			return new SearchResult2EntryIterator(jrequest);
		}

		@Override
		public final void reset()
		{
			localIter = resultList.iterator();
			// findNext runs eagerly here so hasNext is right straight after construction or reset;
			// the constructor relies on this by calling reset.
			next = findNext();
		}

		@Override
		public final boolean fromExternalSearchEngineResults()
		{
			return true;
		}

		private final Entry findNext()
		{
			while (localIter.hasNext())
			{
				// Each raw element is converted again here, apart from any conversion the outer
				// iterator did.
				SearchResult<R> result = convert(localIter.next());
				if (result.isExternal())
				{
					continue;
				}
				try
				{
					Document fromJournal = result.getDocument(jrequest);
					// Documents that load but are not entries are skipped and the loop moves on.
					if (fromJournal instanceof Entry)
					{
						return (Entry) fromJournal;
					}
				}
				catch (AuthenticationException | DocumentLoadFailedException e)
				{
					// A failed load drops only this one result; the walk goes on with the next
					// element.
					Debug.logInfo(Debug.extsearch, e, "Failed to load the search result document for ID " + result.getDocumentId());
				}
			}
			return null;
		}
	}

	/**
	 * Same walk as the entry iterator, but it keeps only attachments that pass the filter, if
	 * any. The filter is passed on to copies.
	 */
	private final class SearchResult2AttachmentIterator extends GenericTractionIterator<Attachment> implements AttachmentIterator
	{
		private final CJournalRequest jrequest;
		/**
		 * Null means no filter, so every attachment is kept.
		 */
		private final Predicate<? super Attachment> filter;
		private Iterator<R> localIter;
		private Attachment next;

		private SearchResult2AttachmentIterator(CJournalRequest jrequest, Predicate<? super Attachment> filter)
		{
			this.jrequest = jrequest;
			this.filter = filter;
			reset();
		}

		@Override
		public final String toString()
		{
			return "EntryIterator for " + AbstractSearchResultIterator.this;
		}

		@Override
		public final boolean hasNext()
		{
			if (next == null)
			{
				return false;
			}
			else
			{
				return true;
			}
		}

		@Override
		public final Attachment next()
		{
			return nextAttachment();
		}

		@Override
		public final Attachment nextAttachment()
		{
			if (!hasNext())
			{
				throw new NoSuchElementException();
			}
			Attachment ret = next;
			next = findNext();
			return ret;
		}

		@Override
		public final AttachmentIterator copy()
		{
			return new SearchResult2AttachmentIterator(jrequest, filter);
		}

		@Override
		public final void reset()
		{
			localIter = resultList.iterator();
			next = findNext();
		}

		private final Attachment findNext()
		{
			while (localIter.hasNext())
			{
				SearchResult<R> result = convert(localIter.next());
				if (result.isExternal())
				{
					continue;
				}
				try
				{
					Document fromJournal = result.getDocument(jrequest);
					// With a filter set, an attachment that fails the test is skipped just like a
					// document that is not an attachment.
					if (fromJournal instanceof Attachment && (filter == null || filter.test((Attachment) fromJournal)))
					{
						return (Attachment) fromJournal;
					}
				}
				catch (AuthenticationException | DocumentLoadFailedException e)
				{
					Debug.logInfo(Debug.extsearch, e, "Failed to load the search result document for ID " + result.getDocumentId());
				}
			}
			return null;
		}
	}

	protected AbstractSearchResultIterator(Context context, L resultList)
	{
		Objects.requireNonNull(context, "Context");
		Objects.requireNonNull(resultList, "result list");
		this.context = context;
		this.resultList = resultList;
		// reset reads resultList, so it must come after the fields are assigned.
		reset();
	}

	@Override
	public final String toString()
	{
		return "SearchResultIterator [" + resultList.getClass() + "]";
	}

	@Override
	public final void reset()
	{
		iter = resultList.iterator();
	}

	@Override
	public final boolean hasNext()
	{
		return iter.hasNext();
	}

	@Override
	public final EntryIterator toEntryIterator(CJournalRequest jrequest)
	{
		setHadMoreResultsForMainRequest(jrequest);
		return new SearchResult2EntryIterator(jrequest);
	}

	@Override
	public final AttachmentIterator toAttachmentIterator(CJournalRequest jrequest, FileRequest<Attachment> fileRequest)
	{
		setHadMoreResultsForMainRequest(jrequest);
		// Only the file request's custom filter is carried over; a null file request means no
		// filtering.
		return new SearchResult2AttachmentIterator(jrequest, (fileRequest == null) ? null : fileRequest.getCustomFilter());
	}

	@Override
	public final SearchResult<R> next()
	{
		// Conversion happens per call; past the end, iter.next throws NoSuchElementException.
		return convert(iter.next());
	}

	protected abstract SearchResult<R> convert(R element);

	/**
	 * Marks the request as having more results when the hits left after the offset exceed the page
	 * size. Example: offset 20 and getMaxResults 50 give maxResults 30; with getResultCount 60, 60
	 * - 20 = 40 > 30, so the flag is set. A zero or negative page size leaves the flag untouched.
	 */
	protected final void setHadMoreResultsForMainRequest(CJournalRequest jrequest)
	{
		long offset = jrequest.getResultsOffset();
		long maxResults = jrequest.getMaxResults() - offset;
		// Identity comparison: only the context view's main request object itself qualifies, not
		// an equal copy.
		if (maxResults > 0 && jrequest == jrequest.getContext().getTractionView().getMainJournalRequest())
		{
			if (getResultCount() - offset > maxResults)
			{
				((JournalRequest) jrequest).setHadMoreResults(true);
			}
		}
	}

	/**
	 * Derived entry iterators report this same value through their own getSortOrder.
	 */
	public abstract int getSortOrder();
}
