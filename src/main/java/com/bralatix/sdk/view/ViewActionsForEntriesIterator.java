/*
 * Yields only the entry-related displays of an action array, relying on the base class to prefetch
 * matches and track the default index.
 */
package com.bralatix.sdk.view;

class ViewActionsForEntriesIterator extends ViewActionDisplayIterator_ {
    public ViewActionsForEntriesIterator(final ViewActionDisplay[] actions, final int defaultAction) {
        super(actions, defaultAction);
    }

    public boolean includeAction(final ViewActionDisplay cur) {
        // Only displays that report true from showForEntries() are returned.
        return cur.showForEntries();
    }

    @Override
    protected final ViewActionDisplayIterator_ copyOf(final ViewActionDisplay[] actionDisplays, final int defaultActionIndex, final TractionView view) {
        // The view is dropped since the filter never reads it.
        return new ViewActionsForEntriesIterator(actionDisplays, defaultActionIndex);
    }
}
