package core.traction.sdk.iter;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.iter.UnifiedSearchResultIterator;
import com.bralatix.sdk.search.unified.UnifiedSearchResult;

public final class CapUnifiedSearchResultIterator<T> extends CapIterator<UnifiedSearchResultIterator<? extends T>, UnifiedSearchResult<? extends T>> implements UnifiedSearchResultIterator<T> {
	private final int maxRequested;
	
	// constructor(s)
	public CapUnifiedSearchResultIterator(UnifiedSearchResultIterator<? extends T> wrap, int max, CJournalRequest jrequest) {
		super(wrap,max,jrequest);

		// Taken from the wrapped iterator rather than from max; the two can differ.
		maxRequested = wrap.getMaxRequested();
	}

	// methods
	@Override
	protected String getResultId(UnifiedSearchResult<? extends T> nextResult) {
		// no recordable positional value for unified search
		return null;
	}

	@Override
	public UnifiedSearchResult<? extends T> nextResult() {
		return next();
	}

	@Override
	public boolean lastResultSourceHadMoreResults() {
		return false;
	}

	@Override
	public int getMaxRequested() {
		return maxRequested;
	}


	/**
	 * The copy is built with the same cap, max_, and wraps a copy of the wrapped iterator.
	 */
	@Override
	public  UnifiedSearchResultIterator<T> copy() {
		return new CapUnifiedSearchResultIterator<T>(wrap_.copy(),max_,jreq_);
	}

}
