/*
 * Base for column-item list membership functions whose kanban object is the board that owns the
 * list. The board is resolved from the list itself. Permission to change membership is the right
 * to reclassify under the board entry's label: the Q form returns it as a boolean, and the X form
 * throws when it is missing.
 */
package com.bralatix.kanban.list;

import com.bralatix.kanban.Board;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.list.ListContext;

public abstract class AbstractBoardScopedColumnItemsListMembershipFunction extends AbstractColumnItemsListMembershipFunction<Board> {

	@Override
	protected final Board getKanbanObject(Context context, ListContext list) {
		return Board.getInstanceForBoardOwnedList(context, list);
	}

	@Override
	protected final boolean checkModifyMembersForKanbanObjectQ(Context context, Board targetObj) {
		return context.getSecurityManager().checkReclassifyQ(targetObj.getBoardEntry().getLabelName());
	}

	@Override
	protected final void checkModifyMembersForKanbanObjectX(Context context, ListContext list, Board targetObj)
			throws AuthenticationException {

		context.getSecurityManager().checkReclassifyX(targetObj.getBoardEntry().getLabelName());
	}

}
