/*
 * Selects the ARCHIVE-type columns of the board reached from the current entry, using the
 * filtering in BoardColumnEntriesTag.
 */
package com.bralatix.kanban.sdl.tag;

import com.bralatix.sdk.Configuration;

import com.bralatix.kanban.ColumnType;
import com.bralatix.sdk.sdl.Scope;

public class BoardArchiveColumn extends BoardColumnEntriesTag {
	public BoardArchiveColumn(Configuration config) {
		super(config);
	}


	@Override
	protected final ColumnType getRequiredColumnType(Scope scope) {
		return ColumnType.ARCHIVE;
	}

}
