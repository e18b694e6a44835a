package com.bralatix.kanban;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.SdkServiceUtil;
import com.tractionsoftware.commons.util.ObjectsUtil;

/**
 * Supports typesafe usage of column types.  Also used in support of {@code Column}.
 */
public enum ColumnType {
  
  /**
   * NONE holds null so both isTodoByDefault() and isDoneByDefault() report false for it.
   */
  NONE(null),
  NOT_ON_BOARD(Boolean.TRUE),
  START(Boolean.TRUE),
  NORMAL(Boolean.TRUE),
  END(Boolean.FALSE),
  ARCHIVE(Boolean.FALSE);
  
  private final Boolean todoByDefault;
  
  ColumnType(final Boolean todoByDefault) {
    this.todoByDefault = todoByDefault;
  }
  
  public static final ColumnType fromString(final String str) {
    return fromString(str, ColumnType.NONE);
  }
  
  public static final ColumnType fromString(final String str, final ColumnType defaultValue) {
    // Accepts "backlog" and "notonboard", in any case, as aliases that the enum name lookup alone
    // would not map.
    if ("backlog".equalsIgnoreCase(str) || "notonboard".equalsIgnoreCase(str))
      return NOT_ON_BOARD;
    else
      return ObjectsUtil.enumFromString(ColumnType.class, str, defaultValue);
  }

  public static final ColumnType fromEntry(final Entry columnEntry) {
    if (!SdkServiceUtil.checkRequiredEntryClass(
        columnEntry,
        "kanban_column"))
      return ColumnType.NONE;
    else {
      // A missing property reads as "normal"; any unrecognised value also maps to NORMAL, so NONE,
      // START and NOT_ON_BOARD never come from an entry.
      final String columnType = SimpleProperties.loadString(
          columnEntry.getProperties(),
          "kanban_column_type",
          "normal");
      
      switch (columnType.toLowerCase()) {
        case "end" : return END;
        case "archive" : return ARCHIVE;
        default: return NORMAL;
      }
    }
  }
  
  /**
   * The type's name as the column's kanban_column_type property and the column tokens spell it, e.g. "end".
   */
  public final String getName() {
    return name().toLowerCase();
  }

  /**
   * Whether columns of this type map to an open (to-do) status by default.
   * {@link #NOT_ON_BOARD}, {@link #START} and {@link #NORMAL} return {@code true};
   * {@link #END}, {@link #ARCHIVE} and {@link #NONE} return {@code false}.
   */
  public final boolean isTodoByDefault() {
    return this.todoByDefault == null ? false : this.todoByDefault;
  }

  /**
   * Whether columns of this type map to a done status by default.  The negation of
   * {@link #isTodoByDefault()}, except that {@link #NONE} returns {@code false}.
   */
  public final boolean isDoneByDefault() {
    return this.todoByDefault == null ? false : !this.todoByDefault;
  }

}
