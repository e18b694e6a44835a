package com.bralatix.kanban;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Iterators;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.Label;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.Reference;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.iter.ReclassificationIterator;
import com.bralatix.sdk.list.ListContext;
import com.bralatix.sdk.list.ListType;
import com.bralatix.sdk.list.StandardListType;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.SdkServiceUtil;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/** 
 * Provides an abstraction for managing a board, board columns, swimlanes, etc. 
 * 
 * This class inherently hides several patterns around the handling of invalid
 * states (see {@link KanbanObject}). Refer to that interface for context.
 * 
 *  This controlled invalid state is aimed at providing a layer in which user
 *  code doesn't have to deal with the possibility of failures in many cases.
 */
public final class Board implements KanbanObject
{
    private final static String ENTRY_CACHE_KEY_PREFIX = "_Entry2Board";
    private final static String LIST_CACHE_KEY_PREFIX = "_List2Board";
    
    
    public final static Board getInstanceForBoardOwnedList(Context context, ListContext boardOwnedList)
    {
        return createInstanceForList(context, boardOwnedList);
    }
    
    
    /**  
     * As some client code ends up dealing with board entries as well, this is
     * a convenience method for instantiating based on the actual board entry.
     */
    public final static Board getInstanceForBoardEntry(Entry boardEntry)
    {
        if (boardEntry == null)
        {
            return createInvalidInstance();
        }
        else
        {
            return createInstance(boardEntry);
        }
    }

    

    
    /**  
     * We should only ever construct an invalid instance directly.
     */
    public final static Board createInvalidInstance()
    {
        return new Board(null, null);
    }

    
    /**  
     * Performs some basic valdity checks, creating an instance only when
     * valid, and an invalid instance otherwise.
     */
    public final static Board createInstance(Entry boardEntry)
    {
        // Anything other than a kanban_board entry, presumably including null, yields an invalid
        // instance, so callers get a non-null Board either way.
        if (SdkServiceUtil.checkRequiredEntryClass(
            boardEntry, "kanban_board"))
        {
            return createInstanceImpl(boardEntry);
        }
        else
        {
            return createInvalidInstance();
        }
    }

    
    public final static Board createInstanceForList(Context context, ListContext list)
    {
        Entry boardEntry;
        
        // A list with no owning board yields an invalid Board instead of null.
        boardEntry = KanbanUtil.getOwningBoard(list, context);
        if (boardEntry == null)
        {
            return createInvalidInstance();
        }
        else
        {
            return createInstance(boardEntry);
        }
    }
    
    private final static Board createInstanceImpl(Entry boardEntry)
    {
        // The owning entry is resolved once here and fixed for the life of this instance, so a
        // change of owner needs a new Board.
        return new Board(boardEntry, getOwningEntry(boardEntry));
    }
    
    
    /**  
     * Returns the milestone tagging the board, or the goal if there is no
     * milestone.
     */
    private final static Entry getOwningEntry(Entry boardEntry)
    {
        // The milestone tag takes priority over the goal tag. If both lookups give null, the board
        // has no owner and no nob column.
        Entry maybe = boardEntry.getExpectedSingleEntryFromEntryTag(
            boardEntry.getContext().createCleanJournalRequest(),
            "milestone");
        
        if (maybe != null)
        {
            return maybe;
        }
        
        return boardEntry.getExpectedSingleEntryFromEntryTag(
            boardEntry.getContext().createCleanJournalRequest(),
            "goal");
    }
    
    
    /**  
     * Cached view of a board's columns, grouped by column type.
     */
    public final static class Columns
    {
        private final Column nob;
        private final Column start;
        private final ImmutableList<Column> normal;
        private final Column end;
        private final Column archive;
        
        private final ImmutableMap<TractionId, Column> columnEntryId2column;
        
        private Columns(
            Column nob,
            Column start,
            ImmutableList<Column> normal,
            Column end,
            Column archive,
            ImmutableMap<TractionId, Column> columnEntryId2column)
        {
            this.nob = nob;
            this.start = start;
            this.normal = normal;
            this.end = end;
            this.archive = archive;
            this.columnEntryId2column = columnEntryId2column;
        }
        
