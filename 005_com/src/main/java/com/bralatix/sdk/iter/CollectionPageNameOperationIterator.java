/*
 * Page name operation iterator over an Iterable that also serves as the add, remove and rename
 * operation iterator, casting each next() result to the requested subtype.
 */
package com.bralatix.sdk.iter;

import com.bralatix.sdk.AddPageName;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.RemovePageName;
import com.bralatix.sdk.RenamePageName;

public class CollectionPageNameOperationIterator
extends TractionCollectionIterator<PageNameOperation>
implements PageNameOperationIterator,AddPageNameIterator,RemovePageNameIterator,RenamePageNameIterator {

	public CollectionPageNameOperationIterator(Iterable<? extends PageNameOperation> operations) {
		super(operations);
	}

	@Override
	public PageNameOperation nextPageNameOperation() {
		return next();
	}

	@Override
	public AddPageName nextAddPageName() {
		// The cast throws ClassCastException when the next operation is of another kind, and that
		// element has already been consumed by next().
		return (AddPageName) next();
	}

	@Override
	public RemovePageName nextRemovePageName() {
		return (RemovePageName) next();
	}

	@Override
	public RenamePageName nextRenamePageName() {
		return (RenamePageName) next();
	}

	@Override
	public final PageNameOperationIterator copy() {
		return new CollectionPageNameOperationIterator(iterable);
	}
	
}
