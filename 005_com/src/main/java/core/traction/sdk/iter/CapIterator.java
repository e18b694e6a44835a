package core.traction.sdk.iter;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.iter.GenericTractionIterator;
import com.bralatix.sdk.iter.TractionIterator;

import java.util.NoSuchElementException;

import tsi.sdk.JournalRequest_;

/**
 * Wraps another iterator and yields at most max results from it, recording the id of each result
 * returned and whether results remained past the cap.
 */
public abstract class CapIterator<I extends TractionIterator<? extends T>,T> extends GenericTractionIterator<T> {
	protected final JournalRequest_ jreq_;
	protected final I wrap_;
	protected final int max_;

	// instance data
	private int remain_;

	// constructor(s)
	public CapIterator(I wrap, int max, CJournalRequest jrequest) {
		// The cast requires every request passed in to be a JournalRequest_, or construction fails
		// with ClassCastException.
		this.jreq_ = (JournalRequest_) jrequest;
		this.wrap_ = wrap;
		this.max_ = max;
		this.remain_ = max;
	}

	// methods
	@Override
	public final boolean hasNext() {
		// With max 0, hasNext is false at once, but the flag below is still set if the wrapped
		// iterator had results.
		if (remain_ > 0)
			// still within constrained limit
			return wrap_.hasNext();
		else {
			// we've passed the limit - did we still have iterable results?
			if (wrap_.hasNext())
				// yes, set the flag in the journal request to indicate 'had more results'
				jreq_.setHadMoreResults(true);
			return false;
		}
	}

	@Override
	public final T next() {
		if (hasNext())
			return getNextFromWrapped();
		else
			throw new NoSuchElementException();
	}

	private final T getNextFromWrapped() {
		// The count drops before the wrapped next() is called, so a throwing wrapped iterator
		// still uses up one slot of the cap.
		remain_--;
		T nextResult = wrap_.next();
		String lastResultId = getResultId(nextResult);
		if (lastResultId != null)
			jreq_.setLastResultId(lastResultId);
		return nextResult;
	}

	/**
	 * Restores the full cap and rewinds the wrapped iterator together so the two stay in step.
	 */
	@Override
	public final void reset() {
		this.remain_ = max_;
		wrap_.reset();
	}

	/**
	 * Returning null leaves the request's last result id unchanged.
	 */
	protected abstract String getResultId(T nextResult);

}
