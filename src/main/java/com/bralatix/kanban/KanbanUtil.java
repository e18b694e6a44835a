/*
 * Static helpers that find the entries making up a Kanban board (the board, its columns and its
 * swimlanes) by following system entry-tag labels through SdkServiceUtil. They also look up the
 * server-configured list types for the board's column and swimlane lists. Most lookups first check
 * the entry class with SdkServiceUtil.checkRequiredEntryClass, then build a clean journal request
 * from the entry's own context and pass both to SdkServiceUtil. For a null or wrong-class input,
 * most of them return null, false or EntryIterator.EMPTY_ENTRY_ITERATOR instead of failing. A
 * board's owner comes from its milestone or goal tag, and isBoardView matches boards against the
 * current view's main entry.
 */
package com.bralatix.kanban;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.Label;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.list.ListContext;
import com.bralatix.sdk.list.ListType;
import com.bralatix.sdk.util.SdkServiceUtil;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Provides access to Kanban Board utilities.
 *
 */
public class KanbanUtil
{
    /**
     * The entry class names are checked against an entry's class and used to split label names by
     * system type. The index entry type names with the same strings select system labels by type
     * in label filters and tag lookups.
     */
    public static final String ENTRY_CLASS_NAME_BOARD = "kanban_board";
    public static final String ENTRY_CLASS_NAME_COLUMN = "kanban_column";
    public static final String ENTRY_CLASS_NAME_SWIMLANE = "kanban_swimlane";
    public static final String INDEX_ENTRY_TYPE_NAME_BOARD = "kanban_board";
    public static final String INDEX_ENTRY_TYPE_NAME_COLUMN = "kanban_column";
    public static final String INDEX_ENTRY_TYPE_NAME_SWIMLANE = "kanban_swimlane";
    /**
     * Namespace in the user's preference properties that getDefaultTemplate reads the template
     * board id from.
     */
    public static final String USER_PROP_NAME_DEFAULT_BOARD_TEMPLATE = "kanban_board_default_template";
    public static final String FORM_FACTORY_NAME_BOARD_SETUP = "kanban_board_setup";
    public static final String FORM_FACTORY_NAME_BOARD = "kanban_board";
    public static final String FORM_FACTORY_NAME_COLUMN = "kanban_column";
    public static final String FORM_FACTORY_NAME_SWIMLANE = "kanban_swimlane";
    public static final String LABEL_NAME_BUCKET_NAME_KANBAN_BOARD = "kanban_board";
    /**
     * The list type names below are resolved through the server's list type factory by the
     * matching ...ListType methods.
     */
    public static final String LIST_TYPE_NAME_BOARD_SWIMLANES = "kanban_board_swimlanes";
    public static final String LIST_TYPE_NAME_BOARD_COLUMNS = "kanban_board_columns";
    public static final String LIST_TYPE_NAME_BOARD_OPTIONAL_COLUMNS = "kanban_board_optional_columns";
    public static final String LIST_TYPE_NAME_BOARD_START_COLUMN_ENTRIES = "kanban_board_start_column_entries";
    public static final String LIST_TYPE_NAME_BOARD_NOB_COLUMN_ENTRIES = "kanban_board_nob_column_entries";
    public static final String LIST_TYPE_NAME_SWIMLANE_COLUMN_ENTRIES = "kanban_swimlane_column_entries";
    public static final String LIST_TYPE_COLUMN_DEFAULT_SWIMLANE_ENTRIES = "kanban_default_swimlane_column_entries";


    public KanbanUtil()
    {
    }


    /**
     * Immutable split of a set of label names into board, column and swimlane entry tags.
     */
    public static final class KanbanEntryTags
    {
        public final ImmutableSet<LabelName> boards;
        public final ImmutableSet<LabelName> columns;
        public final ImmutableSet<LabelName> swimlanes;


        /**
         * Only the system labels on the title item are considered, and collecting into a set drops
         * duplicate names.
         */
        public static final KanbanEntryTags createInstance(Entry entry)
        {
            return createInstance(
                entry.getTitleItem().getLabels().getSystem().stream()
                .map(Label::getLabelName)
                .collect(Collectors.toSet()));
        }


