package com.bralatix.sdk.sdl;

/**
 * Implementations are produced one per weekday while iterating CalendarDays.
 */
public interface CalendarDay {
	
	/** Update the 'calendar', as needed. Put any dynamic code in here, e.g. updating date variables. */
	void setCurrent(Scope s);
	
}
