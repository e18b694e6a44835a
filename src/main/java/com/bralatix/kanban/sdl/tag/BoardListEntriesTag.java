package com.bralatix.kanban.sdl.tag;

import com.bralatix.sdk.Configuration;

import com.bralatix.kanban.Board;
import com.bralatix.kanban.KanbanUtil;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.list.ListContext;
import com.bralatix.sdk.list.ListType;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.list.tag.ListEntriesTag;

/**
 * Get specific lists from the current (implicit, inherited) <code>Board</code> available in the current scope.
 * The following lists are available from a Kanban board, indicated by a fixed list name:
 * <dl>
 * <dt>swimlanes</dt><dd>Non-ordered list of the swimlanes on a board view.</dd>
 * <dt>start column</dt><dd>Non-ordered list of normal columns in the Start region of a board view.</dd>
 * <dt>normal columns</dt><dd>Non-ordered list of normal columns in the main body region of a board view.</dd>
 * <dt>end column</dt><dd>Non-ordered list of normal columns in the End region of a board view.</dd>
 * <dt>archive column</dt><dd>Non-ordered list of normal columns in the Archive region of a board view.</dd>
 * <dt>no/other board columns</dt><dd>Cells outside the "normal" column area which do not live within the bounds of any swimlane.</dd>
 * <dt>optional columns</dt><dd>List of all columns which can be removed from the board (acts like a non-ordered list)</dd>
 * <dt>cells</dt><dd>Generic list of every swimlane+column cell combination on the board, ordered as they appear on the <code>Board.Cells</code> API (left-to-right, top-to-bottom).</dd>
 * </dl>
 * These are generated on-demand, so are freshly fetched each time they are used (so it is difficult to render one list with ordering or styling that other related lists depend upon).
 * @see Board
 */
public abstract class BoardListEntriesTag extends ListEntriesTag {
	public BoardListEntriesTag(Configuration config) {
		super(config);
	}

	
	// ===== Internal =====
	
	protected final ListContext getList(Scope scope) {
	    // Any board-related entry is accepted here; KanbanUtil.getBoard resolves it to its board
	    // before the validity check.
	    final Entry entry = scope.getCurrentEntry();
	    if (entry == null) {
			logMissingObjectWarning(scope, Entry.class);
			return null;
	    }
	    
	    final Board board = Board.getInstanceForBoardEntry(KanbanUtil.getBoard(entry));
	    // A missing or non-board entry gives an invalid Board and so null, which means no list
	    // context and no warning about the type beyond this one.
	    if (!board.isValid()) {
	    	logWarning(scope, new IllegalArgumentException(entry.getEntryClass().getName()), "No board entry in scope");
	    	return null;
	    }
	    
	    // The list always belongs to the board entry itself, whichever board-related entry was in
	    // scope.
	    return getListType(scope, board).createListContext(board.getBoardEntry());
	}
	
	/**
	 * The Board is passed in so subclasses can choose by board; those shown ignore it.
	 */
	protected abstract ListType getListType(Scope scope, Board board);
	
}
