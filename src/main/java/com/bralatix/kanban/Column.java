/*
 * Represents one column of a Kanban board as a board, a ColumnType and, for real columns, the
 * column entry. The static factories build instances either directly from a board and entry or, in
 * getInstanceForList, by reading a list's type name, loading an entry through the journal and
 * taking the matching Column from that board's own columns. Columns without their own entry
 * (not-on-board, start, invalid) carry a null entry. equals, hashCode, isValid and getDisplayName
 * all rely on that, telling such columns apart by type and board alone.
 */
package com.bralatix.kanban;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.DraftNotVisibleException;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.list.ListContext;

import java.util.Objects;

/**
 * Lightweight representation of a Kanban column.  Also used to represent columns that have no
 * column entry: not on board and start.
 */
public class Column implements KanbanObject {

  //----------------------------------------------------------------------------
  // Static factory methods
  //----------------------------------------------------------------------------

  public static final Column createNotOnBoardInstance(final Board board) {
    // Fails fast rather than returning a not-on-board column for a board that has none;
    // createStartInstance below makes no such check.
    if (board.hasNotOnBoardColumn()) 
      return new Column(board, ColumnType.NOT_ON_BOARD, null);
    else
      throw new IllegalArgumentException(board + " does not have a not-on-board column.");
  }

  public static final Column createStartInstance(final Board board) {
    return new Column(board, ColumnType.START, null);
  }
  
  public static final Column createInstance(final Board board, final Entry columnEntry) {
    // fromEntry only yields NONE, NORMAL, END or ARCHIVE, returning NONE when the entry is not of
    // class kanban_column, so this factory never produces not-on-board or start columns.
    final ColumnType type = ColumnType.fromEntry(columnEntry);
    
    // The invalid instance here still keeps its board but drops the entry, so toString prints just
    // Column:none and equals treats every such column on the same board as equal.
    if (ColumnType.NONE == type) {
      // this means that the requested column is invalid, so just return the invalid instance
      return new Column(board, ColumnType.NONE, null);
    }
    else {
      return new Column(board, type, columnEntry);
    }
  }

  /**
   * Given a {@code ListContext} that corresponds to a Kanban column, 
   * returns the {@code Column} that represents the column in question, based on the list type name:
   * 
   *   <ul>
   *     <li>{@code kanban_default_swimlane_column_entries} : returns the corresponding {@code Column}</li>
   *     <li>{@code kanban_swimlane_column_entries} : returns the corresponding {@code Column}</li>
   *     <li>{@code kanban_board_nob_column_entries} : returns the board's not-on-board {@code Column}</li>
   *     <li>{@code kanban_board_start_column_entries} : returns the board's start {@code Column}</li>
   *   </ul>
   * 
   * @param jcnxt - Journal {@code Context}
   * @param listContext - corresponds to a column list
   * 
   * @return the {@code Column} object that corresponds to the {@code ListContext}, or {@code null} if not a 
   * column-corresponding list.
   */
  public static final Column getInstanceForList(
      final Context jcnxt,
      final ListContext listContext) throws AuthenticationException, DraftNotVisibleException {
    
    // The list type name alone chooses the lookup; for example a list of type
    // kanban_board_start_column_entries resolves to the board's start column, while any name not
    // handled below yields null rather than an exception.
    final String listType = listContext.getType().getName();

    Column ret;
    
    switch (listType) {
      
      case "kanban_default_swimlane_column_entries":
        ret = getInstanceForColumnInDefaultSwimlane(jcnxt, listContext);
        break;
        
      case "kanban_swimlane_column_entries":
        ret = getInstanceForColumnInNamedSwimlane(jcnxt, listContext);
        break;
        
      case "kanban_board_nob_column_entries":
        ret = getInstanceForNobColumn(jcnxt, listContext);
        break;
        
      case "kanban_board_start_column_entries":
        ret = getInstanceForStartColumn(jcnxt, listContext);
        break;
        
      default:
        ret = null;
    }
    
    return ret;
  }

  private static final Column getInstanceForColumnInDefaultSwimlane(
      final Context jcnxt,
      final ListContext listContext) throws AuthenticationException, DraftNotVisibleException {
    // For a default-swimlane list the list's id is used both to load the column entry and as the
    // key into the board's columns.
    final TractionId columnEntityId = listContext.getTractionId(jcnxt);
    try {
      // The loaded column entry only serves to find its board; the returned Column comes from that
      // board's own columns rather than being built here.
      final Entry columnEntry = jcnxt.getJournal().getEntry(
          columnEntityId,
          jcnxt.createCleanJournalRequest());
      
      final Board board = Board.getInstanceForBoardEntry(KanbanUtil.getBoard(columnEntry));
      
      return board.getColumns().get(columnEntityId);
    }
    catch (final DraftNotVisibleException err) {
      // DraftNotVisibleException is rethrown unchanged as the checked exception this method
      // declares, while any other JournalException is wrapped in the unchecked
      // TractionRuntimeException; the two special-column lookups below handle failures the same
      // way.
      throw err;
    }
    catch (final JournalException err) {
      throw TractionRuntimeException.fromException(err);
    }
  }
  
  private static final Column getInstanceForColumnInNamedSwimlane(
      final Context jcnxt,
      final ListContext listContext) throws AuthenticationException {
    final SwimlaneAndColumn sAC = SwimlaneAndColumn.getInstance(listContext, jcnxt);
    
    // Runs before getColumnEntry, so the column entry is only read once the swimlane-and-column
    // lookup has had its chance to throw.
    sAC.throwException();
    
    final Entry columnEntry = sAC.getColumnEntry();
    
    final Board board = Board.getInstanceForBoardEntry(KanbanUtil.getBoard(columnEntry));
    
    // Here the lookup key comes from the loaded entry's own id rather than from the list context.
    return board.getColumns().get(columnEntry.getTractionId());
  }