        public static final KanbanEntryTags createInstance(Collection<? extends LabelName> labelNames)
        {
            // SdkServiceUtil groups the names by system type, keyed by the same strings as the
            // ENTRY_CLASS_NAME constants used for the lookups below.
            Map<String, Set<LabelName>> systemType2labelName = SdkServiceUtil.getEntryTagNamesBySystemType(labelNames);
            return new KanbanEntryTags(
                getEntryTags(systemType2labelName, ENTRY_CLASS_NAME_BOARD),
                getEntryTags(systemType2labelName, ENTRY_CLASS_NAME_COLUMN),
                getEntryTags(systemType2labelName, ENTRY_CLASS_NAME_SWIMLANE));
        }

        private static final ImmutableSet<LabelName> getEntryTags(Map<String, Set<LabelName>> subType2labelNames, String subType)
        {
            Set<LabelName> labelNames = subType2labelNames.get(subType);
            // A type with no names maps to an empty set, so instances built through createInstance
            // hold empty sets rather than null.
            if (labelNames == null)
            {
                return ImmutableSet.of();
            }
            // ImmutableSet.copyOf takes a snapshot, so later changes to the grouped map do not
            // reach this instance.
            return ImmutableSet.copyOf(labelNames);
        }


        public KanbanEntryTags(
            ImmutableSet<LabelName> boards,
            ImmutableSet<LabelName> columns,
            ImmutableSet<LabelName> swimlanes)
        {
            this.boards = boards;
            this.columns = columns;
            this.swimlanes = swimlanes;
        }
    }


    /**
     * Returns the user's default template board, or null when none is configured or it cannot be
     * loaded.
     */
    public static final Entry getDefaultTemplate(Context context)
    {
        TractionId templateBoardId = Engine.atoms.loadId(context.getPersonal().getPreferences().getProperties().getNamespace(USER_PROP_NAME_DEFAULT_BOARD_TEMPLATE));
        // The journal is read only when the id loaded from the preference is valid; otherwise
        // there is no template.
        if (templateBoardId.isValid())
        {
            try
            {
                return context.getJournal().getEntry(templateBoardId, context.createCleanJournalRequest());
            }
            catch (AuthenticationException authx)
            {
                Debug.logWarning(Debug.forms, authx, "This user can't read the default Kanban Board template " + templateBoardId);
                return null;
            }
            catch (Exception x)
            {
                Debug.logWarning(Debug.forms, x, "Failed to load default Kanban Board template " + templateBoardId);
                return null;
            }
        }
        else
        {
            return null;
        }
    }


    /**
     * A board returns itself. A column or swimlane is resolved to the board named by its board
     * entry tag. Any other entry class gives null.
     */
    public static final Entry getBoard(Entry entry)
    {
        if (entry == null)
        {
            return null;
        }
        if (SdkServiceUtil.checkRequiredEntryClass(entry, ENTRY_CLASS_NAME_BOARD))
        {
            return entry;
        }
        if (SdkServiceUtil.checkRequiredEntryClass(entry, ImmutableSet.of(ENTRY_CLASS_NAME_COLUMN, ENTRY_CLASS_NAME_SWIMLANE)))
        {
            return SdkServiceUtil.getEntryFromEntryTags(
                entry,
                entry.getContext().createCleanJournalRequest(),
                ImmutableSet.of(ENTRY_CLASS_NAME_BOARD),
                ImmutableSet.of(INDEX_ENTRY_TYPE_NAME_BOARD));
        }
        return null;
    }


    /**
     * The milestone tag wins over the goal tag: a board tagged with milestone M and goal G reports
     * M. A board with neither tag, or a non-board entry, gives null.
     */
    public static final TractionId getBoardOwnerId(Entry entry)
    {
        if (entry == null)
        {
            return null;
        }
        if (SdkServiceUtil.checkRequiredEntryClass(entry, ENTRY_CLASS_NAME_BOARD))
        {
            LabelName milestoneTag = entry.getExpectedSingleEntryTag("milestone");
            if (milestoneTag != null)
            {
                return milestoneTag.getTractionId();
            }
            LabelName goalTag = entry.getExpectedSingleEntryTag("goal");
            if (goalTag != null)
            {
                return goalTag.getTractionId();
            }
            return null;
        }
        return null;
    }