        /**  
         * Get the nob column, if any.
         */
        public final Column getNob()
        {
            return nob;
        }
        
        /**  
         * Get the start column.
         */
        public final Column getStart()
        {
            return start;
        }

        /**  
         * Get the normal columns.
         */
        public final ImmutableList<Column> getNormal()
        {
            return normal;
        }
        
        /**  
         * Get the end column, if any.
         */
        public final Column getEnd()
        {
            return end;
        }

        /**  
         * Get the archive column, if any.
         */
        public final Column getArchive()
        {
            return archive;
        }

        /**  
         * Returns whether the board has a column of the given type.
         */
        public final boolean has(ColumnType type)
        {
            switch (type)
            {
                case NOT_ON_BOARD:
                    return nob == null ? false : true;
                case START:
                    return start == null ? false : true;
                case NORMAL:
                    return normal.isEmpty() ? false : true;
                case END:
                    return end == null ? false : true;
                case ARCHIVE:
                    return archive == null ? false : true;
                default:
                    return false;
            }
        }
        
        /**  
         * Returns true iff the column entry tag _label column entryId_ (as
         * opposed to the actual entry id) is present in our map.
         */
        public final boolean has(TractionId columnEntryId)
        {
            return columnEntryId2column.containsKey(columnEntryId);
        }
        
        /**  
         * Attempts to return a column matching the given column entry id, and
         * returns null otherwise.
         */
        public final Column get(TractionId columnEntryId)
        {
            return columnEntryId2column.get(columnEntryId);
        }

        /**  
         * Returns a set of all of the _entry id tags_, for example, the labels
         * *_column. Typically, we'll use this for simple entry searches or near
         * clones thereof.
         */
        public final Set<LabelName> getEntryLabels()
        {
            // The keys are column entry ids, so the end and archive columns are included but nob
            // and start are not.
            return columnEntryId2column.keySet().stream()
                .map(TractionId::getLabelName).collect(Collectors.toSet());
        }
        
        /**  
         * Returns true if any of the given set contain one of our column tags.
         */
        public final boolean hasAny(Set<TractionId> ids)
        {
            // A null or empty id set, or a board with no mapped columns, yields false.
            if (CollectionsUtil.isNullOrEmpty(ids) || columnEntryId2column.isEmpty())
            {
                return false;
            }
            else
            {
                return columnEntryId2column.keySet().stream().anyMatch(ids::contains);
            }
        }
    }
    
    
    /**  
     * Cached view of a board's named swimlanes.
     */
    public final class Swimlanes
    {
        private final ImmutableMap<TractionId, Entry> id2entry;
        
        private Swimlanes(ImmutableMap<TractionId, Entry> id2entry)
        {
            this.id2entry = id2entry;
        }
        
        /**  
         * Returns true if the given kanban_swimlane TractionId appears in this
         * board.
         */
        public final boolean has(TractionId id)
        {
            return id2entry.containsKey(id);
        }

        /**
         * Unlike {@link #has(TractionId)}, returns true if any of the given
         * kanban_swimlane TractionId's appear in this board.
         */
        public final boolean hasAny(Collection<? extends TractionId> ids)
        {
            // A null or empty collection, or a board with no named swimlanes, yields false.
            if (CollectionsUtil.isNullOrEmpty(ids) || id2entry.isEmpty())
            {
                return false;
            }
            else
            {
                return id2entry.keySet().stream().anyMatch(ids::contains);
            }
        }
        
        /**  
         * Returns the default swimlane.
         */
        public final Swimlane getDefault()
        {
            // A new default instance is created on each call rather than cached.
            return Swimlane.createDefaultInstance(Board.this);
        }
        
        /**  
         * Returns a specific (non-default) swimlane, if present.
         * 
         * @param id the entry Id for the kanban_swimlane label
         */
        public final Swimlane get(TractionId id)
        {
            Entry entry = id2entry.get(id);
            
            if (entry == null)
            {
                return null;
            }
            else
            {
                return Swimlane.createInstance(Board.this, entry);
            }
        }
        
