package core.traction.sdk.iter;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.iter.GenericTractionIterator;
import com.bralatix.sdk.iter.TractionIterator;

import java.util.NoSuchElementException;

import tsi.sdk.JournalRequest_;

/**
 * Wrapper around an existing iterator that can set a cap on the number of results
 * (allowing support for this when a backend always returns all results)
 * @param <I> type of the wrapped iterator
 * @param <T> type of the results
 */
public abstract class CapIterator<I extends TractionIterator<? extends T>,T> extends GenericTractionIterator<T>{

	protected final int max_;
	private int remain_;
	protected final I wrap_;
	protected final JournalRequest_ jreq_;
	
	/**
	 * @param wrap - base iterator
	 * @param max - the maximum number of results to return before stopping
	 */
	public CapIterator(I wrap, int max, CJournalRequest jrequest){
		// The request must be a JournalRequest_; any other CJournalRequest fails here with a
		// ClassCastException.
		this.jreq_ = (JournalRequest_) jrequest;
		this.wrap_ = wrap;
		this.max_ = max;
		this.remain_ = max;
	}
	
	/**
	 * @see java.util.Iterator#hasNext()
	 */
	@Override public final boolean hasNext(){
		// Once the cap is used up, the wrapped iterator is still asked whether more remain, so the
		// request can record that results were cut off. With max 2 and 5 wrapped results, two are
		// returned and the flag is set.
		if(remain_ > 0){
			return wrap_.hasNext();
		} else {
			if(wrap_.hasNext()){
				jreq_.setHadMoreResults();
			}
			return false;
		}
	}

	/**
	 * resetting an iterator returns Iterator.hasNext() to true until max remaining number of objects is exhausted
	 */
	@Override public final void reset(){
		// The cap is restored together with the wrapped iterator so that a reset pass again
		// returns at most max results.
		this.remain_ = max_;
		wrap_.reset();
	}
	
	/**
	 * @see java.util.Iterator#next()
	 */
	@Override public final T next(){
		if(hasNext()){
			return getNextFromWrapped();
		} else {
			throw new NoSuchElementException();
		}
	}

	private final T getNextFromWrapped(){
		// The cap counts results as they are taken, whether or not a result id gets recorded.
		remain_--;
		final T nextResult = wrap_.next();
		final String lastResultId = getResultId(nextResult);
		if(lastResultId != null)
			jreq_.setLastResultId(lastResultId);
		return nextResult;
	}
	
	/**
	 * Get the id of a result, recorded as the last result id on the journal request
	 * @return the result id, or null if none should be recorded
	 */
	protected abstract String getResultId(T nextResult);
}
