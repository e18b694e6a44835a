package com.bralatix.kanban.sdl.tag;

import com.bralatix.sdk.Configuration;

import com.bralatix.kanban.Board;
import com.bralatix.kanban.Column;
import com.bralatix.sdk.sdl.Scope;

/**
 * Non-ordered list of normal columns in the Archive region of a board view.
 * @see ColumnDefaultSwimlaneListTag
 */
public final class BoardArchiveColumnListTag extends BoardColumnDefaultSwimlaneListTag {
	public BoardArchiveColumnListTag(Configuration config) {
		super(config);
	}


	/**
	 * Null when the board has no archive column, in which case no list is produced.
	 */
	@Override
	protected final Column getColumn(Scope scope, Board.Columns board) {
		return board.getArchive();
	}

}
