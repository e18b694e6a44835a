package com.bralatix.sdk.view;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.TractionId;

/**
 * Action display for driving special Traction entry view functions. If you want your action to be triggered from a
 * special Traction action ui view, use this class as a base class in your code.
 */
public abstract class EntryActionDisplay extends ViewActionDisplay {
    /**
     * Wrapper so a null entry can be cached: a non-null Target means lookup already ran, even when
     * its entry is null.
     */
    private static final class Target {
        private final Entry e;

        private Target(final Entry e) {
            this.e = e;
        }

        public final Entry getEntry() {
            return e;
        }
    }

    private Target target;

    public final boolean hasEntry() {
        return getEntry() != null;
    }

    public final Entry getEntry() {
        return getTarget().getEntry();
    }

    public final TractionId getEntryId() {
        final Entry e = getEntry();
        if (e == null) {
            return null;
        }

        return e.getTractionId();
    }

    private final Target getTarget() {
        if (target == null) {
            // The initial entry is resolved once, on first use, and reused afterward, even if the
            // scope changes later.
            target = new Target(getInitTargetEntry());
        }
        return target;
    }

    /**
     * Initial target entry to whom the action display is applied. Default implementation returns original entry being
     * viewed by the associated page. Subclasses may override to provide an overridden entry.
     *
     * @return the entry to whom the action display is applied
     *
     * @see Entry
     * @see #getEntry()
     */
    protected Entry getInitTargetEntry() {
        return context.getTractionView().getMainEntry();
    }
}
