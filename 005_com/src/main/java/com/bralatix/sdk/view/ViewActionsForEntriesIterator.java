package com.bralatix.sdk.view;

class ViewActionsForEntriesIterator extends ViewActionDisplayIterator_ {
    public ViewActionsForEntriesIterator(final ViewActionDisplay[] actions, final int defaultAction) {
        super(actions, defaultAction);
    }

    public boolean includeAction(final ViewActionDisplay cur) {
        // Only displays that report true from showForEntries() are returned.
        return cur.showForEntries();
    }
}
