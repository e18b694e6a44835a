/*
 * Loops over the spanning events of one grid row in a named calendar view. The loop body sees each
 * span, its event and the event's entry. The span's row, offset, column count and class name are
 * published as calendar.view.span variables. A view that does not exist yields null values for the
 * loop.
 */
package com.bralatix.sdk.view.tag.calendar;

import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.SimpleIteratorLoopTag;

import core.traction.calendar.model.EntryCalendarEvent;
import core.traction.calendar.model.SpanningEvent;
import core.traction.calendar.view.CalendarView;

public class CalendarViewSpans extends SimpleIteratorLoopTag<SpanningEvent<EntryCalendarEvent>>
{

	@Override
	protected Iterable<? extends SpanningEvent<EntryCalendarEvent>> getValues(Scope scope, Scope loopscope)
	{
		// Row defaults to 0 when the attribute is absent or not a number.
		int row = NativeTypeConversion.string2int(getAttributeValue("row", scope), 0);
		CalendarView<EntryCalendarEvent> calendar = CalendarViewInsert.getCalendarView(this, scope, false);
		if (calendar != null)
		{
			return calendar.getSpanningEvents(row);
		}
		return null;
	}

	@Override
	protected void modifyScope(Scope loopscope, Iterable<? extends SpanningEvent<EntryCalendarEvent>> values,
			SpanningEvent<EntryCalendarEvent> current, int loopcounter)
	{
		// Setting the event as well as the span lets the start-date, end-date, all-day and
		// spanning tags work inside span loops too.
		loopscope.setCurrent(SpanningEvent.class, current);
		loopscope.setCurrent(EntryCalendarEvent.class, current.getEvent());
		loopscope.setCurrentEntry(current.getEvent().getEntry());
		// These values are saved in the loop scope, so each iteration overwrites the previous
		// span's values.
		SimpleProperties.saveInt(loopscope, "calendar.view.span.row", current.getRow());
		SimpleProperties.saveInt(loopscope, "calendar.view.span.offset", current.getOffset());
		SimpleProperties.saveInt(loopscope, "calendar.view.span.columns", current.getColumns());
		SimpleProperties.saveString(loopscope, "calendar.view.span.class", current.getClassName());
	}
}
