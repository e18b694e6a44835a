package core.traction.sdk.iter;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.PageName;
import com.bralatix.sdk.iter.PageNameIterator;

public class CapPageNameIterator extends CapIterator<PageNameIterator, PageName> implements PageNameIterator {
	// static
	public final static PageNameIterator getInstanceForMax(PageNameIterator iter,CJournalRequest jrequest) {
		// A negative max means no cap, and the wrapped iterator is returned unchanged; zero gives
		// a cap that yields nothing.
		final int max = jrequest.getMaxResults();
		if (max >= 0)
			return new CapPageNameIterator(iter,max,jrequest);
		else
			return iter;
	}

	// instance
	public CapPageNameIterator(PageNameIterator wrap, int max, CJournalRequest jreq) {
		super(wrap, max, jreq);
	}

	@Override
	public final PageName nextPageName() {
		return next();
	}

	@Override
	protected String getResultId(PageName nextResult) {
		return null;
	}

	/**
	 * The copy wraps its own copy of the wrapped iterator and shares the request, so advancing one
	 * does not move the other's source.
	 */
	@Override
	public final PageNameIterator copy() {
		return new CapPageNameIterator(wrap_.copy(),max_,jreq_);
	}

}
