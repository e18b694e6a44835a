/*
 * Yields the owner of the board entry in the current scope as a single-entry result. It logs a
 * warning and returns null when there is no entry or the entry is not of class kanban_board.
 */
package com.bralatix.kanban.sdl.tag;

import com.bralatix.kanban.KanbanUtil;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.Entries;
import com.bralatix.sdk.util.SdkServiceUtil;

/**
 * Owner of board on which the current scope's entry (interpreted as a board entry) is located.
 */
public final class BoardOwningEntryTag extends Entries {

	// ===== Implementation (Entries) =====

	@Override
	public final String getType(Scope scope) {
		return "single";
	}
	
	@Override
	public final TractionId[] getTractionIds(Scope scope) {
		final Entry boardEntry = scope.getCurrentEntry();
		if (boardEntry == null) {
			logMissingObjectWarning(scope, Entry.class);
			return null;
		}
		if (!SdkServiceUtil.checkRequiredEntryClass(boardEntry, "kanban_board")) {
			logWarning(scope, new IllegalArgumentException(boardEntry.getEntryClass().getName()), "Not a board entry");
			return null;
		}
		
		final TractionId ownerId = KanbanUtil.getBoardOwnerId(boardEntry);
		// A board with no owner gives an empty array rather than null, so no warning is logged for
		// it.
		return ownerId == null ? new TractionId[0] : new TractionId[] { ownerId };
	}

}
