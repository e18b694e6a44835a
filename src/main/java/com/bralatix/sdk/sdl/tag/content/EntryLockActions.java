/*
 * View actions tag yielding at most one lock action for the current entry: Unlock when it is
 * locked, Lock otherwise, and only when its permissions allow locking. Actions are looked up by
 * name through getAction from the ViewActionsEntry base.
 */
package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.iter.CollectionViewActionDisplayIterator;
import com.bralatix.sdk.iter.ViewActionDisplayIterator;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.view.TractionView;
import com.bralatix.sdk.view.ViewActionDisplay;
import com.bralatix.sdk.view.tag.ViewActionsEntry;

import java.util.Collections;

public class EntryLockActions extends ViewActionsEntry {

	public EntryLockActions(Configuration configuration) {
		super(configuration);
	}

	@Override
	protected final ViewActionDisplayIterator getViewActionDisplayIterator(final Scope scope, 
		                                                                   final TractionView view) {
		final Entry entry = scope.getCurrentEntry();
		if (entry == null) {
			logMissingObjectWarning(scope, Entry.class);
		}
		// The null test is repeated so a missing entry, after its warning, falls through to the
		// empty iterator just like a user without lock permission.
		if ((entry != null) && entry.getPermissions().canLock()) {
			if (entry.isLocked()) {
				final ViewActionDisplay action = getAction(scope, "Unlock"); 
				if (action != null) {
					return new CollectionViewActionDisplayIterator(Collections.singleton(action));
				} 
				// When the named action is not found an empty iterator is returned rather than
				// null, so every path of this method yields an iterator.
				return ViewActionDisplayIterator.EMPTY_VIEW_ACTION_DISPLAY_ITERATOR;
			} else {
				final ViewActionDisplay action = getAction(scope, "Lock");
				if (action != null) {
					return new CollectionViewActionDisplayIterator(Collections.singleton(action));
				}
				return ViewActionDisplayIterator.EMPTY_VIEW_ACTION_DISPLAY_ITERATOR;
			}
		}
		return ViewActionDisplayIterator.EMPTY_VIEW_ACTION_DISPLAY_ITERATOR;
	}
	
}
