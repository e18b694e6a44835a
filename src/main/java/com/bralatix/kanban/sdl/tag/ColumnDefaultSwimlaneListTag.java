/*
 * Builds the default-swimlane column list directly on the current entry, which must itself be a
 * kanban_column entry. Unlike the board-based list tags, it does not redirect to a board.
 */
package com.bralatix.kanban.sdl.tag;

import com.bralatix.sdk.Configuration;

import com.bralatix.kanban.KanbanUtil;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.list.ListContext;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.list.tag.AbstractListTag;
import com.bralatix.sdk.util.SdkServiceUtil;

/**
 * Non-ordered list of columns in the body of a swimlane.
 * @see BoardListEntriesTag
 */
public final class ColumnDefaultSwimlaneListTag extends AbstractListTag {
	public ColumnDefaultSwimlaneListTag(Configuration config) {
		super(config);
	}


	// ===== Implementation (ListTag) =====
	
	@Override
	protected final ListContext getListContext(Scope scope) {
		final Entry entry = scope.getCurrentEntry();
		// With no entry in scope, a warning is logged and no list is produced.
		if (entry == null) {
			logMissingObjectWarning(scope, Entry.class);
			return null;
		}
		
		// Any other entry class, including a board, is logged as a warning and falls through to
		// null rather than an empty list.
		if (SdkServiceUtil.checkRequiredEntryClass(entry, "kanban_column")) {
			return KanbanUtil.defaultSwimlaneColumnListType().createListContext(entry);
		}
		else {
			logWarning(scope, new IllegalArgumentException("current entry class " + entry.getEntryClass().getName()), "Can't get a default swimlane+column list from " + entry);
		}

		return null;
	}

}