        /**  
         * Return a list of swimlanes that operate in non-default mode (i.e. they
         * have the appropriate swimlane entry attached.) This does not return a
         * default swimlane.
         */
        public final List<Swimlane> getNamed()
        {
            // Each call creates new Swimlane instances, in the order of the iteration over the
            // ImmutableMap values.
            return id2entry.values().stream().map(
                swimlaneEntry -> Swimlane.createInstance(Board.this, swimlaneEntry))
                .collect(Collectors.toList());
        }

        /**  
         * Returns the swimlane entries themselves.
         */
        public final Collection<Entry> getEntries()
        {
            return id2entry.values();
        }
        
        /**  
         * Returns the label names (generally used for search).
         */
        public final Set<LabelName> getEntryLabels()
        {
            return id2entry.values().stream().map(Entry::getLabelName).collect(Collectors.toSet());
        }
    }
    
    
    /**  
     * Returns the set of static and non-static board lists.
     */
    private final class ListsForBoard implements Iterable<ListContext>
    {
        private List<ListType> boardListTypes;

        @Override
        public final Iterator<ListContext> iterator()
        {
            return Iterators.transform(boardListTypes().iterator(),
                listType -> listType.createListContext(boardEntry));
        }
        
        
        private final List<ListType> boardListTypes()
        {
            if (boardListTypes == null)
            {
                ImmutableList.Builder<ListType> types = ImmutableList.builder();

                // The nob list type is added only when the owner is a milestone or goal, matching
                // the nob column created in createColumns.
                if (hasNotOnBoardColumn())
                {
                    types.add(KanbanUtil.nobColumnListType());
                }
                
                types.add(KanbanUtil.startColumnListType());
                types.add(KanbanUtil.boardColumnsListType());
                types.add(KanbanUtil.boardOptionalColumnsListType());
                types.add(KanbanUtil.boardSwimlanesListType());
                
                boardListTypes = types.build();
            }
            
            return boardListTypes;
        }
    }
    
    
    /**
     * Returns all of the column lists for the default swimlane.
     */
    private final class ListsForDefaultSwimlaneColums implements Iterable<ListContext>
    {
        private List<Column> columnsWithEntries;

        @Override
        public final Iterator<ListContext> iterator()
        {
            ListType defaultSwimlaneColumnListType;
            
            defaultSwimlaneColumnListType = KanbanUtil.defaultSwimlaneColumnListType();
            
            // Only the normal, end and archive columns have column entries. The nob and start
            // columns are built from the board, so they are covered by the static board lists
            // instead.
            return Iterators.transform(columnsWithEntries().iterator(),
                col -> defaultSwimlaneColumnListType.createListContext(col.getColumnEntry()));
        }
        
        
        /**  
         * Collects the normal columns followed by the end and archive columns,
         * if present.
         */
        private final List<Column> columnsWithEntries()
        {
            if (columnsWithEntries == null)
            {
                // The normal columns will always be included.
                ImmutableList.Builder<Column> list = ImmutableList.builder();
                Columns cols = getColumns();
                list.addAll(cols.getNormal());
                
                // Include the end column if present
                Column end = cols.getEnd();
                if (end != null)
                {
                    list.add(end);
                }
                
                // Include the archive column if present
                Column arc = cols.getArchive();
                if (arc != null)
                {
                    list.add(arc);
                }

                columnsWithEntries = list.build();
            }
            
            return columnsWithEntries;
        }
    }

    
    /**
     * Return the lists for each combination of named swimlane and normal
     * column. Combinations for which no SwimlaneAndColumn can be made are
     * skipped.
     */
    private final class ListsForNamedSwimlaneColumns implements Iterable<ListContext>
    {
        private List<SwimlaneAndColumn> swimlaneAndColumns;
        
