package com.bralatix.kanban.sdl.tag;

import com.bralatix.sdk.Configuration;

import com.bralatix.kanban.KanbanUtil;
import com.bralatix.sdk.list.ListType;
import com.bralatix.sdk.sdl.Scope;

/**
 * Non-ordered list of normal columns in the Start region of a board view.
 * @see ColumnDefaultSwimlaneListTag
 */
public final class BoardStartColumnListTag extends BoardRelatedListTag {
	public BoardStartColumnListTag(Configuration config) {
		super(config);
	}


	// ===== Implementation (BoardRelatedListTag) =====
	
	@Override
	protected final ListType getListType(Scope scope) {
		// Unlike the end and archive list tags, the owner is the board entry, not the start column
		// entry.
		return KanbanUtil.startColumnListType();
	}

}
