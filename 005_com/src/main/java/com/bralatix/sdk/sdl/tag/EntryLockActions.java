/*
 * Offers at most one action, Lock or Unlock, for the entry in scope. getViewActionDisplayIterator
 * first checks that an entry exists and that its permissions allow locking. It then picks Unlock
 * for a locked entry and Lock otherwise, fetches that action through getAction and wraps it in a
 * single-element iterator. Every failed step yields the shared empty iterator instead.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.iter.CollectionViewActionDisplayIterator;
import com.bralatix.sdk.iter.ViewActionDisplayIterator;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.view.TractionView;
import com.bralatix.sdk.view.ViewActionDisplay;

import java.util.Collections;

/**
 * Iterates the Lock or Unlock action of the {@link Entry} in scope, if the entry may be locked.
 *
 * <b>Requirements:</b>
 * <ul>
 * <li>An object of type {@link Entry} in scope.
 * </ul>
 */
public class EntryLockActions extends ViewActionsEntry {
    public EntryLockActions(Configuration config) {
        super(config);
    }


    @Override
    protected final ViewActionDisplayIterator getViewActionDisplayIterator(
            final Scope scope,
            final TractionView view) {

        final Entry entry = scope.getCurrentEntry();
        // The missing entry is only logged here; the combined check below returns the empty
        // iterator for it.
        if (entry == null) {
            logMissingObjectWarning(scope, Entry.class);
        }

        // The null test comes first so that getPermissions is never called on a missing entry.
        if (entry == null || !entry.getPermissions().canLock()) {
            return ViewActionDisplayIterator.EMPTY_VIEW_ACTION_DISPLAY_ITERATOR;
        }

        if (entry.isLocked()) {
            // A null from getAction leaves nothing to show, so the result is the empty iterator.
            final ViewActionDisplay unlock = getAction(scope, "Unlock");

            if (unlock == null) {
                return ViewActionDisplayIterator.EMPTY_VIEW_ACTION_DISPLAY_ITERATOR;
            }

            return new CollectionViewActionDisplayIterator(Collections.singleton(unlock));
        } else {
            final ViewActionDisplay lock = getAction(scope, "Lock");

            if (lock == null) {
                return ViewActionDisplayIterator.EMPTY_VIEW_ACTION_DISPLAY_ITERATOR;
            }

            return new CollectionViewActionDisplayIterator(Collections.singleton(lock));
        }
    }

}
