package core.traction.sdk.iter;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.PageName;
import com.bralatix.sdk.iter.PageNameIterator;

@SuppressWarnings("serial")
public class CapPageNameIterator extends CapIterator<PageNameIterator,PageName> implements PageNameIterator{
	
	public static final PageNameIterator getInstanceForMax(final PageNameIterator iter, CJournalRequest jrequest){
		final int max = jrequest.getMaxResults();
		// A negative maximum means no cap, so the original iterator is returned unwrapped; zero
		// gives a cap that returns nothing.
		if(max >= 0){
			return new CapPageNameIterator(iter,max,jrequest);
		} else {
			return iter;
		}
	}
	
	/**
	 * @param wrap - base iterator
	 * @param max - the maximum number of results to return before stopping
	 */
	public CapPageNameIterator(PageNameIterator wrap, int max, CJournalRequest jreq){
		super(wrap,max,jreq);
	}
	
	@Override protected String getResultId(final PageName nextResult)
	{
		return String.valueOf(nextResult.getId());
	}
	
	/**
	 * @see com.bralatix.sdk.iter.TractionIterator#copy()
	 */
	@Override public final PageNameIterator copy(){
		// The copy wraps a copy of the wrapped iterator and shares the journal request.
		return new CapPageNameIterator(this.wrap_.copy(),this.max_,jreq_);
	}
}
