package core.traction.sdk.iter;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.iter.UnifiedSearchResultIterator;
import com.bralatix.sdk.search.unified.UnifiedSearchResult;

/**
 * Caps results of {@link UnifiedSearchResultIterator}.
 * 
 * @param <T>
 */
public final class CapUnifiedSearchResultIterator<T> extends CapIterator<UnifiedSearchResultIterator<? extends T>,UnifiedSearchResult<? extends T>> implements UnifiedSearchResultIterator<T> {
	
	private final int maxRequested;
	
	public CapUnifiedSearchResultIterator(UnifiedSearchResultIterator<? extends T> wrap, int max, CJournalRequest jrequest) {
		super(wrap,max,jrequest);
		// The copy rebuilds the cap from max_, the cap given here, so copies have the same cap as
		// the original.
		maxRequested = wrap.getMaxRequested();
	}
	
	@Override protected String getResultId(UnifiedSearchResult<? extends T> nextResult) {
		return null;
	}

	@Override
	public boolean lastResultSourceHadMoreResults() {
		return false;
	}

	@Override
	public int getMaxRequested() {
		return maxRequested;
	}

	@Override
	public UnifiedSearchResultIterator<T> copy() {
		return new CapUnifiedSearchResultIterator<T>((UnifiedSearchResultIterator<? extends T>) this.wrap_.copy(),this.max_,this.jreq_);
	}
}
