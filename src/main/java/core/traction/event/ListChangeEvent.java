/*
 * Records one change to a list: the operation, the list context, the affected ids and the user who
 * made the change. The static factories each pair an Operation with the ids and editor it needs.
 * The Operation enum renders itself as localized plain or HTML text through resource keys built
 * from its lowercase id, and getIndicatorHtml chooses which of those texts a viewing user sees.
 */
package core.traction.event;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.User;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.list.ListContext;
import com.bralatix.sdk.util.HtmlUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Describes a change made to a list: the operation, the affected ids and the editor.
 */
public final class ListChangeEvent {

	public enum Operation {

		MOVE, ADD, EDIT, REMOVE, DELETE, DONE, TODO, SYNC, RESET;


		/**
		 * Lowercases the constant name, so MOVE gives "move"; this id forms both resource keys.
		 */
		public final String getId() {
			return name().toLowerCase();
		}

		public final String getDisplayName() {
			// SYNC has no display text, so toString and getIndicatorHtml receive null for it.
			if (this == SYNC) {
				return null;
			}

			return i18n.core(this.getPlainDisplayNameResourceKey());
		}

		/**
		 * Returns the operation as HTML, naming the given user when one is set;
		 * {@code null} for {@link #SYNC}.
		 */
		public final String getDisplayHtml(User byUser) {
			if (this == SYNC) {
				return null;
			}

			if (byUser == null) {
				return HtmlUtil.getLiteralText(this.getDisplayName());
			}

			// The user's name is escaped before it is wrapped in a span, and the resource text is
			// escaped before MessageFormat inserts the span into its placeholder, so the span
			// markup itself stays unescaped.
			String userDisplayHtml = "<span>" + HtmlUtil.getLiteralText(byUser.getDisplayName()) + "</span>";
			return MessageFormat.format(
				HtmlUtil.getLiteralText(i18n.core(this.getByUserDisplayNameResourceKey())), 
				userDisplayHtml);
		}

		private final String getPlainDisplayNameResourceKey() {
			return "list_change_event_plain_" + getId();
		}

		private final String getByUserDisplayNameResourceKey() {
			return "list_change_event_user_" + getId();
		}
	}


	public static final ListChangeEvent newMove(ListContext listContext, TractionId moved, User mover) {
		ListChangeEvent result = new ListChangeEvent(listContext, Operation.MOVE);
		result.setTractionIds(moved);
		result.setEditor(mover);
		return result;
	}

	public static final ListChangeEvent newAdd(ListContext listContext, TractionId added, User adder) {
		ListChangeEvent result = new ListChangeEvent(listContext, Operation.ADD);
		result.setTractionIds(added);
		result.setEditor(adder);
		return result;
	}

	public static final ListChangeEvent newEdit(ListContext listContext, TractionId edited, User editor) {
		ListChangeEvent result = new ListChangeEvent(listContext, Operation.EDIT);
		result.setTractionIds(edited);
		result.setEditor(editor);
		return result;
	}

	public static final ListChangeEvent newRemove(ListContext listContext, TractionId removed, User remover) {
		ListChangeEvent result = new ListChangeEvent(listContext, Operation.REMOVE);
		result.setTractionIds(removed);
		result.setEditor(remover);
		return result;
	}

	/**
	 * Named erase, but records the DELETE operation.
	 */
	public static final ListChangeEvent newErase(ListContext listContext, TractionId erased, User destroyer) {
		ListChangeEvent result = new ListChangeEvent(listContext, Operation.DELETE);
		result.setTractionIds(erased);
		result.setEditor(destroyer);
		return result;
	}

	/**
	 * A sync carries neither ids nor editor, so getTractionIds and getEditor return null for it.
	 */
	public static final ListChangeEvent newSync(ListContext listContext) {
		return new ListChangeEvent(listContext, Operation.SYNC);
	}

	/**
	 * A reset records only the editor; the ids stay null.
	 */
	public static final ListChangeEvent newReset(ListContext listContext, User resetter) {
		ListChangeEvent result = new ListChangeEvent(listContext, Operation.RESET);
		result.setEditor(resetter);
		return result;
	}


	private final ListContext listContext;

	private final Operation operation;

	private User editor;


	/**
	 * Ids and editor start as null until setTractionIds, addTractionId or setEditor fills them.
	 */
	public ListChangeEvent(ListContext listContext, Operation operation) {
		this.listContext = listContext;
		this.operation = operation;
	}

	@Override
	public final String toString() {
		// Ids may print as null, and SYNC prints op=null.
		return "list=" + this.listContext + " op=" + this.operation.getDisplayName() + " ids=" + this.ids;
	}

	public final Operation getOperation() {
		return this.operation;
	}

	public final ListContext getListContext() {
		return this.listContext;
	}

	private List<TractionId> ids;
	
	/**
	 * Replaces any earlier ids with a new modifiable list, so later addTractionId calls can append
	 * to it.
	 */
	public final void setTractionIds(TractionId... ids) {
		this.ids = new ArrayList<>(Arrays.asList(ids));
	}

    /**
     * @param id Manually append to list.
     */
    public final void addTractionId(TractionId id) {
        // Creates the list on first use, since ids stays null until it is set.
        if (this.ids == null) {
            this.ids = new ArrayList<>();
        }
        this.ids.add(id);
    }
	
	/**
	 * Returns the live list or null, not a copy.
	 */
	public final List<TractionId> getTractionIds() {
		return this.ids;
	}

	public final User getEditor() {
		return this.editor;
	}

	public final void setEditor(User editor) {
		this.editor = editor;
	}

	/**
	 * Generates an indicator message for this list change. If the current user
	 * is the editor, only deletions and resets are indicated (null otherwise);
	 * for other users the operation is shown naming the editor.
	 */
	public final String getIndicatorHtml(Context context) {
		// The editor sees only deletions and resets. With a null editor, equals returns false, so
		// getDisplayHtml(null) shows the plain operation name.
		if (context.getUser().equals(this.editor)) {
			String result;
			switch (this.operation) {
			
				case DELETE :
				case RESET :
					result = HtmlUtil.getLiteralText(this.operation.getDisplayName());
					break;
					
				default :
					result = null;
					break;
			}
			
			return result;
		}
		
		return this.operation.getDisplayHtml(this.editor);
	}
}
