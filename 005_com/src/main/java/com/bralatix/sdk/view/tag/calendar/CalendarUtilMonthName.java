package com.bralatix.sdk.view.tag.calendar;

import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.log.Debug;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormatSymbols;
import java.util.Locale;

public class CalendarUtilMonthName extends Tag 
{
	public static final String ATTR_MONTH_NUMBER = "number";
	public static final String ATTR_MONTH_SIZE   = "size";

	public static final String ATTR_RS = "rs";  // Render in en_US.
	
	private static DateFormatSymbols dfsLocal    = null; 
	private static DateFormatSymbols dfsEng      = null;
	private static String []         monthNamesLocal = null;
	private static String []         monthNamesEng  = null;
	
	/**
	 * Month names for the default locale and for en_US are loaded once; an error is reported and
	 * rethrown, so the class fails to load.
	 */
	static 
	{
		try 
		{
			dfsLocal = new DateFormatSymbols();
            monthNamesLocal = dfsLocal.getMonths();
            
            dfsEng = new DateFormatSymbols (Locale.US);
            monthNamesEng = dfsEng.getMonths();
		} 
		catch (RuntimeException re)
		{
			Debug.reportStaticInitializerError(re);
            throw re;
		}
	}
	
	/**
	* Returns the month name of a given month.
	* @param month the zero-based month index.
	* @param l the Locale to use, if null the default locale is used.
	*/
	public static String getMonthName (int month, Locale l)
	{
		String name = null;
		
		if (null == l) 
		{
			name = monthNamesLocal[month];
		} 
		else if (Locale.US == l) 
		{
			name = monthNamesEng[month];
		} 
		else 
		{
			DateFormatSymbols dfs = new DateFormatSymbols (l);
			String[] monthNames = dfs.getMonths();
			// getMonths returns 13 entries, and index 12 is the extra month, which is usually
			// empty.
			name = monthNames[month];
		}
		
		return name;
	}
	
	public static String getMonthName (int month)
	{
		return getMonthName (month, null);
	}

	@Override
	public void eval (Scope s, PrintWriter out) throws IOException 
	{
		// The month number is 1-based and defaults to January; a size of 0 means the name is not
		// truncated.
		int monthnum = NativeTypeConversion.string2int (getAttributeValue(ATTR_MONTH_NUMBER, s), 1);
		int size = NativeTypeConversion.string2int (getAttributeValue(ATTR_MONTH_SIZE, s), 0);

		boolean rs = NativeTypeConversion.string2boolean (getAttributeValue (ATTR_RS, s), false);
		monthnum --; //  numbers are coming in in traction style - 1-12, and now months in GregorianCalendar are 0-11
		if (monthnum < 0) {
			monthnum = 0;
		}

		/**
		 * {@link DateFormatSymbols#getMonths()} does not give usable names for the extended months (in gregorian
		 * calendar - Undecimber) so just revert back to normal months in order to have string in index max 11
		 */
		if (monthnum > 11) {
			// For example 12 % 12 gives 0, so an input of 13 prints January.
			monthnum %= 12;
		}

		String name = getMonthName (monthnum, (rs? Locale.US : null));

		if (size > 0) 
		{
			try 
			{
				// When size is longer than the name, the exception is caught and the full name is
				// printed.
				name = name.substring (0, size);	
			}
			catch (StringIndexOutOfBoundsException sioobe) 
			{
				// Ignore, just print out the full name.
			}
		}

		out.print (name);
	}	
}
