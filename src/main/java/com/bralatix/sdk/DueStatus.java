package com.bralatix.sdk;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.DateFormats;
import com.tractionsoftware.commons.util.ObjectsUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;

/**
 * The possible completion statuses of an entry grouped by due date, plus the statuses for entries that are
 * complete, not open or not due, even though they are not within date ranges.
 * 
 * <p>Each status has a localized display text.
 */
public enum DueStatus {
	NO_ENTRY(() -> "no entry"),		//No such entry
	WRONG_TYPE(() -> "wrong type"), //The entry isn't of a custom entry type allowed here
	COMPLETE(() -> i18n.core("entry_completion_status_complete_heading")),
	NOT_OPEN(() -> i18n.core("entry_completion_status_notopen")),
	NOT_DUE(() -> i18n.core("entry_completion_status_notdue")),
	DUE_PAST(() -> i18n.core("entry_completion_status_duepast")),
	/**
	 * DUE_TOMORROW shows the next 7 days' text, the due date grouping that holds tomorrow.
	 */
	DUE_TODAY(() -> i18n.core("entry_completion_status_duegeneric") + ": " + i18n.core("due_date_grouping_displayname_today")),
	DUE_TOMORROW(() -> i18n.core("entry_completion_status_duegeneric") + ": " + i18n.core("due_date_grouping_displayname_next7")),
	DUE_NEXT_7_DAYS(() -> i18n.core("entry_completion_status_duegeneric") + ": " + i18n.core("due_date_grouping_displayname_next7")),
	DUE_NEXT_30_DAYS(() -> i18n.core("entry_completion_status_duegeneric") + ": " + i18n.core("due_date_grouping_displayname_next30")),
	DUE_FUTURE(() -> i18n.core("entry_completion_status_duegeneric") + ": " + i18n.core("due_date_grouping_displayname_future"));
	
	/** @see #getDisplayText() */
	private final Supplier<String> displayText;
	
	DueStatus(Supplier<String> displayText) {
		this.displayText = displayText;
	}
	
	/** @return This status as lowercase name. */
	public final String getName() {
		// Lowercase of the constant name, which fromString reads back through enumFromString.
		return name().toLowerCase();
	}
	
	/** @return The fully-localized name/message for this status. */
	public final String getDisplayText() {
		return this.displayText.get();
	}
	
	/**
	 * @see #getName()
	 * @see #getDisplayText()
	 * @see ObjectsUtil#enumFromString(Class, String, Enum)
	 * @param in
	 * @param default_
	 * @return The status for the given name.
	 */
	public static final DueStatus fromString(String in, DueStatus default_) {
		// Check blank before calling enumFromString so we can use its strict-parsing
		if (StringUtils.isBlank(in)) {
			// Null, empty and whitespace-only names all give the caller's default.
			return default_;
		} else {
			// A null default makes enumFromString return null on no match, so the legacy labels
			// below get a chance before default_ is used.
			final DueStatus strict = ObjectsUtil.enumFromString(DueStatus.class, in, null);
			if (strict != null) {
				return strict;
			} else {
				// Backwards compatibility labels
				return switch (in.toLowerCase()) {
				case "noentry"       -> NO_ENTRY;
				case "wrongtype"     -> WRONG_TYPE;
				case "notopen"       -> NOT_OPEN;
				case "notdue"        -> NOT_DUE;
				case "duepast"       -> DUE_PAST;
				case "duetoday"     -> DUE_TODAY;
				case "duetomorrow"  -> DUE_TOMORROW;
				case "duenext7days"  -> DUE_NEXT_7_DAYS;
				case "duenext30days" -> DUE_NEXT_30_DAYS;
				case "duefuture"     -> DUE_FUTURE;
				default              -> default_;
				};
			}
		}
	}
	
	/**
	 * Same as {@link #getDueDateRangeStatus(Entry, Date, String)} with the entry and today from the given scope.
	 * 
	 * @param scope
	 * @param requiredCustomEntryType
	 * 
	 * @return The status of the current entry.
	 */
	public static final DueStatus getDueDateRangeStatus(Scope scope, String requiredCustomEntryType) {
		return getDueDateRangeStatus(scope.getCurrentEntry(), scope.getContext().getTodaysDate(), requiredCustomEntryType);
	}

	/**
	 * @param entry
	 * @param requiredCustomEntryType A custom entry type the entry must have for its due date to be checked, else {@link #WRONG_TYPE} is returned.
	 * @param today For current time but also when testing.
	 * 
	 * @return The status of the given entry.
	 */
	public static final DueStatus getDueDateRangeStatus(Entry entry, Date today, String requiredCustomEntryType) {
		if (entry == null) {
			return NO_ENTRY;
		} else if ((requiredCustomEntryType != null) && !requiredCustomEntryType.equals(entry.getCustomEntryType())) {
			return WRONG_TYPE;
		} else {
			return switch(CompletionStatus.getLabeledStatus(entry)) {
			case CLOSED             -> COMPLETE;
			case NONE               -> NOT_OPEN;
			// OPEN and MIXED entries are the only ones grouped by due date; an entry with no due
			// date gives NOT_DUE.
			case OPEN, MIXED /**/   -> getDueDateRangeStatusName(entry.getStandardDate(Entry.STANDARD_DATE_DUE), today);
			};
		}
	}
		
	/**
	 * Gets the due date grouping based on when <i>today</i> is in relation to a given due date.
	 * 
	 * @param dueDate         The due date.
	 * @param todaysDate First day of the range to check.
	 * 
	 * @return The due date grouping.
	 */
	public static final DueStatus getDueDateRangeStatusName(UTCDisplayDate dueDate, Date todaysDate) {
		if (dueDate == null) {
			return NOT_DUE;
		} else {
			final Calendar dueDateCal;
			// All-day dates are read as a GMT day so the stored calendar date isn't shifted by the
			// local zone.
			if (dueDate.isAllDay()) {
				dueDateCal = DateFormats.getGregorianCalendarForDayInGMT(dueDate.getDate());
			} else {
				dueDateCal = DateFormats.getGregorianCalendarForDay(dueDate.getDate());
			}
	
			final Calendar dueGroupingCal = DateFormats.getGregorianCalendarForDay(todaysDate);
	
			// Both calendars are at the start of their day, so any due day before today counts as
			// past.
			if (dueDateCal.before(dueGroupingCal)) {
				return DUE_PAST;
			}
	
			/* if they are for the same day, it's TODAY. */
			dueGroupingCal.add(Calendar.DAY_OF_YEAR, 1);
			if (dueDateCal.before(dueGroupingCal)) {
				return DUE_TODAY;
			}
	
			/* if they are for tomorrow, it's TOMORROW. */
			dueGroupingCal.add(Calendar.DAY_OF_YEAR, 1);
			if (dueDateCal.before(dueGroupingCal)) {
				return DUE_TOMORROW;
			}
	
			/* if they are in the next 7 days it's NEXT7. */
			dueGroupingCal.add(Calendar.DAY_OF_YEAR, 6);
			if (dueDateCal.before(dueGroupingCal)) {
				return DUE_NEXT_7_DAYS;
			}
	
			/* if they are in the next 30 days it's NEXT30. */
			dueGroupingCal.add(Calendar.DAY_OF_YEAR, 23);
			if (dueDateCal.before(dueGroupingCal)) {
				return DUE_NEXT_30_DAYS;
			}
	
			/* Everything is future otherwise. */
			return DUE_FUTURE;
		}	
	}
}