        @Override
        public final Iterator<ListContext> iterator()
        {
            ListType namedSwimlaneColumnListType;
            
            namedSwimlaneColumnListType = KanbanUtil.namedSwimlaneColumnListType();
            
            return Iterators.transform(swimlaneAndColumns().iterator(),
                swimlaneAndColumn -> swimlaneAndColumn.createListContext(namedSwimlaneColumnListType, getContext()));
        }
        
        
        private final List<SwimlaneAndColumn> swimlaneAndColumns()
        {
            if (swimlaneAndColumns == null)
            {
                ImmutableList.Builder<SwimlaneAndColumn> list = ImmutableList.builder();
                List<Column> normalColumns = getColumns().getNormal();
                
                // This produces the cross product of named swimlanes and normal columns. For 2
                // swimlanes and 3 normal columns it makes up to 6 lists, and pairs that fail are
                // logged and dropped. End and archive columns are not paired with named swimlanes.
                for (Swimlane swim : getSwimlanes().getNamed())
                {
                    for (Column col : normalColumns)
                    {
                        SwimlaneAndColumn result = SwimlaneAndColumn.getInstance(swim, col);
                        
                        if (result == null)
                        {
                            // Yuck. This probably means that the column is invalid.
                            Debug.logWarning("Failed to make a SwimlaneAndColumn " +
                                "instance for " + swim + " and " + col);
                        }
                        else
                        {
                            list.add(result);
                        }
                    }
                }

                swimlaneAndColumns = list.build();
            }
            
            return swimlaneAndColumns;
        }
    }
    
    
    
    /** 
     * The board entry, or null for an invalid board.
     */
    private final Entry boardEntry;
    
    /** 
     * The goal or milestone that owns this board (at the current moment) if one
     * exists.
     */
    private final Entry owningEntry;
    
    private Columns columns;
    private Swimlanes swimlanes;
    
    
    private Board(Entry boardEntry, Entry owningEntry)
    {
        this.boardEntry = boardEntry;
        this.owningEntry = owningEntry;
    }

    @Override
    public final String toString()
    {
        if (isValid())
        {
            return "Board: " + boardEntry;
        }
        else
        {
            return "Invalid Board";
        }
    }

    @Override
    public final boolean equals(Object other)
    {
        if (!(other instanceof Board))
        {
            return false;
        }
        else
        {
            Board otherBoard = (Board)other;

            // Equality uses only the board entry, so two invalid boards are equal to each other
            // and the owning entry is ignored.
            if (Objects.equals(boardEntry, otherBoard.boardEntry))
            {
                return true;
            }

            return false;
        }
    }
    
    @Override
    public final int hashCode()
    {
        return Objects.hash(boardEntry);
    }

    @Override
    public final boolean isValid()
    {
        return boardEntry == null ? false : true;
    }

    @Override
    public final String getDisplayName()
    {
        return isValid() ? boardEntry.getTitleText() : "Invalid Board";
    }

    public final Entry getBoardEntry()
    {
        return boardEntry;
    }
    
    public final Entry getOwningEntry()
    {
        return owningEntry;
    }
    
    /**
     * The cache is built lazily without synchronization, so concurrent first calls may each build
     * it. onChanged clears it.
     */
    public final Columns getColumns()
    {
        if (columns == null)
        {
            columns = createColumns();
        }
        
        return columns;
    }
    
    
    public final boolean hasNotOnBoardColumn()
    {
        // This depends only on the owning entry, which is resolved once at construction, so the
        // result does not change after onChanged.
        if (owningEntry == null || (!owningEntry.isMilestone() && !owningEntry.isGoal()))
        {
            // Only boards owned by a milestone or a goal have a not on board
            // column.
            return false;
        }
        
        return true;
    }
    
    
    /** 
     * Gets the 'not on board' column title
     */
    public final String getNotOnBoardColumnTitle()
    {
        // A blank or missing property falls back to the default title, as does an invalid board.
        return isValid() ? StringUtils.defaultIfBlank(
            SimpleProperties.loadString(
                boardEntry.getProperties(),
                "kanban_backlog_column_title"),
            "Not on Board") :
                "Not on Board";
    }
    
    
    /** 
     * Gets the start column title
     */
    public final String getStartColumnTitle()
    {
        return isValid() ? StringUtils.defaultIfBlank(
            SimpleProperties.loadString(
                boardEntry.getProperties(),
                "kanban_start_column_title"),
            "Start") :
                "Start";
    }
    
    
    /** 
     * Gets the default swimlane title
     */
    public final String getDefaultSwimlaneTitle()
    {
        return isValid() ? StringUtils.defaultIfBlank(
            SimpleProperties.loadString(
                boardEntry.getProperties(),
                "kanban_default_swimlane_title"),
            "Default Swimlane") :
                "Default Swimlane";
    }
    
    
    
