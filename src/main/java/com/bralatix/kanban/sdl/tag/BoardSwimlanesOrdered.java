/*
 * Gives the swimlanes of the board in scope as an ordered list. BoardListEntriesTag resolves the
 * board and builds this list type's context on the board entry.
 */
package com.bralatix.kanban.sdl.tag;

import com.bralatix.sdk.Configuration;

import com.bralatix.kanban.Board;
import com.bralatix.kanban.KanbanUtil;
import com.bralatix.sdk.list.ListType;
import com.bralatix.sdk.sdl.Scope;

/**
 * Ordered list of the swimlanes on a board view.
 */
public final class BoardSwimlanesOrdered extends BoardListEntriesTag {
	public BoardSwimlanesOrdered(Configuration config) {
		super(config);
	}


	// ===== Implementation (BoardListEntriesTag) =====
	
	@Override
	protected final ListType getListType(Scope scope, Board board) {
		// This is the same list type that BoardSwimlanesListTag uses; only the base class differs.
		return KanbanUtil.boardSwimlanesListType();
	}
	
}
