package com.bralatix.kanban.sdl.tag;

import com.bralatix.sdk.Configuration;

import com.bralatix.kanban.ColumnType;
import com.bralatix.sdk.sdl.Scope;

/**
 * Entries in the start column of a board view.
 */
public final class BoardStartColumn extends BoardColumnEntriesTag {
	public BoardStartColumn(Configuration config) {
		super(config);
	}


	/**
	 * Entries of the board the scope entry belongs to, limited to columns whose type is START.
	 */
	@Override
	protected final ColumnType getRequiredColumnType(Scope scope) {
		return ColumnType.START;
	}

}