    /** 
     * Returns true if the entry does not carry this board's tag.
     */
    public final boolean notOnBoard(Entry entry)
    {
        if (hasBoardTag(entry))
        {
            return false;
        }
        else
        {
            return true;
        }
    }
    
    
    /** 
     * Determine whether the entry should be treated as being in the start column,
     * i.e. it carries this board's tag but none of the column tags.
     */
    public final boolean inStartColumn(Entry entry)
    {
        if (hasBoardTag(entry) && !hasAnyColumnTag(entry))
        {
            return true;
        }
        else
        {
            return false;
        }
    }
    
    
    /** 
     * Modifies a journal request to wind up with enough constraints applied to
     * search for entries that should be placed into the 'not on board' column.
     * 
     * boolean as we'd like to nop out if something bad happened.
     */
    public final boolean modifyJournalRequestForGetNotOnBoardMembers(JournalRequest jreq)
    {
        if (!isValid())
        {
            // The board could not be resolved.
            return false;
        }
        
        if (!hasNotOnBoardColumn())
        {
            // We have no not on board column.
            return false;
        }
        
        ////////////////////////////////////////////////////////////////////////
        // Apply the joins needed to eliminate any entries that appear either
        // with this board, or listed in the columns.
        ////////////////////////////////////////////////////////////////////////
        
        // Exclude entries matching the board tag
        if (!SdkServiceUtil.addConjunctionOrSetSearchForAnyLabel(
            jreq, ImmutableSet.of(boardEntry.getLabelName()), true).wasSuccessful())
        {
            return false;
        }

        // Exclude entries matching any of our column tags
        if (!SdkServiceUtil.addConjunctionOrSetSearchForAnyLabel(
            jreq, getColumns().getEntryLabels(), true).wasSuccessful())
        {
            return false;
        }
        
        return true;
    }
    
    
    /** 
     * Returns a function used to provide the task entries of the owning
     * milestone or goal for a journal request.
     */
    public final Function<CJournalRequest, EntryIterator> getNotOnBoardMembersProvider()
    {
        if (!isValid())
        {
            throw new IllegalStateException(
                "The board could not be resolved.");
        }
        else if (!hasNotOnBoardColumn())
        {
            throw new IllegalStateException(
                "The board " + boardEntry + " does not have a not-on-board column.");
        }
        
        // This branch is reached only when hasNotOnBoardColumn is true, which already guarantees a
        // non-null milestone or goal owner. The final else cannot be reached unless that check
        // changes.
        if (owningEntry.isMilestone())
        {
            return this::getOwningMilestoneTasks;
        }
        else if (owningEntry.isGoal())
        {
            return this::getOwningGoalTasks;
        }
        else
        {
            throw new IllegalStateException(
                "Illegal owning entry " + owningEntry + ".");
        }
    }
    
    /** 
     * Modifies a journal request to wind up with enough constraints applied to
     * search for entries that should be placed into the 'strt column'.
     * 
     * boolean as we'd like to nop out if something bad happened.
     */
    public final boolean modifyJournalRequestForGetStartColumnMembers(JournalRequest jreq)
    {
        // This excludes entries tagged with any column. It does not require the board tag, so the
        // caller must apply that restriction separately. There is no validity check, so on an
        // invalid board getColumns dereferences a null board entry.
        return SdkServiceUtil.addConjunctionOrSetSearchForAnyLabel(
            jreq, getColumns().getEntryLabels(), true).wasSuccessful();
    }


