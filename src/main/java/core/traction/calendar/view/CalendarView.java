/*
 * Builds a grid of days for display and assigns events to them. setLayout creates the day array,
 * with one padding day before and after the visible cells, and places each stored event on every
 * day that contains it. insertEvent adds to the same store. The lists in dailyEvents run parallel
 * to days, and linearize maps a row and column to that shared index. Multi-day events for a row
 * are grouped on demand into a cached SpanSet that gives each span a stacking slot. setLayout must
 * run before any getter, because the getters index days and spanSets.
 */
package core.traction.calendar.view;

import core.traction.calendar.model.CalendarDay;
import core.traction.calendar.model.CalendarEvent;
import core.traction.calendar.model.SpanningEvent;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

/**
 * Lays out calendar days as a linear array of rows and columns, padded with one
 * extra day before and after the visible range, and places events on them.
 */
public class CalendarView<E extends CalendarEvent>
{
	/**
	 * Stacks a row's spanning events into slots: grid[slot][column] marks occupied cells, and
	 * rowsize[column] is the number of slots used in that column.
	 */
	private static final class SpanSet<E extends CalendarEvent>
	{
		public ArrayList<SpanningEvent<E>> spans;
		public boolean[][] grid;
		public int[] rowsize;

		public SpanSet(ArrayList<SpanningEvent<E>> spans, int numColumns)
		{
			this.spans = spans;
			this.grid = new boolean[spans.size()][numColumns];
			this.rowsize = new int[numColumns];
			determineRows(spans, numColumns);
		}

		public int getRowSize(int column)
		{
			return rowsize[column];
		}

		private void determineRows(ArrayList<SpanningEvent<E>> spans, int numColumns)
		{
			for (SpanningEvent<E> span : spans)
			{
				determineSlots(span);
			}
		}

		/**
		 * Gives the span the first slot whose starting column is free and marks all its columns in
		 * that slot. For example, if slot 0 is taken at column 2, a span starting at column 2 gets
		 * slot 1, and every column it covers gets a rowsize of at least 2.
		 */
		private void determineSlots(SpanningEvent<E> span)
		{
			int offset = span.getOffset();
			int columns = span.getColumns();
			for (int row = 0; row < grid.length; row++)
			{
				if (grid[row][offset]) continue;
				else
				{
					span.setRow(row);
					// Block out the column
					for (int col = offset; col < offset + columns; col++)
					{
						grid[row][col] = true;
						if (rowsize[col] < row + 1) rowsize[col] = row + 1;
					}
					break;
				}
			}
		}
	}

	private CalendarDay[] days;
	private int numColumns = 0;
	/**
	 * Per-day event lists with the same indexes as days, padding days included.
	 */
	private ArrayList<E>[] dailyEvents;
	/**
	 * Kept so that setLayout can place every event again on a new layout.
	 */
	private ArrayList<E> allEvents = new ArrayList<E>();
	// creates a span table based on the number of rows this calendar has
	private SpanSet<E>[] spanSets;

	public void setLayout(ZonedDateTime startDate, int rows, int cols)
	{
		numColumns = cols;
		days = createDays(startDate, rows, cols);
		// to support reset of layout preventing duplication.
		resetDailyEvents();
		// Discards span sets cached for the previous layout; they are rebuilt when first
		// requested.
		spanSets = new SpanSet[rows];
		placeEventsOnCalendar(days, allEvents, dailyEvents);
	}

	public void insertEvent(E event)
	{
		allEvents.add(event);
		// Before the first layout the event is only stored, and setLayout places it later.
		if (days != null) placeEventOnCalendar(days, event, dailyEvents);
	}

	public int getNumRows()
	{
		// Removes the two padding days; for example, 5 rows of 7 give 37 days, and (37 - 2) / 7 =
		// 5.
		return (days.length - 2) / numColumns;
	}

	public int getNumColumns()
	{
		return numColumns;
	}

	public ArrayList<E> getAllEvents(ZonedDateTime date)
	{
		int index = indexOf(date);
		return index != -1 ? dailyEvents[index] : null;
	}

	public CalendarDay getDay(int row, int column)
	{
		return days[linearize(row, column)];
	}

	public ArrayList<E> getEvents(int row, int column)
	{
		return dailyEvents[linearize(row, column)];
	}

	public ArrayList<SpanningEvent<E>> getSpanningEvents(int row)
	{
		computeSpanSet(row);
		return spanSets[row].spans;
	}

