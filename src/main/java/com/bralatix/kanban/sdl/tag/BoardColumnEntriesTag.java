/*
 * Lists the column entries of the board reached from the current entry, keeping only those of the
 * column type a subclass requires. The parent class first redirects the current entry to its board
 * entry. getBoardRelatedEntryIterator then fetches that board's columns with the local journal
 * request. modifyLocalJournalRequest adds an index-type search and a column-type filter to such a
 * request.
 */
package com.bralatix.kanban.sdl.tag;

import com.bralatix.sdk.Configuration;

import com.bralatix.kanban.ColumnType;
import com.bralatix.kanban.KanbanUtil;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.SdkServiceUtil;

public abstract class BoardColumnEntriesTag extends BoardRelatedEntries {
	public BoardColumnEntriesTag(Configuration config) {
		super(config);
	}

	
	@Override
	protected void modifyLocalJournalRequest(JournalRequest localJreq, Scope parentScope) {
		// The index entry types are combined with any existing search, or become the search if
		// there is none.
		SdkServiceUtil.addConjunctionOrSetSearchForIndexTypes(localJreq, getIndexEntryTypes(parentScope));
		localJreq.setRequestedIndexEntryTypeNames(null);
		
		final ColumnType columnType = getRequiredColumnType(parentScope);
		// The required type is read once, so every column entry is compared against one fixed
		// value, and entries of any other type are rejected.
		localJreq.addConjunctionOrSetCustomFilter (columnEntry -> {if(columnType == ColumnType.fromEntry(columnEntry)){return true;} else {return false;} });
	}
	
	@Override
	protected final EntryIterator getBoardRelatedEntryIterator(Scope scope, Entry boardEntry, CJournalRequest localJreq) {
		return KanbanUtil.getBoardColumns(boardEntry, localJreq);
	}
	
	protected abstract ColumnType getRequiredColumnType(Scope scope);
	
}