    /**
     * Acquire the entries labeled with this board.
     */
    public final Function<CJournalRequest, EntryIterator> getAssociatedEntriesProvider()
    {
        // There is no validity check, so this throws NullPointerException on an invalid board.
        LabelName discriminatorLabelName = boardEntry.getLabelName();
        return SdkServiceUtil.getLabeledEntriesFunction(discriminatorLabelName);
    }
    
    
    /** 
     * Applies a restriction to the given search so that entries tagged with
     * any of this board's swimlanes are excluded.
     */
    public final boolean applyNoSwimlanesSearch(JournalRequest jreq)
    {
        // The restriction uses swimlane label names rather than ids. There is no validity check,
        // so on an invalid board the swimlane lookup dereferences a null board entry.
        return SdkServiceUtil.addConjunctionOrSetSearchForAnyLabel(
            jreq, getSwimlanes().getEntryLabels(), true).wasSuccessful();
    }
    
    
    /** 
     * Return information about the kanban_swimlane entries.
     */
    public final Swimlanes getSwimlanes()
    {
        if (swimlanes == null)
        {
            swimlanes = createSwimlanes();
        }
        
        return swimlanes;
    }
    
    
    
    
    /** 
     * Returns whether the child entry is eligible for attachment to the not on board
     * column at the current moment.
     */
    public final boolean hasEligibleNotOnBoardColumn(Entry child)
    {
        if (!isValid() || !hasNotOnBoardColumn())
        {
            return false;
        }
        else
        {
            // The clean request keeps filters already set on the caller's request from changing
            // the milestone or goal lookup.
            Context context = child.getContext();

            
            if (owningEntry.isMilestone())
            {
                // The child belongs here only if its milestone equals the board's owning
                // milestone. A child with no milestone gives null, which never equals the non-null
                // owner.
                if (Objects.equals(
                    owningEntry, child.getOwningMilestone(context.createCleanJournalRequest())))
                {
                    return true;
                }
                
                return false;
            }
            else if (owningEntry.isGoal())
            {
                if (Objects.equals(
                    owningEntry, child.getOwningGoal(context.createCleanJournalRequest())))
                {
                    return true;
                }
                
                return false;
            }
            else
            {
                return false;
            }
        }
    }
    
    
    /** 
     * Wrapper for board entry calls.
     */
    public final Context getContext()
    {
        // This throws NullPointerException on an invalid board, since the board entry is null.
        return boardEntry.getContext();
    }
    
    
    /** 
     * Returns true if the entry is tagged by this board's owning entry.
     */
    public final boolean hasMatchingOwner(Entry entry)
    {
        if (!isValid() || owningEntry == null)
        {
            return false;
        }
        else
        {
            LabelName owningEntryTag = owningEntry.getLabelName();
            
            // Get the entry labels from the title item.
            if (entry.getTitleItem().getLabels().getSystem(
                owningEntryTag.getSystemType()).stream().anyMatch(
                label -> owningEntryTag.equals(label.getLabelName())))
            {
                return true;
            }
            else
            {
                return false;
            }
        }
    }
    

    
    /** 
     * Returns true if the entry is currently on the board specified.
     */
    public final boolean isOn(Entry entry)
    {
        if (!isValid())
        {
            // The board is not valid.
            return false;
        }
        
        LabelName boardEntryTag = boardEntry.getLabelName();
        
        // This matches by label name on the title item, whereas hasBoardTag matches by TractionId
        // through the tag lookup. The two can differ if names and ids diverge.
        if (entry.getTitleItem().getLabels().getSystem(
            boardEntryTag.getSystemType()).stream().anyMatch(
            label -> boardEntryTag.equals(label.getLabelName())))
        {
            return true;
        }
        else
        {
            return false;
        }
    }
    
    
    /** 
     * Returns an {@link Iterable} over the static board lists as well as the
     * dynamically generated swimlane column lists. 
     */
    public final Iterable<ListContext> getAllLists()
    {
        if (!isValid())
        {
            // We'll just get no lists back.
            return ImmutableList.of();
        }
        else
        {
            // The lists are in order: the static board lists, then one list per normal, end and
            // archive column for the default swimlane, then one list per named swimlane and normal
            // column. Each Iterable builds its contents on first iteration and keeps them
            // afterwards.
            return Iterables.concat(
                new ListsForBoard(),
                new ListsForDefaultSwimlaneColums(),
                new ListsForNamedSwimlaneColumns());
        }
    }
    

    
    /** 
     * Clears the cached columns and swimlanes so that they are rebuilt on the
     * next access.
     */
    public final void onChanged()
    {
        if (isValid())
        {
            // An invalid board never builds either cache, so there is nothing to clear.
            columns = null;
            swimlanes = null;
        }
    }
    
    
    /** 
     * Determines whether any of the given ids appears to be a swimlane that
     * was erased from this board.
     */
    public final boolean hadErasedSwimlane(Context context, Collection<TractionId> swimlaneIds)
    {
        if (!isValid())
        {
            // The board is not valid.
            return false;
        }
        
        // The scan stops at the first matching id. An empty collection yields false.
        for (TractionId swimlaneId : swimlaneIds)
        {
            if (isErasedFormerSwimlaneOrColumn(context, swimlaneId))
            {
                return true;
            }
        }
        
        return false;
    }

    
    
