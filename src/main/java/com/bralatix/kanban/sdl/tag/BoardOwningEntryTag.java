package com.bralatix.kanban.sdl.tag;

import com.bralatix.sdk.Configuration;

import com.bralatix.kanban.KanbanUtil;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.TractionId;

import java.util.LinkedHashSet;
import java.util.SequencedSet;
import java.util.Set;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.query.tag.Entries;
import com.bralatix.sdk.util.SdkServiceUtil;

/**
 * Owner of board on which the current scope's entry (interpreted as a board entry) is located.
 */
public final class BoardOwningEntryTag extends Entries {
	public BoardOwningEntryTag(Configuration config) {
		super(config);
	}


	// ===== Implementation (Entries) =====

	@Override
	public final String getType(Scope scope) {
		// Yields at most one entry: the owner, if there is one.
		return "single";
	}
	
	@Override
	public final SequencedSet<? extends TractionId> getTractionIds(Scope scope) {
		final Entry boardEntry = scope.getCurrentEntry();
		if (boardEntry == null) {
			logMissingObjectWarning(scope, Entry.class);
			return null;
		}
		// Unlike the board-related tags, no redirect to the board occurs; the scope entry must
		// itself be a board.
		if (!SdkServiceUtil.checkRequiredEntryClass(boardEntry, "kanban_board")) {
			logWarning(scope, new IllegalArgumentException(boardEntry.getEntryClass().getName()), "Not a board entry");
			return null;
		}
		
		final TractionId ownerId = KanbanUtil.getBoardOwnerId(boardEntry);
		// A board without an owner gives an empty set rather than null, so no warning is logged.
		return ownerId == null ? new LinkedHashSet<>() : new LinkedHashSet<>(Set.of(ownerId));
	}

}
