package com.bralatix.kanban.sdl.tag;

import com.bralatix.sdk.Configuration;

import com.bralatix.kanban.ColumnType;
import com.bralatix.kanban.KanbanUtil;
import com.bralatix.kanban.list.SwimlaneColumnListType;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.list.ListContext;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.list.tag.AbstractListTag;
import com.bralatix.sdk.util.SdkServiceUtil;

/**
 * Returns the swimlane+column entry list for the current entry.
 */
public final class SwimlaneColumnListTag extends AbstractListTag {
	
	/**
	 * Private holder type so the scope's current-object slot for it is keyed by a class no other
	 * code can name, keeping the column entry apart from any other current Entry.
	 */
	private static final class CurrentColumnEntry {
		
		private final Entry entry;
		
		private CurrentColumnEntry(final Entry entry) {
			this.entry = entry;
		}
	}
	
	/**
	 * Sets the current normal column entry that identifies the column when getting the swimlane+column list.
	 *
	 * @param scope the scope whose current normal column entry is to be set
	 * @param columnEntry the current normal column entry
	 */
	
	public static final void setCurrentNormalColumnEntry(final Scope scope, final Entry columnEntry) {
		// Replaces any previously set column entry for this scope; a null entry is stored as-is
		// and later read back as null.
		scope.setCurrent(CurrentColumnEntry.class, new CurrentColumnEntry(columnEntry));
	}
	
	/**
	 * Gets the most-recently set current normal column entry.
	 *
	 * @param scope the scope whose current normal column entry is to be returned
	 * @return the most-recently set current normal column entry, <code>null</code> if there isn't one
	 */
	
	public static final Entry getCurrentNormalColumnEntry(final Scope scope) {
		final CurrentColumnEntry lastCurrent = scope.getCurrent(CurrentColumnEntry.class);
		
		if (lastCurrent == null) {
			return null;
		}
		
		// May still be null when null was set, so callers must check either way.
		return lastCurrent.entry;
	}
	
	/**
	 * Instantiates an instance of this tag.
	 */
	
	public SwimlaneColumnListTag(Configuration config) {
		super(config);
	}

	
	@Override
	protected final ListContext getListContext(final Scope scope) {
		final Entry currentEntry = scope.getCurrentEntry();
	
		if (currentEntry == null) {
			logMissingObjectWarning(scope, Entry.class);
			return null;
		}
		
		// A swimlane entry pairs with the current column; a board entry uses the default swimlane
		// list for that column. Any other class logs a warning and yields no list.
		if (SdkServiceUtil.checkRequiredEntryClass(currentEntry, "kanban_swimlane")) {
			return getSwimlaneColumnList(scope, currentEntry);
		} else if (SdkServiceUtil.checkRequiredEntryClass(currentEntry, "kanban_board")) {
			return getDefaultSwimlaneColumnList(scope, currentEntry);
		}
		
		logWarning(
				scope,
				new IllegalArgumentException("current entry class " + currentEntry.getEntryClass().getName()),
				"Can't get a swimlane+column list from " + currentEntry);
		
		return null;
	}
	
	private final ListContext getSwimlaneColumnList(final Scope scope, final Entry swimlaneEntry) {
		// The column comes from the scope rather than the current entry, so a surrounding tag must
		// have called setCurrentNormalColumnEntry first.
		final Entry lastEntry = getCurrentNormalColumnEntry(scope);
		
		if (lastEntry == null) {
			logMissingObjectWarning(scope, new NullPointerException("Missing required other entry for swimlane+column list."));
			return null;
		}
		
		if (!SdkServiceUtil.checkRequiredEntryClass(lastEntry, "kanban_column")) {
			logWarning(
					scope,
					new IllegalArgumentException("other entry class " + lastEntry.getEntryClass().getName()),
					"Can't get a swimlane+column list from " + lastEntry);
			
			return null;
		}
		
		final ColumnType columnType = ColumnType.fromEntry(lastEntry);
		
		// Only normal columns can be combined with a swimlane; any other column type gives no
		// list.
		if (ColumnType.NORMAL != columnType) {
			logWarning(
					scope,
					new IllegalArgumentException(columnType.toString()),
					"Can't get a swimlane+column list from " + lastEntry + " because it is not a normal column");
			
			return null;
		}
		
		// The cast assumes the named swimlane+column list type is a SwimlaneColumnListType; if it
		// is not, a ClassCastException is thrown here.
		return ((SwimlaneColumnListType)KanbanUtil.namedSwimlaneColumnListType()).createListContext(swimlaneEntry, lastEntry);
	}
	
	@SuppressWarnings("static-method")
	private final ListContext getDefaultSwimlaneColumnList(final Scope scope, final Entry boardEntry) {
		// Unlike the swimlane case, the column type is not checked, and the board entry itself is
		// not passed to the list type.
		final Entry lastEntry = getCurrentNormalColumnEntry(scope);
		
		if (lastEntry == null) {
			logMissingObjectWarning(scope, new NullPointerException("Missing required other entry for swimlane+column list."));
			return null;
		}
		
		if (!SdkServiceUtil.checkRequiredEntryClass(lastEntry, "kanban_column")) {
			logWarning(
					scope,
					new IllegalArgumentException("other entry class " + lastEntry.getEntryClass().getName()),
					"Can't get a swimlane+column list from " + lastEntry);
			
			return null;
		}
		
		return KanbanUtil.defaultSwimlaneColumnListType().createListContext(lastEntry);
	}
}
