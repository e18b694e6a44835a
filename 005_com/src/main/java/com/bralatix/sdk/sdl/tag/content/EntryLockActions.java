/*
 * Picks at most one view action for the current Entry: Unlock when it is locked, Lock when it is
 * not, and nothing when there is no Entry or the user lacks lock permission.
 */
package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.iter.CollectionViewActionDisplayIterator;
import com.bralatix.sdk.iter.ViewActionDisplayIterator;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.view.TractionView;
import com.bralatix.sdk.view.ViewActionDisplay;
import com.bralatix.sdk.view.tag.ViewActionsEntry;

import java.util.Collections;

/**
 * Prints out the Lock or Unlock action as appropriate, if the user
 * can lock the current Entry.
 *
 * @see EntryLockStatusMessage
 */
public class EntryLockActions extends ViewActionsEntry
{	
	@Override
	protected final ViewActionDisplayIterator getViewActionDisplayIterator(Scope scope,
			final TractionView view)
	{
		Entry entry = scope.getCurrentEntry();
		if (entry == null) { logMissingObjectWarning(scope, Entry.class); } 
		
		// The null test is repeated here so that a missing Entry, like a missing lock permission,
		// yields the empty iterator rather than null.
		if (entry == null || !entry.getPermissions().canLock()) { return ViewActionDisplayIterator.EMPTY_VIEW_ACTION_DISPLAY_ITERATOR; }
		
		if (entry.isLocked()) {
			ViewActionDisplay action = getAction(scope, "Unlock");
			// An action name that getAction can't resolve gives the empty iterator, not a
			// one-element collection holding null.
			return action == null ?
				ViewActionDisplayIterator.EMPTY_VIEW_ACTION_DISPLAY_ITERATOR
				: new CollectionViewActionDisplayIterator(Collections.singleton(action));
		} else {
			ViewActionDisplay action = getAction(scope, "Lock");
			return action == null ?
					ViewActionDisplayIterator.EMPTY_VIEW_ACTION_DISPLAY_ITERATOR
					: new CollectionViewActionDisplayIterator(Collections.singleton(action));			
		}
	}
}
