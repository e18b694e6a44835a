package com.bralatix.kanban.sdl.tag;

import com.bralatix.sdk.Configuration;

import com.bralatix.kanban.Board;
import com.bralatix.kanban.KanbanUtil;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.list.ListContext;
import com.bralatix.sdk.list.ListType;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.list.tag.AbstractListTag;

/**
 * Fetch a specific list from the Board related entry.
 * This assumes that the entry in the current scope is a board-related entry.
 * @see ListEntriesTag
 */
public abstract class BoardRelatedListTag extends AbstractListTag {
	public BoardRelatedListTag(Configuration config) {
		super(config);
	}


	// ===== Implementation (ListTag) =====

	@Override
	protected final ListContext getListContext(Scope scope) {
		// Resolution order: scope entry, then its board, then Board validity, then owner; the
		// first failure ends with null.
		final Entry currentEntry = scope.getCurrentEntry();
		if (currentEntry == null) {
			logMissingObjectWarning(scope, Entry.class);
			return null;
		}
		
		final Entry boardEntry = KanbanUtil.getBoard(currentEntry);
		if (boardEntry == null) {
			// getListType is called only to name the type in the message; a null type prints as
			// "null".
			logWarning(scope, new ConfigurationException("No board or board-related entry in scope"), "Can't get a " + getListType(scope) + " list from " + currentEntry);
			return null;
		}
		
	    final Board board = Board.getInstanceForBoardEntry(boardEntry);
	    if (!board.isValid()) {
	    	logWarning(scope, new IllegalArgumentException(boardEntry + " does not appear to be a board entry."), "Can't get a " + getListType(scope) + " list from " + boardEntry);
	    	return null;
	    }
	    
	    final Entry listOwnerEntry = getListOwningEntry(scope, board);
	    // Not logged, as subclasses return null on purpose when a region is absent.
	    if (listOwnerEntry == null) {
	    	return null;
	    }

	    // A subclass returning a null ListType would throw here.
	    return getListType(scope).createListContext(listOwnerEntry);
	}
	
	/**
	 * Define the ListType for the list created.
	 * @param scope
	 * @return the list type, or <code>null</code>.
	 */
	protected abstract ListType getListType(Scope scope);
	
	/**
	 * Specify the owning entry of the list.
	 * This defaults to be the board entry.
	 * @param scope
	 * @param board
	 * @return the list owner entry, or <code>null</code>.
	 */
	protected Entry getListOwningEntry(Scope scope, Board board) {
		// Subclasses override this to attach the list to a column rather than the board.
		return board.getBoardEntry();
	}

}