    public static final EntryIterator getOwnedBoards(Entry entry)
    {
        if (entry == null)
        {
            return EntryIterator.EMPTY_ENTRY_ITERATOR;
        }
        // The custom filter keeps only those tagged boards whose owner, as getBoardOwnerId
        // resolves it, is this entry. A board that carries the entry's tag but is owned by a
        // different milestone or goal is dropped. A board with no owner yields null, which never
        // equals the original id.
        JournalRequest jreq = entry.getContext().createCleanJournalRequest();
        jreq.setCustomFilter(boardEntry -> 
        {
            if (entry.getOriginalId().equals(getBoardOwnerId(boardEntry)))
            {
                return true;
            }
            return false;
        });
        return SdkServiceUtil.getEntryTaggedEntries(
            entry,
            jreq,
            ImmutableSet.of(ENTRY_CLASS_NAME_BOARD));
    }


    /**
     * Board entries report false even if they carry a board tag themselves. Any other entry is on
     * a board when its title has at least one system label of the board index type.
     */
    public static final boolean isOnAtLeastOneBoard(Entry entry)
    {
        if (entry == null)
        {
            return false;
        }
        if (ENTRY_CLASS_NAME_BOARD.equals(entry.getEntryClass().getName()))
        {
            return false;
        }
        if (entry.getTitleItem().getLabels().getSystem(ImmutableSet.of(INDEX_ENTRY_TYPE_NAME_BOARD)).hasNext())
        {
            return true;
        }
        return false;
    }


    /**
     * Iterator of all of the columns on this board.  These will include
     * "normal" columns as well as the start and nob columns.
     */
    public static final EntryIterator getBoardColumns(Entry board)
    {
        if (board == null)
        {
            return EntryIterator.EMPTY_ENTRY_ITERATOR;
        }
        // Uses the board's own context for a clean request, so no extra filter narrows the
        // columns.
        return getBoardColumns(board, board.getContext().createCleanJournalRequest());
    }


    /**
     * Iterator of all of the columns on this board.  These will include
     * "normal" columns as well as the start and nob columns.  The journal
     * request may be used, for example, to exclude the regular columns
     * 
     */
    public static final EntryIterator getBoardColumns(Entry board, CJournalRequest jrequest)
    {
        if (!SdkServiceUtil.checkRequiredEntryClass(board, ENTRY_CLASS_NAME_BOARD))
        {
            return EntryIterator.EMPTY_ENTRY_ITERATOR;
        }
        return SdkServiceUtil.getEntryTaggedEntries(
            board,
            jrequest,
            ImmutableSet.of(ENTRY_CLASS_NAME_COLUMN));
    }


    /**
     * Same as getBoardColumns, but the "normal" column-type filter leaves out the start and nob
     * columns.
     */
    public static final EntryIterator getNormalBoardColumns(Entry board)
    {
        if (!SdkServiceUtil.checkRequiredEntryClass(board, ENTRY_CLASS_NAME_BOARD))
        {
            return EntryIterator.EMPTY_ENTRY_ITERATOR;
        }
        JournalRequest jreq = board.getContext().createCleanJournalRequest();
        // If the filter cannot be set, an empty iterator is returned instead of an unfiltered one,
        // so start and nob columns never leak into the result.
        if (!addOrSetSearchForNormalColumns(jreq))
        {
            return EntryIterator.EMPTY_ENTRY_ITERATOR;
        }
        return SdkServiceUtil.getEntryTaggedEntries(
            board,
            jreq,
            ImmutableSet.of(ENTRY_CLASS_NAME_COLUMN));
    }


    /**
     * Only swimlanes that have their own entry can be found here; the default swimlane has no
     * entry.
     */
    public static final EntryIterator getBoardSwimlanes(Entry board)
    {
        if (!SdkServiceUtil.checkRequiredEntryClass(board, ENTRY_CLASS_NAME_BOARD))
        {
            return EntryIterator.EMPTY_ENTRY_ITERATOR;
        }
        return SdkServiceUtil.getEntryTaggedEntries(
            board,
            board.getContext().createCleanJournalRequest(),
            ImmutableSet.of(ENTRY_CLASS_NAME_SWIMLANE));
    }


    /**
     * Returns the list of work items in the start column of the board.
     */
    public static final ListContext getStartColumnList(Entry board)
    {
        if (board == null)
        {
            return null;
        }
        ListType startColumnType = startColumnListType();
        // A null list type means the start column list is not configured on the server, and the
        // result is then null as well.
        if (startColumnType == null)
        {
            return null;
        }
        // The board is handed to the list context through a supplier; the last two arguments are
        // left null.
        return startColumnType.createListContext(board.getContext(), ()-> board, null, null);
    }


