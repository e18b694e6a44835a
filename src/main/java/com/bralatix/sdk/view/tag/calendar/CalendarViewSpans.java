/*
 * Loops a template body over the spanning events that the named calendar view returns for one row.
 * The row comes from the row attribute, 0 by default. Each pass puts the span, its event and that
 * event's entry in the scope. It also saves the span's row, offset, column count and class name as
 * calendar.view.span.* properties for the body to read.
 */
package com.bralatix.sdk.view.tag.calendar;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.SimpleIteratorLoopTag;

import core.traction.calendar.model.EntryCalendarEvent;
import core.traction.calendar.model.SpanningEvent;
import core.traction.calendar.view.CalendarView;

public class CalendarViewSpans extends SimpleIteratorLoopTag<SpanningEvent<EntryCalendarEvent>> {

	public CalendarViewSpans(Configuration config) {
		super(config);
	}

	@Override
	protected Iterable<? extends SpanningEvent<EntryCalendarEvent>> getValues(final Scope normalScope, final Scope sandboxScope) {
		final int row = NativeTypeConversion.string2int(getAttributeValue("row", normalScope), 0);
		// The view is looked up without creating one, so before any insert tag the loop receives
		// null.
		final CalendarView<EntryCalendarEvent> calendar = CalendarViewInsert.getCalendarView(this, normalScope, false);
		if (null != calendar) {
			return calendar.getSpanningEvents(row);
		}

		return null;
	}

	@Override
	protected void modifyScope(final Scope temp, final Iterable<? extends SpanningEvent<EntryCalendarEvent>> values,
			final SpanningEvent<EntryCalendarEvent> current, final int loopCounter) {
		// Setting EntryCalendarEvent as well lets the event tags, such as start date, end date and
		// all-day, work on a span.
		temp.setCurrent(SpanningEvent.class, current);
		temp.setCurrent(EntryCalendarEvent.class, current.getEvent());
		temp.setCurrentEntry(current.getEvent().getEntry());

		SimpleProperties.saveInt(temp, "calendar.view.span.row", current.getRow());
		SimpleProperties.saveInt(temp, "calendar.view.span.offset", current.getOffset());
		SimpleProperties.saveInt(temp, "calendar.view.span.columns", current.getColumns());
		SimpleProperties.saveString(temp, "calendar.view.span.class", current.getClassName());
	}
}
