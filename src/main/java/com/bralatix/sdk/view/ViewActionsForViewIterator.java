/*
 * Yields only the displays meant for the view itself, leaving the scan, prefetch and default-index
 * check to the base class.
 */
package com.bralatix.sdk.view;

class ViewActionsForViewIterator extends ViewActionDisplayIterator_ {
    public ViewActionsForViewIterator(final ViewActionDisplay[] actions, final int defaultAction) {
        super(actions, defaultAction);
    }

    public boolean includeAction(final ViewActionDisplay cur) {
        // Only displays that report true from showForView() are returned.
        return cur.showForView();
    }

    @Override
    protected final ViewActionDisplayIterator_ copyOf(final ViewActionDisplay[] actionDisplays, final int defaultActionIndex, final TractionView view) {
        // The filter needs no view, so none is passed; the copy rescans from index 0.
        return new ViewActionsForViewIterator(actionDisplays, defaultActionIndex);
    }
}