    /**
     * Returns the board's Column Entry that the given work item is tagged with.
     * 
     */
    public static final Entry getContainingColumnEntry(Entry entry, Entry board)
    {
        // Collects the ids of every column the work item is tagged with. Tags pointing at columns
        // of other boards are included here and filtered out below.
        Set<TractionId> columnIds = entry.getTitleItem().getLabels().getSystem(ImmutableSet.of(INDEX_ENTRY_TYPE_NAME_COLUMN))
            .stream()
            .map(Label::getLabelName)
            .map(LabelName::getTractionId)
            .collect(Collectors.toSet());
        // An untagged item returns early, without loading the board's columns.
        if (columnIds.isEmpty())
        {
            return null;
        }
        // Scans all of the board's columns, including start and nob, and returns the first one
        // whose id is among the item's column tags. With a null board the iterator is empty and
        // the result is null.
        return getBoardColumns(board)
            .stream()
            .filter(column -> columnIds.contains(column.getTractionId()))
            .findFirst()
            .orElse(null);
    }


    /**
     * Takes the list's traction id for the given context as the board id. A loaded entry that is
     * not a board, or any load failure, gives null.
     */
    public static final Entry getOwningBoard(ListContext list, Context context)
    {
        TractionId boardId = list.getTractionId(context);
        try
        {
            Entry entry = context.getJournal().getEntry(boardId, context.createCleanJournalRequest());
            if (!SdkServiceUtil.checkRequiredEntryClass(entry, ENTRY_CLASS_NAME_BOARD))
            {
                return null;
            }
            return entry;
        }
        catch (Exception x)
        {
            Debug.logWarning(Debug.sdk, x, "");
            return null;
        }
    }


    /**
     * Passes the goal and milestone types together with the board index type; these are the two
     * tags that getBoardOwnerId reads ownership from.
     */
    public static final EntryIterator getEntryTaggedBoards(CJournalRequest jrequest, Collection<? extends LabelName> labelNames)
    {
        return SdkServiceUtil.getEntryTaggedEntries(jrequest, labelNames, ImmutableSet.of("goal", "milestone"), ImmutableSet.of(INDEX_ENTRY_TYPE_NAME_BOARD));
    }


    /**
     * Resolves the board entry tags among labelNames to the board entries they point at.
     */
    public static final EntryIterator getBoardsFromBoardEntryTags(CJournalRequest jrequest, Collection<? extends LabelName> labelNames)
    {
        return SdkServiceUtil.getEntriesFromEntryTags(jrequest, labelNames, ImmutableSet.of(INDEX_ENTRY_TYPE_NAME_BOARD), ImmutableSet.of(INDEX_ENTRY_TYPE_NAME_BOARD));
    }


    /**
     * Same as getBoardsFromBoardEntryTags but for columns. Note that the parameters come in the
     * reverse order.
     */
    public static final EntryIterator getColumnsFromEntryTags(Collection<? extends LabelName> labelNames, CJournalRequest jrequest)
    {
        return SdkServiceUtil.getEntriesFromEntryTags(jrequest, labelNames, ImmutableSet.of(INDEX_ENTRY_TYPE_NAME_COLUMN), ImmutableSet.of(INDEX_ENTRY_TYPE_NAME_COLUMN));
    }


    /**
     * These three overloads filter a label-name collection by entry class into an
     * insertion-ordered set. The Entry overloads below do the same for an entry's own tags.
     */
    public static final LinkedHashSet<LabelName> getBoardEntryTags(Collection<? extends LabelName> labelNames)
    {
        return SdkServiceUtil.getMatchingEntryTagLabelNames(labelNames, ENTRY_CLASS_NAME_BOARD);
    }


    public static final LinkedHashSet<LabelName> getColumnEntryTags(Collection<? extends LabelName> labelNames)
    {
        return SdkServiceUtil.getMatchingEntryTagLabelNames(labelNames, ENTRY_CLASS_NAME_COLUMN);
    }


