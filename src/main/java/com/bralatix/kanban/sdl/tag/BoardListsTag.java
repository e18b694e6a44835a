package com.bralatix.kanban.sdl.tag;

import com.bralatix.sdk.Configuration;

import com.bralatix.kanban.Board;
import com.bralatix.kanban.KanbanUtil;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.list.ListContext;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.list.tag.ListsTag;

/**
 * Generate the following object lists using the current (implicit, inherited) <code>Board</code> in the current scope.
 * These are available as lists known by the following fixed names:
 * <dl>
 * <dt>swimlane</dt><dd>each Traction List representing a swimlane <code>Swimlane.getList()</code>.</dd>
 * <dt>column</dt><dd>each Traction List representing a swimlane+column cell <code>Cell.getColumnList()</code>.</dd>
 * <dt>cell manifest</dt><dd>each Traction List representing a swimlane+column cell <code>Cell.getManifestList()</code>.</dd>
 * </dl>
 * As the lists are on-demand, and single-use, it is difficult to render e.g. one cell manifest list with re-ordering or styling that something else related depends upon.
 * @see Board#getAllLists()
 */
public final class BoardListsTag extends ListsTag {
	public BoardListsTag(Configuration config) {
		super(config);
	}


	// ===== Implementation (ListsTag) =====
	
	@Override
	protected final Iterable<? extends ListContext> getValues(Scope scope, Scope localScope) {
		// Same resolution as BoardListEntriesTag: the scope entry may be any board-related entry.
		final Entry entry = scope.getCurrentEntry();
		if (entry == null) {
			logMissingObjectWarning(scope, Entry.class);
			return null;
		}
		
		final Board board = Board.getInstanceForBoardEntry(KanbanUtil.getBoard(entry));
		// Null, not an empty iterable, is returned on failure, after a warning.
		if (!board.isValid()) {
			logWarning(scope, new IllegalArgumentException(entry.getEntryClass().getName()), "No board entry in scope");
			return null;
		}

		// Each call builds new lists, so ordering or styling applied to one evaluation is not seen
		// by another.
		return board.getAllLists();
	}

}
