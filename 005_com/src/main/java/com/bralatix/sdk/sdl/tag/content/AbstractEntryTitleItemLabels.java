/*
 * Supplies the title Item of the current Entry as the item whose labels are shown; with no current
 * Entry it logs a warning and returns null, so the inherited getLabels also returns null.
 */
package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Item;
import com.bralatix.sdk.sdl.Scope;

/**
 * Labels of the title Item of the current Entry.
 */
public abstract class AbstractEntryTitleItemLabels extends
		AbstractItemLabels {

	@Override
	protected Item getItem(Scope scope) {
		Entry entry = scope.getCurrentEntry();

		if (entry == null) {
			logMissingObjectWarning(scope, Entry.class);
			return null;
		}
		return entry.getTitleItem();
	}

}
