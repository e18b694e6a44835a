package com.bralatix.kanban.sdl.tag;

import com.bralatix.sdk.Configuration;

import com.bralatix.kanban.Board;
import com.bralatix.kanban.Column;
import com.bralatix.kanban.KanbanUtil;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.list.ListType;
import com.bralatix.sdk.sdl.Scope;

/**
 * Baseclass for getting a non-ordered list of columns within a particular swimlane in the region of a board view identified by <code>getColumn(Scope, Columns)</code>.
 */
public abstract class BoardColumnDefaultSwimlaneListTag extends BoardRelatedListTag {
	public BoardColumnDefaultSwimlaneListTag(Configuration config) {
		super(config);
	}


	/**
	 * Same list type for every subclass; only the owning column entry varies by region.
	 */
	@Override
	protected final ListType getListType(Scope scope) {
		return KanbanUtil.defaultSwimlaneColumnListType();
	}
	
	/**
	 * Owner is the region's column entry rather than the board, so a board lacking that region
	 * yields null and no list.
	 */
	@Override
	protected final Entry getListOwningEntry(Scope scope, Board board) {
		Column column = getColumn(scope, board.getColumns());
		if (column == null) {
			return null;
		}
		return column.getColumnEntry();
	}
	
	/**
	 * Return the column in the specified board within the region used to evaluate this list type.
	 * @param scope
	 * @param columns
	 * @return the column, or <code>null</code>.
	 */
	protected abstract Column getColumn(Scope scope, Board.Columns columns);

}
