package com.bralatix.kanban.sdl.tag;

import com.bralatix.sdk.Configuration;

import com.bralatix.kanban.Board;
import com.bralatix.kanban.KanbanUtil;
import com.bralatix.sdk.list.ListType;
import com.bralatix.sdk.sdl.Scope;

/**
 * Ordered list of normal columns in the main body (non start, non end, non-archive) region of a board view.
 * The current normal column is set in the scope before the children are evaluated.
 */
public final class BoardNormalColumnsOrdered extends BoardListEntriesTag {
	public BoardNormalColumnsOrdered(Configuration config) {
		super(config);
	}


	// ===== Implementation (BoardListEntriesTag) =====
	
	@Override
	protected final ListType getListType(Scope scope, Board board) {
		// Same list type as BoardNormalColumnsListTag; this variant iterates in order and
		// publishes each column.
		return KanbanUtil.boardColumnsListType();
	}
	
	@Override
	protected final void onBeforeEvalChildren(Scope scope) {
		// Run for each item before its children, so the swimlane column tag nested inside sees the
		// column currently being iterated.
		SwimlaneColumnListTag.setCurrentNormalColumnEntry(scope, scope.getCurrentEntry());
	}

}
