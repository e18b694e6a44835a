package com.bralatix.kanban.sdl.tag;

import com.bralatix.sdk.Configuration;

import com.bralatix.kanban.KanbanUtil;
import com.bralatix.sdk.list.ListType;
import com.bralatix.sdk.sdl.Scope;

/**
 * Non-ordered list of optional (non-start, non-end, non-archive), StateColumn columns in the main body (non start, no end, non-archive) region of a board view.
 * @see ColumnDefaultSwimlaneListTag
 */
public final class BoardOptionalColumnsListTag extends BoardRelatedListTag {
	public BoardOptionalColumnsListTag(Configuration config) {
		super(config);
	}


	// ===== Implementation (BoardRelatedListTag) =====
	
	@Override
	protected final ListType getListType(Scope scope) {
		// Owned by the board entry, like the other board-level column lists.
		return KanbanUtil.boardOptionalColumnsListType();
	}

}
