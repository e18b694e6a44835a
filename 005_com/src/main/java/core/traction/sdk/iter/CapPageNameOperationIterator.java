/*
 * Wraps a PageNameOperationIterator with a cap built from max and the request, and hands every
 * element out through the inherited next(), whichever typed accessor is called. One object also
 * serves as an add, remove and rename iterator. Those three accessors cast from the same shared
 * stream, so a caller must know the kind of the next operation before calling one.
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

public final class CapPageNameOperationIterator extends CapIterator<PageNameOperationIterator, PageNameOperation> implements PageNameOperationIterator, AddPageNameIterator, RemovePageNameIterator, RenamePageNameIterator {
	// constructor(s)
	public CapPageNameOperationIterator(PageNameOperationIterator wrap, int max, CJournalRequest jreq) {
		super(wrap, max, jreq);
	}

	// methods
	@Override
	protected final String getResultId(PageNameOperation nextResult) {
		// No result id is reported for page name operations.
		return null;
	}

	@Override
	public final PageNameOperation nextPageNameOperation() {
		return next();
	}

	@Override
	public final PageNameOperationIterator copy() {
		return new CapPageNameOperationIterator(wrap_.copy(),max_,jreq_);
	}

	@Override
	public final AddPageName nextAddPageName() {
		// Throws ClassCastException if the next operation is not an AddPageName; the remove and
		// rename accessors below behave the same way for their types.
		return (AddPageName) next();
	}

	@Override
	public final RemovePageName nextRemovePageName() {
		return (RemovePageName) next();
	}

	@Override
	public final RenamePageName nextRenamePageName() {
		return (RenamePageName) next();
	}

}
