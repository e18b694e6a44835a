package com.bralatix.kanban.sdl.tag;

import com.bralatix.sdk.Configuration;

import com.bralatix.kanban.KanbanUtil;
import com.bralatix.sdk.list.ListType;
import com.bralatix.sdk.sdl.Scope;

/**
 * Non-ordered list of columns outside the area of normal columns (and overlapping swimlanes), that do not act like columns.
 * @see ColumnDefaultSwimlaneListTag
 */
public final class BoardNOBColumnListTag extends BoardRelatedListTag {
	public BoardNOBColumnListTag(Configuration config) {
		super(config);
	}


	// ===== Implementation (BoardRelatedListTag) =====
	
	@Override
	protected final ListType getListType(Scope scope) {
		// Owned by the board entry (the default owner), not by any column.
		return KanbanUtil.nobColumnListType();
	}

}
