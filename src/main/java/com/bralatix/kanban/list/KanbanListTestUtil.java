/*
 * Turns a kanban list and a set of label names into the label changes or list changes that one
 * kanban list type would compute, so callers need not build boards, columns or label groupings
 * themselves. The label-change methods resolve a board, a swimlane-and-column instance or a column
 * from the list, group the current label names, and then use Mode to pick the list type's add or
 * remove calculation. The list-change methods wrap the current, added and removed names in a
 * testing grouping and pair the list type's added-to and removed-from results into one
 * ListChanges. All methods are static and share no state.
 */
package com.bralatix.kanban.list;

import com.bralatix.kanban.Board;
import com.bralatix.kanban.Column;
import com.bralatix.kanban.GroupedEntryLabelNames;
import com.bralatix.kanban.GroupedEntryLabelNamesByStatus;
import com.bralatix.kanban.KanbanUtil;
import com.bralatix.kanban.SwimlaneAndColumn;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.DraftNotVisibleException;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.edit.LabelChanges;
import com.bralatix.sdk.list.ListChanges;
import com.bralatix.sdk.list.ListContext;
import com.bralatix.sdk.list.ListType;

import java.util.Objects;
import java.util.Set;

/**
 * This class has some methods so the SDL tags and
 * other test classes don't have to know quite so
 * much about how the individual kanban list types
 * work.
 * 
 */
public class KanbanListTestUtil {
    /**
     * Chooses whether label changes are computed for an entry joining the list or leaving it; the
     * label-change methods handle only these two values.
     */
    public enum Mode {
        ADD, REMOVE
    }

    public static final LabelChanges getStartColumnListLabelChanges(Context context, ListContext list, Mode mode, Set<LabelName> currentLabelNames) {
        Board board = Board.getInstanceForBoardOwnedList(context, list);
        GroupedEntryLabelNames grouped = GroupedEntryLabelNames.createInstance(currentLabelNames);
        if (mode==Mode.ADD) {
            return StartColumnListType.getChangesForAdd(board, grouped);
        } else if (mode==Mode.REMOVE) {
            return StartColumnListType.getChangesForRemove(board, grouped);
        }
        // A null mode fails both comparisons above and ends here, since this method does not check
        // for null before them.
        throw new IllegalArgumentException();
    }

    public static final LabelChanges getNOBColumnListLabelChanges(Context context, ListContext list, Mode mode, Set<LabelName> currentLabelNames) {
        Board board = Board.getInstanceForBoardOwnedList(context, list);
        GroupedEntryLabelNames grouped = GroupedEntryLabelNames.createInstance(currentLabelNames);
        if (mode==Mode.ADD) {
            return NOBColumnListType.getChangesForAdd(board, grouped);
        } else if (mode==Mode.REMOVE) {
            return NOBColumnListType.getChangesForRemove(board, grouped);
        }
        throw new IllegalArgumentException();
    }

    public static final LabelChanges getSwimlaneColumnListLabelChanges(Context context, ListContext list, Mode mode, Set<LabelName> currentLabelNames) {
        // Unlike the board-based methods, this variant resolves a SwimlaneAndColumn from the list
        // and asks that instance for the changes, passing the context again.
        SwimlaneAndColumn result = SwimlaneAndColumn.getInstance(list, context);
        GroupedEntryLabelNames grouped = GroupedEntryLabelNames.createInstance(currentLabelNames);
        if (mode==Mode.ADD) {
            return result.getChangesForAdd(context, grouped);
        } else if (mode==Mode.REMOVE) {
            return result.getChangesForRemove(context, grouped);
        }
        throw new IllegalArgumentException();
    }

    public static final LabelChanges getDefaultSwimlaneColumnListLabelChanges(Context context, ListContext list, Mode mode, Set<LabelName> currentLabelNames) {
        // Arguments are checked up front here, so a null mode fails with a NullPointerException
        // before any lookup instead of reaching the final throw.
        Objects.requireNonNull(context, "Context");
        Objects.requireNonNull(list, "ListContext");
        Objects.requireNonNull(mode, "Mode");
        Objects.requireNonNull(currentLabelNames, "current label names Set");
        
        Column column;
        try {
            column = Column.getInstanceForList(context, list);
        } catch (AuthenticationException | DraftNotVisibleException e) {
            throw TractionRuntimeException.fromException(e);
        }
                
        // A null result means the list is not tied to a column, and this is reported with the list
        // named in the message.
        if (column == null) {
            throw new IllegalArgumentException("The list " + list + " does not appear "
                    + "to be associated with a column.");
        }
        
        GroupedEntryLabelNames grouped = GroupedEntryLabelNames.createInstance(currentLabelNames);
        if (mode==Mode.ADD) {
            return DefaultSwimlaneColumnListType.getChangesForAdd(column, grouped);
        } else if (mode==Mode.REMOVE) {
            return DefaultSwimlaneColumnListType.getChangesForRemove(column, grouped);
        }
        throw new IllegalArgumentException("Unrecognized mode " + mode + ".");
    }
    
    public static final ListChanges getStartColumnListChanges(Context context, Set<LabelName> current, Set<LabelName> added, Set<LabelName> removed) {
        // current should already hold the label names after the change, with added and removed as
        // the deltas. For example, starting names {a,b} with removed {b} and added {c} give
        // current {a,c}.
        GroupedEntryLabelNamesByStatus grouped = GroupedEntryLabelNamesByStatus.createInstanceForTesting(current, added, removed);
        ListType type = KanbanUtil.startColumnListType();
        // Added-to and removed-from are both computed from the same list type and grouping, so the
        // two halves of the result stay consistent.
        return ListChanges.createInstance(StartColumnListType.getAddedToLists(context, type, grouped), StartColumnListType.getRemovedFromLists(context, type, grouped));
    }
    
    public static final ListChanges getNOBColumnListChanges(Context context, Set<LabelName> current, Set<LabelName> added, Set<LabelName> removed) {
        GroupedEntryLabelNamesByStatus grouped = GroupedEntryLabelNamesByStatus.createInstanceForTesting(current, added, removed);
        ListType type = KanbanUtil.nobColumnListType();
        return ListChanges.createInstance(NOBColumnListType.getAddedToLists(context, type, grouped), NOBColumnListType.getRemovedFromLists(context, type, grouped));
    }

    public static final ListChanges getSwimlaneColumnListChanges(Context context, Set<LabelName> current, Set<LabelName> added, Set<LabelName> removed) {
        GroupedEntryLabelNamesByStatus grouped = GroupedEntryLabelNamesByStatus.createInstanceForTesting(current, added, removed);
        ListType type = KanbanUtil.namedSwimlaneColumnListType();
        // This uses the named swimlane list type and the static SwimlaneColumnListType methods,
        // not the per-list SwimlaneAndColumn instance used for label changes.
        return ListChanges.createInstance(SwimlaneColumnListType.getAddedToLists(context, type, grouped), SwimlaneColumnListType.getRemovedFromLists(context, type, grouped));
    }

    public static final ListChanges getDefaultSwimlaneColumnListChanges(Context context, Set<LabelName> current, Set<LabelName> added, Set<LabelName> removed) {
        GroupedEntryLabelNamesByStatus grouped = GroupedEntryLabelNamesByStatus.createInstanceForTesting(current, added, removed);
        ListType type = KanbanUtil.defaultSwimlaneColumnListType();
        return ListChanges.createInstance(DefaultSwimlaneColumnListType.getAddedToLists(context, type, grouped), DefaultSwimlaneColumnListType.getRemovedFromLists(context, type, grouped));
    }
}
