package com.bralatix.kanban.sdl.tag;

import com.bralatix.sdk.Configuration;

import com.bralatix.kanban.KanbanUtil;
import com.bralatix.sdk.list.ListType;
import com.bralatix.sdk.sdl.Scope;

/**
 * Non-ordered list of normal columns in the main body (non start, non end, non-archive) region of a board view.
 * @see ColumnDefaultSwimlaneListTag
 */
public final class BoardNormalColumnsListTag extends BoardRelatedListTag {
	public BoardNormalColumnsListTag(Configuration config) {
		super(config);
	}


	// ===== Implementation (BoardRelatedListTag) =====
	
	@Override
	protected final ListType getListType(Scope scope) {
		// Same list type as BoardNormalColumnsOrdered, but fetched through the board-related
		// resolution here.
		return KanbanUtil.boardColumnsListType();
	}

}
