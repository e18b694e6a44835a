package com.bralatix.kanban.sdl.tag;

import com.bralatix.sdk.Configuration;

import com.bralatix.kanban.KanbanUtil;
import com.bralatix.sdk.list.ListType;
import com.bralatix.sdk.sdl.Scope;

/**
 * Non-ordered list of the swimlanes on a board view.
 */
public final class BoardSwimlanesListTag extends BoardRelatedListTag {
	public BoardSwimlanesListTag(Configuration config) {
		super(config);
	}


	// ===== Implementation (BoardRelatedListTag) =====
	
	@Override
	protected final ListType getListType(Scope scope) {
		// Board-owned list; BoardSwimlanesOrdered yields the same type, iterated in order.
		return KanbanUtil.boardSwimlanesListType();
	}
	
}