	public void computeSpanSet(int row)
	{
		// Span sets are cached per row until the next setLayout.
		if (spanSets[row] == null)
		{
			ArrayList<SpanningEvent<E>> spans = new ArrayList<SpanningEvent<E>>();
			HashSet<E> added = new HashSet<E>();
			for (int i = 0; i < numColumns; i++)
			{
				// Maps row index to linear index to cols index.
				int index = linearize(row, i);
				ArrayList<E> events = dailyEvents[index];
				for (E event : events)
				{
					// An event covering several days in this row is handled once, at the first
					// column where it appears.
					if (!added.contains(event))
					{
						if (event.isSpanning())
						{
							boolean isExtendedBackward = false, isExtendedForward = false;
							// Only a span starting at column 0 can continue from the day before
							// the row; for row 0 that day is the leading padding day.
							if (i == 0)
							{
								CalendarDay previous = days[index - 1];
								if (previous.contains(event))
								{
									isExtendedBackward = true;
								}
							}
							int offset = i;
							int columns = 1;
							CalendarDay traverseDay;
							int checkIndex;
							// Walks right while the days contain the event. When j equals
							// numColumns it reaches the day after the row, which only marks the
							// span as continuing forward. For example, an event on columns 2 to 4
							// of 7 gets offset 2 and columns 3.
							for (int j = i + 1; j < numColumns + 1; j++)
							{
								checkIndex = linearize(row, j);
								traverseDay = days[checkIndex];
								if (traverseDay.contains(event))
								{
									if (j < numColumns)
									{
										columns++;
									}
									else isExtendedForward = true;
								}
								else break;
							}
							SpanningEvent<E> se = new SpanningEvent<E>(event, offset, columns, isExtendedBackward, isExtendedForward);
							spans.add(se);
						}
						added.add(event);
					}
				}
			}
			spanSets[row] = new SpanSet<E>(spans, numColumns);
		}
	}

	public int getSpanningRowSize(int row, int column)
	{
		computeSpanSet(row);
		return spanSets[row].getRowSize(column);
	}

	public int getSpanningRowSize(ZonedDateTime date)
	{
		int index = indexOf(date);
		if (index != -1)
		{
			// Subtracts the leading padding day before dividing; for example, index 9 with 7
			// columns becomes 8, which gives row 1, column 1.
			index--;
			int row = index / numColumns;
			int col = index % numColumns;
			return getSpanningRowSize(row, col);
		}
		return 0;
	}

	/* Linearization Helper Methods */

	private int linearize(int row, int column)
	{
		// Adds 1 to skip the leading padding day, so row 0, column 0 is days[1].
		return (row * numColumns) + column + 1;
	}

	private int indexOf(ZonedDateTime date)
	{
		// Converts to a Joda DateTime in the same zone and compares it by equals with each day's
		// date, so the instant must line up with the stored value rather than merely fall on the
		// same day.
		final org.joda.time.DateTime jodaDate = new org.joda.time.DateTime(date.toInstant().toEpochMilli(), org.joda.time.DateTimeZone.forID(date.getZone().getId()));
		for (int i = 0; i < days.length; i++)
		{
			if (jodaDate.equals(days[i].date)) return i;
		}
		return -1;
	}

	private void resetDailyEvents()
	{
		// Fresh lists sized to the new days array, so events placed under an earlier layout are
		// not carried over.
		dailyEvents = (ArrayList<E>[]) new ArrayList[days.length];
		for (int i = 0; i < days.length; i++)
		{
			dailyEvents[i] = new ArrayList<E>();
		}
	}

	/* Static Utility Methods */

	public static final CalendarDay[] createDays(ZonedDateTime startDate, int rows, int cols)
	{
		// Holds rows * cols cells plus one padding day on each side, starting one day before
		// startDate.
		CalendarDay[] days = new CalendarDay[(rows * cols) + 2];
		ZonedDateTime date = startDate.minusDays(1);
		for (int i = 0; i < days.length; i++)
		{
			// Each day is midnight of that date in the start date's zone.
			days[i] = new CalendarDay(new org.joda.time.DateMidnight(date.toInstant().toEpochMilli(), org.joda.time.DateTimeZone.forID(date.getZone().getId())));
			date = date.plusDays(1);
		}
		return days;
	}

	public static final <E extends CalendarEvent> void placeEventsOnCalendar(CalendarDay[] days, ArrayList<E> events, ArrayList<E>[] dailyEvents)
	{
		for (E event : events)
		{
			placeEventOnCalendar(days, event, dailyEvents);
		}
	}

	public static final <E extends CalendarEvent> void placeEventOnCalendar(CalendarDay[] days, E event, ArrayList<E>[] dailyEvents)
	{
		for (int i = 0; i < days.length; i++)
		{
			CalendarDay day = days[i];
			if (day.contains(event))
			{
				dailyEvents[i].add(event);
				// Re-sorts after each insertion so every day's list stays in the events' natural
				// order.
				Collections.sort(dailyEvents[i]);
			}
		}
	}
}
