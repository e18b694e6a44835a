package com.bralatix.sdk.view;

import com.bralatix.sdk.Entry;

/**
 * Action display for driving special Traction entry view functions. Use this as a base class in your code if the
 * action is meant to modify the current entry that is viewed.
 */
public abstract class CurrentEntryActionDisplay extends EntryActionDisplay {

    /**
     * Returns the current scoped entry if present, otherwise return the original page entry.
     */
    @Override
    protected final Entry getInitTargetEntry() {
        // A scoped entry, e.g. inside an iteration, takes precedence over the page's main entry.
        Entry fromScope = context.getCurrentScope().getCurrentEntry();
        if (fromScope == null) {
            return super.getInitTargetEntry();
        }
        else {
            return fromScope;
        }
    }

    /**
     * Use {@link #getEntry()} instead.
     *
     * @return the current entry associated with the page being viewed
     * @deprecated
     */
    @Deprecated
    protected final Entry getCurrentEntry() {
        return getEntry();
    }
}
