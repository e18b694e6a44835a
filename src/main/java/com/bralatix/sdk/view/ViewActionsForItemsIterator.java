/*
 * Yields only the item-related displays of an action array, with the base class prefetching each
 * match and reporting whether it is the default.
 */
package com.bralatix.sdk.view;

class ViewActionsForItemsIterator extends ViewActionDisplayIterator_ {
    public ViewActionsForItemsIterator(final ViewActionDisplay[] actions, final int defaultAction) {
        super(actions, defaultAction);
    }

    public boolean includeAction(final ViewActionDisplay cur) {
        // Only displays that report true from showForItems() are returned.
        return cur.showForItems();
    }

    @Override
    protected final ViewActionDisplayIterator_ copyOf(final ViewActionDisplay[] actionDisplays, final int defaultActionIndex, final TractionView view) {
        // A fresh iterator restarts at the first matching display; view goes unused.
        return new ViewActionsForItemsIterator(actionDisplays, defaultActionIndex);
    }
}
