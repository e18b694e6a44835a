/*
 * Declares the four groups of actions a view can ask for (view, entry, item and tool), each
 * returned as a ViewActionDisplayIterator. It also holds a shared EMPTY instance whose methods
 * each wrap an empty list in a CollectionViewActionDisplayIterator.
 */
package com.bralatix.sdk.view;

import com.bralatix.sdk.iter.CollectionViewActionDisplayIterator;
import com.bralatix.sdk.iter.ViewActionDisplayIterator;

import java.util.Collections;

/**
 * A set of actions to be used in a view.
 */
public interface ViewActionDisplayCollection {
	
	/**
	 * An empty collection.
	 */
	public static final ViewActionDisplayCollection EMPTY = new ViewActionDisplayCollection() {

		@Override
		public final ViewActionDisplayIterator getViewActions() {
			// Each call builds a new iterator rather than handing out a shared one.
			return new CollectionViewActionDisplayIterator(Collections.<ViewActionDisplay>emptyList());
		}
		@Override
		public ViewActionDisplayIterator getEntryActions() {
			return new CollectionViewActionDisplayIterator(Collections.<ViewActionDisplay>emptyList());
		}
		@Override
		public final ViewActionDisplayIterator getItemActions() {
			return new CollectionViewActionDisplayIterator(Collections.<ViewActionDisplay>emptyList());
		}
		@Override
		public final ViewActionDisplayIterator getToolActions(boolean hasMainEntry, boolean hasMainFile, boolean hasMultipleEntries) {
			// EMPTY ignores all three flags and returns no actions for any combination of them.
			return new CollectionViewActionDisplayIterator(Collections.<ViewActionDisplay>emptyList());
		}
	};

	public ViewActionDisplayIterator getViewActions();

	public ViewActionDisplayIterator getEntryActions();
	
	public ViewActionDisplayIterator getItemActions();

	public ViewActionDisplayIterator getToolActions(boolean hasMainEntry, boolean hasMainFile, boolean hasMultipleEntries);
}
