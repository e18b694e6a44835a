/*
 * Iterates page name operations from any Iterable and also serves as the add, remove and rename
 * iterator types. The typed next methods each take the next element and cast it to the requested
 * kind. copy wraps the same results in a new instance.
 */
package com.bralatix.sdk.iter;

import com.bralatix.sdk.AddPageName;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.RemovePageName;
import com.bralatix.sdk.RenamePageName;

public class CollectionPageNameOperationIterator extends
        TractionCollectionIterator<PageNameOperation> implements
        PageNameOperationIterator, 
        AddPageNameIterator,
        RemovePageNameIterator,
        RenamePageNameIterator {
    
    
    public CollectionPageNameOperationIterator(
            final Iterable<? extends PageNameOperation> operations) {
        super(operations);
    }


    @Override
    public AddPageName nextAddPageName() {
        // The cast is unchecked: if the next element is another kind of operation it throws
        // ClassCastException, so the caller must know the element's kind before calling.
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
        return new CollectionPageNameOperationIterator(results);
    }
    
    
}