    /** 
     * Determines whether a set of ids appear to have had columns removed. See
     * {@link #hadErasedSwimlane}.
     */
    public final boolean hadErasedColumn(Context context, Collection<TractionId> columnIds)
    {
        if (!isValid())
        {
            // The board is not valid.
            return false;
        }
        
        // The scan stops at the first matching id. An empty collection yields false, and a column
        // id is checked the same way as a swimlane id.
        for (TractionId columnId : columnIds)
        {
            if (isErasedFormerSwimlaneOrColumn(context, columnId))
            {
                return true;
            }
        }
        
        return false;
    }
    
    
    
    /** 
     * Builds the cached column state from the board's column entries.
     */
    private final Columns createColumns()
    {
        Column end = null;
        Column archive = null;
        
        ImmutableList.Builder<Column> normal = ImmutableList.builder();
        ImmutableMap.Builder<TractionId, Column> columnEntryId2column = ImmutableMap.builder();
        
        
        // Get all of the column entries which will eventually resolve to column
        // instances.
        EntryIterator columnEntries = SdkServiceUtil.getEntryTaggedEntries(
            boardEntry, getContext().createCleanJournalRequest(),
            ImmutableSet.of("kanban_column"));
        
        while (columnEntries.hasNext())
        {
            Entry columnEntry = columnEntries.next();
            
            Column column = Column.createInstance(this, columnEntry);
            
            switch (column.getType())
            {
                case NORMAL:
                {
                    normal.add(column);
                    // Every normal column is mapped by its column entry id. ImmutableMap.Builder
                    // throws on a duplicate key when built, so the iterator is relied on to return
                    // each column entry once.
                    columnEntryId2column.put(columnEntry.getTractionId(), column);
                    break;
                }
                case END:
                {
                    // Only the first end column from the iterator is kept and mapped; later ones
                    // are logged and left out of the id map, so entries tagged only with a
                    // duplicate end column are treated as being in the start column.
                    if (end == null)
                    {
                        end = column;
                        columnEntryId2column.put(columnEntry.getTractionId(), column);
                    }
                    else
                    {
                        Debug.logWarning("Ignoring duplicate end column " +
                            column + " for " + boardEntry + " (already found " + end + ").");
                    }
                    
                    break;
                }
                case ARCHIVE:
                {
                    // As with the end column, only the first archive column is kept and mapped,
                    // and later duplicates are logged and left out of the id map.
                    if (archive == null)
                    {
                        archive = column;
                        columnEntryId2column.put(columnEntry.getTractionId(), column);
                    }
                    else
                    {
                        Debug.logWarning("Ignoring duplicate archive column " +
                            column + " for " + boardEntry + " (already found " + archive + ").");
                    }
                    
                    break;
                }
                // Ignore invalid column entries.
                default:
                {
                    // Unknown column types are logged and dropped, so they never reach the normal
                    // list or the id map and entries tagged with them count as having no column
                    // tag.
                    Debug.logWarning("Ignoring invalid column " + column + " for " + boardEntry + ".");
                    break;
                }
            }
        }
        
        // The nob and start columns are built from the board itself rather than from tagged
        // entries, so they never appear in the id map. A board owned by neither a milestone nor a
        // goal gets a null nob column.
        return new Columns(
            hasNotOnBoardColumn() ? Column.createNotOnBoardInstance(this) : null,
            Column.createStartInstance(this),
            normal.build(),
            end,
            archive,
            columnEntryId2column.build());
    }
    
    
    private final Swimlanes createSwimlanes()
    {
        // Get all of the swimlane entries. 
        ImmutableMap.Builder<TractionId, Entry> id2entry = ImmutableMap.builder();
        
        EntryIterator swimlaneEntries = SdkServiceUtil.getEntryTaggedEntries(
            boardEntry, getContext().createCleanJournalRequest(),
            ImmutableSet.of("kanban_swimlane"));
        
        while (swimlaneEntries.hasNext())
        {
            Entry swimlaneEntry = swimlaneEntries.next();
            
            // Duplicate swimlane ids would make the builder throw on build, so each swimlane entry
            // is expected to appear once.
            id2entry.put(swimlaneEntry.getTractionId(), swimlaneEntry);
        }
        
        return new Swimlanes(id2entry.build());
    }
    

    
    private final boolean hasBoardTag(Entry entry)
    {
        // The match is by this board's TractionId among the entry's kanban_board tags. It
        // dereferences the board entry, so callers of notOnBoard and inStartColumn need a valid
        // board.
        return SdkServiceUtil.getMatchingEntryTagIds(entry, "kanban_board").contains(
            boardEntry.getTractionId());
    }

    
    /** 
     * Returns whether the entry is attached to one of the columns.
     */
    private final boolean hasAnyColumnTag(Entry entry)
    {
        return getColumns().hasAny(SdkServiceUtil.getMatchingEntryTagIds(entry, "kanban_column"));
    }
    
    
    
