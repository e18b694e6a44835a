/*
 * Base for list tags driven by the current entry: getValues looks the entry up once and delegates
 * to getEntryLists, so subclasses only choose which lists of that entry to return.
 */
package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.list.ListContext;
import com.bralatix.sdk.list.tag.ListsTag;
import com.bralatix.sdk.sdl.Scope;

public abstract class EntryListsTag extends ListsTag {
	
	public EntryListsTag(Configuration configuration) {
		super(configuration);
	}

	protected abstract Iterable<? extends ListContext> getEntryLists(Scope scope, Entry entry);

	@Override
	protected final Iterable<? extends ListContext> getValues(Scope scope, Scope ignored) {
		final Entry entry = scope.getCurrentEntry();
		if (entry == null) {
			logMissingObjectWarning(scope, Entry.class);
			// Without a current entry getEntryLists is never called; null goes to the ListsTag
			// base after a warning.
			return null;
		}
		return getEntryLists(scope, entry);
	}

}
