/*
 * Computes the tag's date on each call from the scope context's current day, so nothing is fixed
 * at construction.
 */
package se.garreno.internavvikelse;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.DateTag;
import com.bralatix.sdk.util.DateFormats;

import java.util.Calendar;
import java.util.Date;

/**
 * Datumtagg som ger standardförfallodatum: tio dagar efter dagens datum (GMT).
 */
public class DefaultDueDate extends DateTag
{

	public DefaultDueDate(Configuration config)
	{
		super(config);
	}

    public Date getDate(final Scope scope)
    {
        Calendar dueDate = DateFormats.getGregorianCalendarForDayInGMT(scope.getContext().getTodaysDate());
        // Calendar.add carries into the month and year, so a context day of 28 December gives 7
        // January of the next year.
        dueDate.add(Calendar.DAY_OF_YEAR, 10);
        return dueDate.getTime();
    }
    
}