    public static final LinkedHashSet<LabelName> getSwimlaneEntryTags(Collection<? extends LabelName> labelNames)
    {
        return SdkServiceUtil.getMatchingEntryTagLabelNames(labelNames, ENTRY_CLASS_NAME_SWIMLANE);
    }


    public static final LinkedHashSet<LabelName> getBoardEntryTags(Entry entry)
    {
        return SdkServiceUtil.getMatchingEntryTagLabelNames(entry, ENTRY_CLASS_NAME_BOARD);
    }


    public static final LinkedHashSet<LabelName> getColumnEntryTags(Entry entry)
    {
        return SdkServiceUtil.getMatchingEntryTagLabelNames(entry, ENTRY_CLASS_NAME_COLUMN);
    }


    public static final LinkedHashSet<LabelName> getSwimlaneEntryTags(Entry entry)
    {
        return SdkServiceUtil.getMatchingEntryTagLabelNames(entry, ENTRY_CLASS_NAME_SWIMLANE);
    }


    /**
     * Sets the given Journal Request to retrieve only the normal columns on a
     * Board.
     * @return - true if the search was set up.
     */
    public static boolean addOrSetSearchForNormalColumns(JournalRequest jreq)
    {
        if (SdkServiceUtil.addConjunctionOrSetSearch(
            jreq,
            "f(kanban_column_type:normal)").hadError())
        {
            Debug.logWarning("Failed to set filter expression to exclude start and end columns.");
            return false;
        }
        return true;
    }


    /**
     * Each list type accessor queries the server configuration's factory on every call.
     * getStartColumnList treats a null result as an unconfigured list.
     */
    public static final ListType nobColumnListType()
    {
        return ServerConfiguration.getInstance().getListTypeFactory().getType(LIST_TYPE_NAME_BOARD_NOB_COLUMN_ENTRIES);
    }


    public static final ListType startColumnListType()
    {
        return ServerConfiguration.getInstance().getListTypeFactory().getType(LIST_TYPE_NAME_BOARD_START_COLUMN_ENTRIES);
    }


    public static final ListType namedSwimlaneColumnListType()
    {
        return ServerConfiguration.getInstance().getListTypeFactory().getType(LIST_TYPE_NAME_SWIMLANE_COLUMN_ENTRIES);
    }


    public static final ListType defaultSwimlaneColumnListType()
    {
        return ServerConfiguration.getInstance().getListTypeFactory().getType(LIST_TYPE_COLUMN_DEFAULT_SWIMLANE_ENTRIES);
    }


    public static final ListType boardSwimlanesListType()
    {
        return ServerConfiguration.getInstance().getListTypeFactory().getType(LIST_TYPE_NAME_BOARD_SWIMLANES);
    }


    public static final ListType boardColumnsListType()
    {
        return ServerConfiguration.getInstance().getListTypeFactory().getType(LIST_TYPE_NAME_BOARD_COLUMNS);
    }


    public static final ListType boardOptionalColumnsListType()
    {
        return ServerConfiguration.getInstance().getListTypeFactory().getType(LIST_TYPE_NAME_BOARD_OPTIONAL_COLUMNS);
    }


    /**
     * True when the current view's main entry is this board, or is the entry that Board reports as
     * owning it. Also true when the current scope's singleBoard property names this board.
     */
    public static final boolean isBoardView(Entry boardEntry)
    {
        if (boardEntry == null)
        {
            return false;
        }
        Context context = boardEntry.getContext();
        Entry mainEntry = boardEntry.getContext().getTractionView().getMainEntry();
        // Without a main entry there is no board view to match, so the single-board check is
        // skipped as well.
        if (mainEntry == null)
        {
            return false;
        }
        if (mainEntry.isVersionOfSameEntry(boardEntry)
            || mainEntry.isVersionOfSameEntry(Board.getInstanceForBoardEntry(boardEntry).getOwningEntry()))
        {
            return true;
        }
        // isSameEntry compares entries across versions, matching how the main entry is compared
        // above.
        if (boardEntry.getTractionId().isSameEntry(getSingleBoardEntryId(context)))
        {
            return true;
        }
        return false;
    }


    /**
     * Builds an id from the current scope's long singleBoard property.
     */
    private static final TractionId getSingleBoardEntryId(Context context)
    {
        // Delegate to SdkFactory
        return context.getSdkFactory().createTractionId(context.getCurrentScope().getLongProperty("singleBoard"));
    }
}