  private static final Column getInstanceForNobColumn(
      final Context jcnxt,
      final ListContext listContext) throws AuthenticationException, DraftNotVisibleException {
    
    // For not-on-board lists the list id is the board entry's id, so the board is loaded directly
    // and its columns supply the special column.
    final TractionId boardEntityId = listContext.getTractionId(jcnxt);
    
    try {
      final Entry boardEntry = jcnxt.getJournal().getEntry(
          boardEntityId,
          jcnxt.createCleanJournalRequest());

      return Board.getInstanceForBoardEntry(boardEntry).getColumns().getNob();
    }
    catch (final DraftNotVisibleException err) {
      throw err;
    }
    catch (final JournalException err) {
      throw TractionRuntimeException.fromException(err);
    }
  }

  private static final Column getInstanceForStartColumn(
      final Context jcnxt,
      final ListContext listContext) throws AuthenticationException, DraftNotVisibleException {
    
    // Same steps as getInstanceForNobColumn, differing only in asking the board's columns for
    // getStart.
    final TractionId boardEntityId = listContext.getTractionId(jcnxt);

    try {
      final Entry boardEntry = jcnxt.getJournal().getEntry(
          boardEntityId,
          jcnxt.createCleanJournalRequest());

      return Board.getInstanceForBoardEntry(boardEntry).getColumns().getStart();
    }
    catch (final DraftNotVisibleException err) {
      throw err;
    }
    catch (final JournalException err) {
      throw TractionRuntimeException.fromException(err);
    }
  }

  public static final Column createInvalidInstance() {
    // With no board at all, isValid is false, getDisplayName gives Invalid Column and getBoard
    // returns null.
    return new Column(null, ColumnType.NONE, null);
  }

  
  //----------------------------------------------------------------------------
  // Fields
  //----------------------------------------------------------------------------

  private final Board board;  
  /**
   * Fixed at construction; it decides which title source getDisplayName reads and whether equals
   * compares entries.
   */
  private final ColumnType type;
  private final Entry columnEntry;  /* Null for not-on-board, start and invalid columns */
  
  
  //----------------------------------------------------------------------------
  // Constructors
  //----------------------------------------------------------------------------
  
  private Column(final Board board,final ColumnType type, final Entry entry) {
    this.board = board;
    this.type = type;
    this.columnEntry = entry;
  }

  
  //----------------------------------------------------------------------------
  // Overrides: Object
  //----------------------------------------------------------------------------
  
  @Override
  public final String toString() {
    // Example: a normal column prints as Column:normal followed by its entry id in parentheses,
    // while a start column prints only Column:start because it has no entry.
    final StringBuilder ret = new StringBuilder("Column:");

    ret.append(this.type.name().toLowerCase());
    if (null != this.columnEntry) {
      ret.append(" (");
      ret.append(this.columnEntry.getTractionId());
      ret.append(')');
    }
    
    return ret.toString();
  }

  @Override
  public final boolean equals(final Object other) {
    if (!(other instanceof Column)) return false;
    
    final Column otherColumn = (Column)other;
    
    // Type and board must match first; Objects.equals allows the null board of invalid instances,
    // so two createInvalidInstance results are equal.
    if (!this.type.equals(otherColumn.type) || !Objects.equals(this.board, otherColumn.board)) return false;
    
    // The entry-less types are equal once type and board match; the remaining types also compare
    // their column entries.
    switch (this.type) {
      case NOT_ON_BOARD:
      case START:
      case NONE:
        return true;
        
      default:
        return Objects.equals(this.columnEntry, otherColumn.columnEntry);
    }
  }

  @Override
  public final int hashCode() {
    // Stays consistent with equals because every factory gives the entry-less types a null entry,
    // so hashing it adds nothing for them.
    return Objects.hash(this.type, this.board, this.columnEntry);
  }

  
  //----------------------------------------------------------------------------
  // Implements: KanbanObject
  //----------------------------------------------------------------------------
  
  @Override
  public final boolean isValid() {
    // A NONE type, a missing board or a board that is itself invalid each make the column invalid.
    if (this.board != null && this.board.isValid() && this.type != ColumnType.NONE) 
      return true;
    else
      return false;
  }
  
  @Override
  public final String getDisplayName() {
    if (this.isValid()) {
      // Reached only when the type is not NONE; not-on-board and start titles come from the board,
      // and NORMAL, END and ARCHIVE titles come from the column entry passed to createInstance.
      switch (this.type) {
        
        case NOT_ON_BOARD:
          return this.board.getNotOnBoardColumnTitle();
          
        case START:
          return this.board.getStartColumnTitle();
          
        default:
          return this.columnEntry.getTitleText();
      } 
    }
    else
      return "Invalid Column";
  }
  
  //----------------------------------------------------------------------------
  // Getters
  //----------------------------------------------------------------------------
  
  /**
   * Null for instances created by {@code createInvalidInstance()}.
   */
  public final Board getBoard() {
    return this.board;
  }

  public final ColumnType getType() {
    return this.type;
  }

  /**
   * Will be null if the column is a not-on-board, start or invalid column rather than an actual column entry.
   */
  public final Entry getColumnEntry() {
    return this.columnEntry;
  }

}
