/*
 * Caps a PageNameOperationIterator at a maximum count, leaving the counting and journal-request
 * bookkeeping to CapIterator. It also exposes typed next methods for add, remove and rename
 * operations, and all of them draw from the same capped sequence.
 */
package core.traction.sdk.iter;

import com.bralatix.sdk.AddPageName;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.RemovePageName;
import com.bralatix.sdk.RenamePageName;
import com.bralatix.sdk.iter.AddPageNameIterator;
import com.bralatix.sdk.iter.PageNameOperationIterator;
import com.bralatix.sdk.iter.RemovePageNameIterator;
import com.bralatix.sdk.iter.RenamePageNameIterator;

/**
 * Cap Iterator for {@link PageNameOperation}s
 * 
 *
 */
@SuppressWarnings("serial")
public final class CapPageNameOperationIterator extends CapIterator<PageNameOperationIterator,PageNameOperation> implements PageNameOperationIterator,AddPageNameIterator,RemovePageNameIterator,RenamePageNameIterator{
	
	/**
	 * @param wrap - base iterator
	 * @param max - the maximum number of results to return before stopping
	 */
	public CapPageNameOperationIterator(PageNameOperationIterator wrap, int max, CJournalRequest jreq){
		super(wrap,max,jreq);
	}
	
	/**
	 * @see com.bralatix.sdk.iter.TractionIterator#copy()
	 */
	@Override public final PageNameOperationIterator copy(){
		return new CapPageNameOperationIterator(this.wrap_.copy(),this.max_,this.jreq_);
	}

	@Override public final AddPageName nextAddPageName(){
		// Casts the next operation. If it is not an AddPageName the cast throws
		// ClassCastException, and the element has still been taken from the cap.
		return (AddPageName) next();
	}
	@Override public final RemovePageName nextRemovePageName(){
		return (RemovePageName) next();
	}
	@Override public final RenamePageName nextRenamePageName(){
		return (RenamePageName) next();
	}

	@Override protected final String getResultId(final PageNameOperation nextResult){
		// Returning null means CapIterator never records a last result id on the journal request
		// for page name operations.
		return null;
	}
}
