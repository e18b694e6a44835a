/*
 * Filters a view's action displays by tool mode: displays flagged for the view pass when the view
 * has no main entry, and displays flagged for an entry pass when it has one.
 */
package com.bralatix.sdk.view;

import com.bralatix.sdk.Entry;

class ViewActionsForToolsIterator extends ViewActionDisplayIterator_ {
    public ViewActionsForToolsIterator(ViewActionDisplay[] actions, int defaultAction, TractionView view) {
        super(actions, defaultAction, view);
    }

    public boolean includeAction(ViewActionDisplay cur) {
        Entry entry = view.getMainEntry();
        // The main entry is re-read per display; a mode with both flag bits set passes in either
        // case.
        return (entry == null && (cur.showToolMode() & ViewActionDisplay.TOOL_MODE_FOR_VIEW) != 0) ||
               (entry != null && (cur.showToolMode() & ViewActionDisplay.TOOL_MODE_FOR_ENTRY) != 0);
    }

    @Override
    protected final ViewActionDisplayIterator_ copyOf(final ViewActionDisplay[] actionDisplays, final int defaultActionIndex, final TractionView view) {
        return new ViewActionsForToolsIterator(actionDisplays, defaultActionIndex, view);
    }
}
