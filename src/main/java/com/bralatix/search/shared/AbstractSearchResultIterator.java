/*
 * Turns a list of search-engine records into search results, and into entry or attachment
 * iterators that load each record's document. Subclasses supply convert and getSortOrder. The
 * outer iterator walks resultList with its own cursor and converts one record per next call. Each
 * inner iterator makes its own pass over the same resultList, skips external results, and loads
 * documents through a journal request; it logs and skips documents that fail to load. Both inner
 * iterators look one element ahead. Before handing one out, the outer class may mark the main
 * journal request as having more results.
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

/**
 * R is the raw record type and L the list of records; resultList must be iterable more than once,
 * because every reset and every inner iterator asks it for a fresh iterator.
 */
public abstract class AbstractSearchResultIterator<R, L extends Iterable<R>>
        extends GenericTractionIterator<SearchResult<R>>
        implements SearchResultIterator<R>
{
    private final class SearchResult2EntryIterator extends GenericEntryIterator
    {
        private final CJournalRequest jrequest;

        private Iterator<R> localIter;
        /**
         * Lookahead for the next Entry to return; null means the pass is exhausted, which is all
         * hasNext checks.
         */
        private Entry next;


        private SearchResult2EntryIterator(final CJournalRequest jrequest)
        {
            this.jrequest = jrequest;
            // Priming the lookahead here makes hasNext correct right after construction; it
            // already loads documents until the first entry is found.
            this.reset();
        }


        @Override
        public final String toString()
        {
            return "EntryIterator for " + AbstractSearchResultIterator.this;
        }

        @Override
        public final boolean hasNext()
        {
            if(this.next == null)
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
            if(! this.hasNext())
            {
                throw new NoSuchElementException();
            }
            else
            {
                final Entry ret = this.next;
                // The following element is fetched before ret is returned, so a failed load or an
                // exhausted list shows up as hasNext false rather than as an exception on the next
                // call.
                this.next = this.findNext();

                return ret;
            }
        }

        @Override
        public final int getSortOrder()
        {
            return AbstractSearchResultIterator.this.getSortOrder();
        }

        @Override
        public final EntryIterator copy()
        {
            // The copy starts again from the first record; it does not keep this iterator's
            // position.
            return new SearchResult2EntryIterator(this.jrequest);
        }

        @Override
        public final void reset()
        {
            this.localIter = resultList.iterator();
            this.next = this.findNext();
        }

        @Override
        public final boolean fromExternalSearchEngineResults()
        {
            return true;
        }


        /**
         * Walks the remaining records and returns the first that converts to a local, loadable
         * Entry. It returns null when none is left, so one call may convert and load many records.
         */
        private final Entry findNext()
        {
            while(this.localIter.hasNext())
            {
                final SearchResult<R> result = convert(this.localIter.next());
                // External results are passed over without any load attempt.
                if(result.isExternal()) {
                    continue;
                }

                try
                {
                    final Document doc = result.getDocument(this.jrequest);
                    // Documents that load but are not entries are dropped silently.
                    if (doc instanceof Entry entry)
                    {
                        return entry;
                    }
                } catch(final AuthenticationException | DocumentLoadFailedException e)
                {
                    // A load or authentication failure is logged at info level and the loop moves
                    // on, so one bad record does not end the iteration.
                    Debug.logInfo(Debug.extsearch, e,
                                  "Failed to load the search result document for ID " +
                                  result.getDocumentId());
                }
            }

            return null;
        }
    }


    private final class SearchResult2AttachmentIterator
            extends GenericTractionIterator<Attachment>
            implements AttachmentIterator
    {
        private final CJournalRequest jrequest;
        /**
         * A null filter accepts every attachment.
         */
        private final Predicate<? super Attachment> filter;

        private Iterator<R> localIter;
        /**
         * Lookahead for the next Attachment to return; null marks the end of the pass.
         */
        private Attachment next;


        private SearchResult2AttachmentIterator(final CJournalRequest jrequest,
                                                final Predicate<? super Attachment> filter)
        {
            this.jrequest = jrequest;
            this.filter = filter;

            this.reset();
        }


        @Override
        public final String toString()
        {
            return "EntryIterator for " + AbstractSearchResultIterator.this;
        }

        @Override
        public final boolean hasNext()
        {
            if(this.next == null)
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
            if(! this.hasNext())
            {
                throw new NoSuchElementException();
            }
            else
            {
                final Attachment ret = this.next;
                this.next = this.findNext();

                return ret;
            }
        }

        @Override
        public final AttachmentIterator copy()
        {
            return new SearchResult2AttachmentIterator(this.jrequest, this.filter);
        }

        @Override
        public final void reset()
        {
            this.localIter = resultList.iterator();
            this.next = this.findNext();
        }


        private final Attachment findNext()
        {
            while(this.localIter.hasNext())
            {
                final SearchResult<R> result = convert(this.localIter.next());
                if(result.isExternal()) {
                    continue;
                }

                try
                {
                    final Document doc = result.getDocument(this.jrequest);
                    // An attachment is kept only when the filter is absent or accepts it; any
                    // other document type is skipped.
                    if (doc instanceof Attachment &&
                        (this.filter == null || this.filter.test((Attachment) doc)))
                    {
                        return (Attachment) doc;
                    }
                } catch(final AuthenticationException | DocumentLoadFailedException e)
                {
                    Debug.logInfo(Debug.extsearch, e,
                                  "Failed to load the search result document for ID " +
                                  result.getDocumentId());
                }
            }

            return null;
        }
    }


    protected final Context context;
    protected final L resultList;
    /**
     * Cursor for this iterator's own next and hasNext; it is independent of the inner iterators'
     * cursors.
     */
    private Iterator<R> iter;


    protected AbstractSearchResultIterator(final Context context,
                                           final L resultList)
    {
        Objects.requireNonNull(context, "Context");
        Objects.requireNonNull(resultList, "result list");

        this.context = context;
        this.resultList = resultList;
        // Sets up the cursor so that hasNext can be called straight after construction.
        this.reset();
    }


    @Override
    public final String toString()
    {
        return "SearchResultIterator [" +
               this.resultList.getClass() +
               "]";
    }


    @Override
    public final void reset()
    {
        this.iter = this.resultList.iterator();
    }

    @Override
    public final boolean hasNext()
    {
        return this.iter.hasNext();
    }

    public abstract int getSortOrder() ;

    @Override
    public final EntryIterator toEntryIterator(final CJournalRequest jrequest)
    {
        // The main request's more-results flag is set before any document is loaded.
        setHadMoreResultsForMainRequest(jrequest);

        return new SearchResult2EntryIterator(jrequest);
    }

    @Override
    public final AttachmentIterator toAttachmentIterator(
                final CJournalRequest jrequest,
                final FileRequest<Attachment> fileRequest)
    {
        setHadMoreResultsForMainRequest(jrequest);

        // A null fileRequest leaves the attachment iterator with no filter.
        return new SearchResult2AttachmentIterator(
            jrequest,
            fileRequest == null ? null : fileRequest.getCustomFilter()
        );
    }

    @Override
    public final SearchResult<R> next()
    {
        // Each call converts a fresh record; when the list is exhausted, the failure comes from
        // the underlying list iterator.
        return this.convert(this.iter.next());
    }

    protected abstract SearchResult<R> convert(final R rec);

    /**
     * Flags the main journal request when the engine found more hits than the requested page can
     * hold. Example: offset 20 and getMaxResults 50 give a page of 30; a result count of 100 gives
     * 80 hits past the offset, and 80 > 30 sets the flag. When getMaxResults is not above the
     * offset, or jrequest is not the view's main request, nothing changes.
     */
    protected final void setHadMoreResultsForMainRequest(final CJournalRequest jrequest)
    {
        final long offset = jrequest.getResultsOffset();

        final long maxResults = jrequest.getMaxResults() - offset;
        if (maxResults > 0 &&
            jrequest == jrequest.getContext().getTractionView().getMainJournalRequest())
        {

            if (getResultCount() - offset > maxResults)
            {
                ((JournalRequest)jrequest).setHadMoreResults();
            }
        }
    }
}