    /** 
     * Gets the task entries of the owning milestone, restricted by the
     * request's search.
     */
    private final EntryIterator getOwningMilestoneTasks(CJournalRequest jrequest)
    {
        return StandardListType.MILESTONE.getMembers(
            getOwningMilestoneTaskList(jrequest.getContext()),
            jrequest)
            .getEntries(jrequest.getSearch());
    }
    
    
    /** 
     * Ah yes, the same as above for goals.
     */
    private final EntryIterator getOwningGoalTasks(CJournalRequest jrequest)
    {
        return StandardListType.GOAL.getMembers(
            getOwningGoalTaskList(jrequest.getContext()),
            jrequest)
            .getEntries(jrequest.getSearch());
    }
    
    
    private final ListContext getOwningMilestoneTaskList(Context context)
    {
        return StandardListType.MILESTONE.createListContextForOwningEntry(owningEntry);
    }
    
    
    private final ListContext getOwningGoalTaskList(Context context)
    {
        return StandardListType.GOAL.createListContextForOwningEntry(owningEntry);
    }
    
    
    /** 
     * Checks the given swimlane or column entry against this board's label,
     * both on the entry itself and in its latest reclassification.
     */
    private final boolean isErasedFormerSwimlaneOrColumn(Context context, TractionId swimlaneOrColumnId)
    {
        LabelName boardLabelName = boardEntry.getLabelName();
        
        try
        {
            // The id may belong to an entry that no longer carries the board label, so the entry
            // is fetched fresh with a clean request rather than looked up in the cached columns or
            // swimlanes.
            Entry entry = context.getJournal().getEntry(swimlaneOrColumnId,
                context.createCleanJournalRequest());
            
            // See if an explicit board label remains.
            if (entry.getTitleItem().getLabels().getSystem(
                "kanban_board").stream().map(Label::getLabelName).anyMatch(boardLabelName::equals))
            {
                return true;
            }
            
            // Check whether the latest reclassification removed the board label.
            ReclassificationIterator recats = entry.getReferences().getReclassifications(Reference.DIRECTION_INCOMING);
            
            while (recats.hasNext())
            {
                if (recats.nextReclassification().getRemoved().contains(boardLabelName))
                {
                    return true;
                }
            }
            
            return false;
        }
        catch (AuthenticationException | JournalException e)
        {
            // Lookup and authentication failures are logged and treated as not erased, so a single
            // failing id never aborts the scan in the callers.
            Debug.logWarning(Debug.sdk, e, "");
        }
        
        return false;
    }
}
