package com.bralatix.kanban.sdl.tag;

import com.bralatix.sdk.Configuration;

import com.bralatix.kanban.KanbanUtil;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.content.SimpleCustomEntryRelatedEntries;

/**
 * Related entries to a board.
 */
public abstract class BoardRelatedEntries extends SimpleCustomEntryRelatedEntries {
	public BoardRelatedEntries(Configuration config) {
		super(config);
	}


	// ===== Implementation (CustomEntryRelatedEntries/SimpleCustomEntryRelatedEntries) =====
	
	@Override
	protected final EntryIterator getRelatedEntryIterator(Scope scope, Entry currentEntry, CJournalRequest localJreq) {
		// We need to redirect to a board entry.
		final Entry boardEntry = KanbanUtil.getBoard(currentEntry);
		// A missing board gives an empty iterator, not null, so callers need no null check here.
		if (boardEntry == null) {
			return EntryIterator.EMPTY_ENTRY_ITERATOR;
		}
		
		// Now we can get on with the rest.
		return getBoardRelatedEntryIterator(scope, boardEntry, localJreq);
	}
	
	/**
	 * Return entries related by a board entry.
	 * @param scope
	 * @param boardEntry The board entry.
	 * @param localJreq The local journal request to use to configure iteration postprocessing.
	 * @return any related entries, or <code>null</code> if none.
	 */
	protected abstract EntryIterator getBoardRelatedEntryIterator(Scope scope, Entry boardEntry, CJournalRequest localJreq);

}
