/*
 * Pairs a swimlane entry with a column entry of a kanban board, so that one object names a single
 * cell of cards. Instances come from a list id of the form swimlaneFqid_columnFqid, from a
 * Swimlane and Column on the same board, or from matching an entry's label names against normal
 * columns and their boards' swimlanes. Authentication and message failures during lookup become an
 * invalid instance that holds the exception instead of throwing it. A valid instance then builds
 * the label changes that move an entry into or out of the cell, narrows a journal search to the
 * cell's members, and checks reclassify permission on both labels. The two label names are loaded
 * on first use and cached.
 */
package com.bralatix.kanban;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.DraftNotVisibleException;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.edit.AllowedLabelChanges;
import com.bralatix.sdk.edit.LabelChanges;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.list.ListContext;
import com.bralatix.sdk.list.ListType;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.util.SdkServiceUtil;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class SwimlaneAndColumn implements KanbanObject {

    /**
     * Delegates to the safe lookup, so authentication and message failures come back as an invalid
     * instance rather than as exceptions.
     */
    public final static SwimlaneAndColumn getInstance(ListContext list, Context context) {
        return getSwimlaneAndColumnSafe(list, context);
    }

    public final static SwimlaneAndColumn getSwimlaneAndColumnSafe(ListContext list, Context context) {
        // Each exception kind is caught separately because each is stored in its own field. Other
        // runtime exceptions, such as the one wrapping a JournalException in getEntry, still
        // propagate.
        try {
            return getSwimlaneAndColumnImpl(list, context);
        } catch (AuthenticationException e) {
            return createInstanceForFailure(e);
        } catch (MessageException e) {
            return createInstanceForFailure(e);
        }
    }

    /**
     * Groups the entry's own label names and returns every matching pair, with no filter.
     */
    public final static Set<SwimlaneAndColumn> getAll(Entry entry) {
        return getAll(entry.getContext(), GroupedEntryLabelNames.createInstance(entry), null);
    }

    /**
     * For each normal column found through the grouped labels, resolves the column's board and
     * yields one pair per swimlane of that board whose id is in the grouped swimlane ids. Columns
     * with no board or an invalid board are skipped. Example: grouped swimlane ids {S1} and column
     * C1 on board B with swimlanes S1 and S2 give the single pair (S1, C1).
     */
    public final static Set<SwimlaneAndColumn> getAll(
            Context context, GroupedEntryLabelNames grouped, BiPredicate<Board, SwimlaneAndColumn> filter) {
        Set<TractionId> swimlaneEntryIds = grouped.getSwimlaneEntryIds();
        // Collecting into a set drops duplicate column entries; this set's iteration order, not
        // the query order, decides the order of columns in the result.
        Set<Entry> columnEntries = getNormalColumns(context, grouped).stream().collect(Collectors.toSet());

        Set<SwimlaneAndColumn> results = new LinkedHashSet<>();
        for (Entry columnEntry : columnEntries) {
            Entry boardEntry = KanbanUtil.getBoard(columnEntry);
            if (boardEntry == null) {
                continue;
            }
            Board board = Board.getInstanceForBoardEntry(boardEntry);
            if (!board.isValid()) {
                continue;
            }

            // Swimlanes appear in the order the board lists them.
            Stream<SwimlaneAndColumn> swimlaneEntries =
                    getSwimlaneAndColumnStream(board, swimlaneEntryIds, columnEntry);
            if (filter != null) {
                swimlaneEntries = swimlaneEntries.filter(result -> filter.test(board, result));
            }
            swimlaneEntries.forEach(results::add);
        }
        return results;
    }

    public final static List<SwimlaneAndColumn> getSwimlaneAndColumns(
            Board board, Set<TractionId> swimlaneEntryIds, Entry columnEntry) {
        return getSwimlaneAndColumnStream(board, swimlaneEntryIds, columnEntry).collect(Collectors.toList());
    }

    /**
     * Only the board's own swimlanes are iterated, so ids of swimlanes on other boards never
     * match. The column is not checked against the board here; getAll keeps them consistent by
     * resolving the board from the column.
     */
    private final static Stream<SwimlaneAndColumn> getSwimlaneAndColumnStream(
            Board board, Set<TractionId> swimlaneEntryIds, Entry columnEntry) {
        return board.getSwimlanes().getEntries().stream()
                .filter(swimlaneEntry -> swimlaneEntryIds.contains(swimlaneEntry.getTractionId()))
                .map(swimlaneEntry -> new SwimlaneAndColumn(swimlaneEntry, columnEntry, null, null));
    }

    /**
     * Returns null, not an invalid instance, unless both parts are valid, lie on the same board
     * and are of NORMAL type.
     */
    public final static SwimlaneAndColumn getInstance(Swimlane swimlane, Column column) {
        if (swimlane.isValid() && column.isValid()
                && swimlane.getBoard().equals(column.getBoard())
                && swimlane.getType() == SwimlaneType.NORMAL
                && column.getType() == ColumnType.NORMAL) {
            return new SwimlaneAndColumn(swimlane.getSwimlaneEntry(), column.getColumnEntry(), null, null);
        }
        return null;
    }

    /**
     * Returns an empty set when no board, swimlane or column label was added. Otherwise keeps the
     * pairs from the current labels in which the swimlane, the column or the board is newly added.
     * Example: an entry already in column C that gains swimlane S2 yields (S2, C) because its
     * swimlane is added.
     */
    public final static Set<SwimlaneAndColumn> getAdded(
            Context context, GroupedEntryLabelNamesByStatus grouped) {
        if (!grouped.getAdded().hasBoards()
                && !grouped.getAdded().hasSwimlanes()
                && !grouped.getAdded().hasColumns()) {
            return ImmutableSet.of();
        }
        return getAll(context, grouped.getCurrent(), getFilterForAdded(grouped));
    }

    /**
     * Returns an empty set when no board, swimlane or column label was removed; otherwise keeps
     * pairs touched by a removed swimlane, column or board.
     */
    public final static Set<SwimlaneAndColumn> getRemoved(
            Context context, GroupedEntryLabelNamesByStatus grouped) {
        if (!grouped.getRemoved().hasBoards()
                && !grouped.getRemoved().hasSwimlanes()
                && !grouped.getRemoved().hasColumns()) {
            return ImmutableSet.of();
        }
        // Need to add removed label names back in to query the DB.
        return getAll(context, grouped.getCurrent().getCombined(grouped.getRemoved()), getFilterForRemoved(grouped));
    }

    private final static BiPredicate<Board, SwimlaneAndColumn> getFilterForAdded(GroupedEntryLabelNamesByStatus grouped) {
        return (board, result) -> {
            if (grouped.hasAddedSwimlane(result.getSwimlaneEntry().getTractionId())
                    || grouped.hasAddedColumn(result.getColumnEntry().getTractionId())
                    || grouped.hasAddedBoard(board.getBoardEntry().getTractionId())) {
                return true;
            }
            return false;
        };
    }

    private final static BiPredicate<Board, SwimlaneAndColumn> getFilterForRemoved(GroupedEntryLabelNamesByStatus grouped) {
        return (board, result) -> {
            if (grouped.hasRemovedSwimlane(result.getSwimlaneEntry().getTractionId())
                    || grouped.hasRemovedColumn(result.getColumnEntry().getTractionId())
                    || grouped.hasRemovedBoard(board.getBoardEntry().getTractionId())) {
                return true;
            }
            return false;
        };
    }

    private final static SwimlaneAndColumn createInstanceForFailure(AuthenticationException e) {
        return new SwimlaneAndColumn(null, null, e, null);
    }

    private final static SwimlaneAndColumn createInstanceForFailure(MessageException e) {
        return new SwimlaneAndColumn(null, null, null, e);
    }

    /**
     * Splits the list id on underscores and converts each part to a long, with Long.MIN_VALUE for
     * a part that cannot be converted. The first id must load a swimlane entry and the second a
     * column entry; parts after the second are ignored. Example: 12_34 reads swimlane fqid 12 and
     * then column fqid 34. A missing or wrong-class entry raises MessageException, which the safe
     * factory turns into an invalid instance.
     */
    private final static SwimlaneAndColumn getSwimlaneAndColumnImpl(ListContext list, Context context) throws AuthenticationException {
        Iterator<Long> fqids = Arrays.stream(list.getId().split("_"))
                .map(str -> NativeTypeConversion.stringToLong(str, Long.MIN_VALUE))
                .iterator();

        Entry swimlaneEntry = getEntry(context, "kanban_swimlane", fqids);
        if (swimlaneEntry == null) {
            throw new MessageException("Couldn't find the swimlane for the list " + list + ".");
        }
        Entry columnEntry = getEntry(context, "kanban_column", fqids);
        if (columnEntry == null) {
            throw new MessageException("Couldn't find the column for the list " + list + ".");
        }

        return new SwimlaneAndColumn(swimlaneEntry, columnEntry, null, null);
    }

    /**
     * Consumes exactly one id from the shared iterator, so the order of calls in
     * getSwimlaneAndColumnImpl decides which id is read as the swimlane and which as the column.
     * Returns null when no id is left or the loaded entry is not of the required class.
     */
    private final static Entry getEntry(Context context, String entryClassName, Iterator<Long> fqids)
            throws AuthenticationException {
        if (!fqids.hasNext()) {
            return null;
        }

        Entry entry = getEntry(context, fqids.next());
        if (SdkServiceUtil.checkRequiredEntryClass(entry, entryClassName)) {
            return entry;
        }
        return null;
    }

    /**
     * A draft that is not visible becomes a MessageException, which the caller turns into an
     * invalid instance; any other journal failure is rethrown as a runtime exception.
     */
    private final static Entry getEntry(Context context, long fqid) throws AuthenticationException {
        TractionId id = context.getSdkFactory().createTractionId(fqid);
        try {
            return context.getJournal().getEntry(id, context.createCleanJournalRequest());
        } catch (DraftNotVisibleException e) {
            throw new MessageException("Couldn't load a label name for " + id + "(" + e.getMessage() + ").");
        } catch (JournalException e) {
            throw TractionRuntimeException.fromException(e);
        }
    }

    /**
     * Returns an empty iterator when the normal-column search cannot be added to the request;
     * otherwise lets the grouped labels select column entries under that search.
     */
    private final static EntryIterator getNormalColumns(Context context, GroupedEntryLabelNames grouped) {
        JournalRequest jreq = context.createCleanJournalRequest();
        if (!KanbanUtil.addOrSetSearchForNormalColumns(jreq)) {
            return EntryIterator.EMPTY_ENTRY_ITERATOR;
        }
        return grouped.getColumnEntries(jreq);
    }

    /**
     * Keeps only the entry's label names whose tagged entries are of swimlane or column class.
     */
    public final static Set<LabelName> getSwimlaneAndColumnLabelNames(Entry entry) {
        return SdkServiceUtil.getMatchingEntryTagLabelNames(
                entry, ImmutableSet.of("kanban_swimlane", "kanban_column"));
    }

    public final static Set<LabelName> getSwimlaneAndColumnLabelNames(Collection<? extends LabelName> labelNames) {
        return SdkServiceUtil.getMatchingEntryTagLabelNames(
                labelNames, ImmutableSet.of("kanban_swimlane", "kanban_column"));
    }

    /**
     * Both entries are non-null exactly when the instance is valid; the failure factories leave
     * both null.
     */
    private final Entry swimlaneEntry;
    private final Entry columnEntry;

    /**
     * Cached by the getters; the fields are read directly only after a getter call has filled
     * them.
     */
    private LabelName swimlaneLabelName;
    private LabelName columnLabelName;

    /**
     * Only the failure factories set one of these, and never both, so at most one is non-null and
     * only in an invalid instance.
     */
    private final AuthenticationException ae;
    private final MessageException me;

    private SwimlaneAndColumn(
            Entry swimlaneEntry, Entry columnEntry, AuthenticationException ae, MessageException me) {
        this.swimlaneEntry = swimlaneEntry;
        this.columnEntry = columnEntry;
        this.ae = ae;
        this.me = me;
    }

    @Override
    public final String toString() {
        if (isValid()) {
            return "Swimlane+Column:" + swimlaneEntry + "+" + columnEntry;
        } else if (me != null) {
            return "Swimlane+Column:ERROR (" + me.getMessage() + ")";
        } else if (ae != null) {
            return "Swimlane+Column:ERROR (" + ae.getMessage() + ")";
        } else {
            return "Swimlane+Column:ERROR";
        }
    }

    /**
     * Only the two entries are compared, so any two failure instances, whose entries are both
     * null, are equal and share a hash code.
     */
    @Override
    public final boolean equals(Object other) {
        if (!(other instanceof SwimlaneAndColumn)) {
            return false;
        }
        SwimlaneAndColumn otherSAC = (SwimlaneAndColumn)other;

        // AuthenticationException and MessageException do not need to be considered.
        if (Objects.equals(swimlaneEntry, otherSAC.swimlaneEntry)
                && Objects.equals(columnEntry, otherSAC.columnEntry)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public final int hashCode() {
        return Objects.hash(swimlaneEntry, columnEntry);
    }

    @Override
    public final boolean isValid() {
        if (swimlaneEntry != null && columnEntry != null) {
            return true;
        }
        return false;
    }

    @Override
    public final String getDisplayName() {
        if (isValid()) {
            return swimlaneEntry.getTitleText() + ": " + columnEntry.getTitleText();
        } else if (me != null) {
            return "Invalid Swimlane+Column (" + me.getMessage() + ")";
        } else if (ae != null) {
            return "Invalid Swimlane+Column (" + ae.getMessage() + ")";
        } else {
            return "Invalid Swimlane+Column";
        }
    }

    /**
     * Returns null for a valid instance.
     */
    public final String getErrorMessage() {
        if (ae != null) {
            return ae.getMessage();
        } else if (me != null) {
            return me.getMessage();
        } else {
            return null;
        }
    }

    /**
     * Adds a search for entries carrying both the column label and the board label, plus an
     * index-type condition on the board, column and swimlane classes with the flag set to true.
     * Returns false when no search tags are available or when either addition reports an error,
     * leaving the request to the caller.
     */
    public final boolean modifyJournalRequestForGetSwimlaneColumnMembers(JournalRequest jreq) {
        Set<LabelName> searchTags = getSearchTags();
        if (searchTags == null) {
            return false;
        }

        if (SdkServiceUtil.addConjunctionOrSetSearchForAllLabels(jreq, searchTags).hadError()
                || SdkServiceUtil.addConjunctionOrSetSearchForIndexTypes(
                    jreq, ImmutableSet.of("kanban_board", "kanban_column", "kanban_swimlane"), true)
                        .hadError()) {
            return false;
        }

        return true;
    }

    /**
     * Members are fetched by the swimlane label alone; an invalid instance throws
     * IllegalStateException.
     */
    public final Function<CJournalRequest, EntryIterator> getMembersProvider() {
        if (swimlaneEntry == null || columnEntry == null) {
            throw new IllegalStateException("Invalid SwimlaneAndColumn.");
        }
        return SdkServiceUtil.getLabeledEntriesFunction(swimlaneEntry.getLabelName());
    }

    /**
     * Boolean form of checkModifyMembersX; an invalid instance is refused before any label name is
     * loaded.
     */
    public final boolean checkModifyMembersQ(Context context) {
        if (!isValid()) {
            return false;
        }
        // The user must be allowed to reclassify both the swimlane and the column labels.
        if (context.getSecurityManager().checkReclassifyQ(getSwimlaneLabelName())
                && context.getSecurityManager().checkReclassifyQ(getColumnLabelName())) {
            return true;
        }
        return false;
    }

    /**
     * The stored failure is rethrown first, so an invalid instance never reaches the label
     * getters, which dereference the entries.
     */
    public final void checkModifyMembersX(Context context) throws AuthenticationException {
        if (ae != null) {
            throw ae;
        }
        if (me != null) {
            throw me;
        }
        context.getSecurityManager().checkReclassifyX(getSwimlaneLabelName());
        context.getSecurityManager().checkReclassifyX(getColumnLabelName());
    }

    public final Entry getSwimlaneEntry() {
        return swimlaneEntry;
    }

    public final Entry getColumnEntry() {
        return columnEntry;
    }

    /**
     * The type is passed through unchanged; the id comes from getListId, which throws
     * MessageException for an invalid instance.
     */
    public final ListContext createListContext(ListType type, Context context) {
        return context.getSdkFactory().createListContext(type, getListId());
    }

    /**
     * Requires a valid instance, since the swimlane entry is dereferenced on the first call.
     */
    public final LabelName getSwimlaneLabelName() {
        if (swimlaneLabelName == null) {
            swimlaneLabelName = swimlaneEntry.getLabelName();
        }
        return swimlaneLabelName;
    }

    public final LabelName getColumnLabelName() {
        if (columnLabelName == null) {
            columnLabelName = columnEntry.getLabelName();
        }
        return columnLabelName;
    }

    /**
     * Builds the changes that move an entry into this cell: the board label is added if missing,
     * and for columns and then swimlanes the target label is kept or added while other labels of
     * the same board are removed. Labels belonging to other boards are left alone. Example: an
     * entry labelled B, C1 and S1, moved to (S2, C1) on board B, gets add {S2} and remove {S1}.
     * Returns IMPOSSIBLE when there is no board or the column is not NORMAL on it.
     */
    public final LabelChanges getChangesForAdd(Context context, GroupedEntryLabelNames grouped) {
        Board board = getBoard();
        if (board == null) {
            return LabelChanges.IMPOSSIBLE;
        }
        if (board.getColumns().get(columnEntry.getTractionId()).getType() != ColumnType.NORMAL) {
            return LabelChanges.IMPOSSIBLE;
        }

        ImmutableSet.Builder<LabelName> addLabelNames = ImmutableSet.builder();
        ImmutableSet.Builder<LabelName> removeLabelNames = ImmutableSet.builder();

        LabelName boardLabelName = board.getBoardEntry().getLabelName();
        if (!grouped.getBoardLabelNames().contains(boardLabelName)) {
            addLabelNames.add(board.getBoardEntry().getLabelName());
        }

        // Called only to fill the cached column label name that the loop below reads directly.
        getColumnLabelName();
        boolean inColumn = false;
        for (LabelName currentColumnLabelName : grouped.getColumnLabelNames()) {
            if (((Object) currentColumnLabelName).equals(columnLabelName)) {
                inColumn = true;
                continue;
            }
            // Only columns of this board are removed, so placement on other boards survives the
            // move.
            if (board.getColumns().has(currentColumnLabelName.getTractionId())) {
                removeLabelNames.add(currentColumnLabelName);
            }
        }
        if (!inColumn) {
            addLabelNames.add(columnLabelName);
        }

        // Called only to fill the cached swimlane label name that the loop below reads directly.
        getSwimlaneLabelName();
        boolean inSwimlane = false;
        for (LabelName currentSwimlaneLabelName : grouped.getSwimlaneLabelNames()) {
            if (((Object) currentSwimlaneLabelName).equals(swimlaneLabelName)) {
                inSwimlane = true;
                continue;
            }
            if (board.getSwimlanes().has(currentSwimlaneLabelName.getTractionId())) {
                removeLabelNames.add(currentSwimlaneLabelName);
            }
        }
        if (!inSwimlane) {
            addLabelNames.add(swimlaneLabelName);
        }

        return AllowedLabelChanges.getInstance(addLabelNames.build(), removeLabelNames.build());
    }

    /**
     * Removes the board, column and swimlane labels together only when the entry carries all
     * three; otherwise returns a no-op. Example: an entry with B and C1 but swimlane S2, when the
     * target swimlane is S1, is left unchanged.
     */
    public final LabelChanges getChangesForRemove(Context context, GroupedEntryLabelNames grouped) {
        Board board = getBoard();
        if (board == null) {
            return LabelChanges.IMPOSSIBLE;
        }
        if (board.getColumns().get(columnEntry.getTractionId()).getType() != ColumnType.NORMAL) {
            return LabelChanges.IMPOSSIBLE;
        }

        LabelName boardEntryLabel = board.getBoardEntry().getLabelName();
        // These locals shadow the cached fields; the getters still fill the cache.
        LabelName columnLabelName = getColumnLabelName();
        LabelName swimlaneLabelName = getSwimlaneLabelName();
        if (!grouped.getBoardLabelNames().contains(boardEntryLabel)
                || !grouped.getColumnLabelNames().contains(columnLabelName)
                || !grouped.getSwimlaneLabelNames().contains(swimlaneLabelName)) {
            return AllowedLabelChanges.getNoOpInstance();
        }
        return AllowedLabelChanges.getInstance(
                ImmutableSet.of(), ImmutableSet.of(boardEntryLabel, columnLabelName, swimlaneLabelName));
    }

    /**
     * The board is resolved from the column entry, not the swimlane; returns null for an invalid
     * instance or a column with no board.
     */
    public final Board getBoard() {
        if (!isValid()) {
            return null;
        }
        Entry boardEntry = KanbanUtil.getBoard(columnEntry);
        if (boardEntry == null) {
            return null;
        }
        return Board.getInstanceForBoardEntry(boardEntry);
    }

    /**
     * Produces the swimlaneFqid_columnFqid form that getSwimlaneAndColumnImpl parses back in the
     * same order.
     */
    private final String getListId() {
        if (isValid()) {
            return swimlaneEntry.getTractionId().getFqid()
                    + "_" + columnEntry.getTractionId().getFqid();
        }
        throw new MessageException("Can't determine a list for an invalid SwimlaneAndColumn.");
    }

    /**
     * Returns null for an invalid instance, when the swimlane, column or board label name is new,
     * or when the board is invalid. The swimlane label is checked but not returned; only the
     * column and board labels become search tags.
     */
    private final Set<LabelName> getSearchTags() {
        if (!isValid() || getSwimlaneLabelName().isNew() || getColumnLabelName().isNew()) {
            return null;
        }
        Board board = Board.getInstanceForBoardEntry(KanbanUtil.getBoard(columnEntry));
        if (board.isValid()) {
            LabelName boardLabelName = board.getBoardEntry().getLabelName();
            if (boardLabelName.isNew()) {
                return null;
            }
            return ImmutableSet.of(getColumnLabelName(), boardLabelName);
        }
        return null;
    }

    /**
     * Authentication failures are thrown before message failures; a valid instance returns without
     * effect.
     */
    public final void throwException() throws AuthenticationException {
        if (ae != null) {
            throw ae;
        } else if (me != null) {
            throw me;
        }
    }
}
