package com.bralatix.sdk.view.tag.calendar;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.log.Debug;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormatSymbols;
import java.util.Locale;

/**
 * Returns the name of a given month
 */
public class CalendarUtilMonthName extends Tag {
	
	public static final String ATTR_MONTH_NUMBER = "number";
	public static final String ATTR_MONTH_SIZE = "size";
	public static final String ATTR_RS = "rs";
	
	/** Symbols of the default locale. */
	private static final DateFormatSymbols dfsLocal;
	/** Symbols of the US locale. */
	private static final DateFormatSymbols dfsEng;
	/** Names of the months in the default locale. */
	private static final String[] monthNamesLocal;
	/** Names of the months in the US English locale. */
	private static final String[] monthNamesEng;
	
	static {
		// A failure here would leave the class unusable, so it is reported through Debug first and
		// then rethrown rather than swallowed.
		try {
			dfsLocal = new DateFormatSymbols();
			monthNamesLocal = dfsLocal.getMonths();
			dfsEng = new DateFormatSymbols(Locale.US);
			monthNamesEng = dfsEng.getMonths();
		} catch (RuntimeException e) {
			Debug.reportStaticInitializerError(e);
			throw e;
		}
	}

	/** Gets the name of a month in the given locale. */
	public static final String getMonthName(final int monthIndex,
			final Locale locale) {
		// A null locale selects the cached default locale names, which is what the one-argument
		// overload relies on.
		if (null == locale) {
			return monthNamesLocal[monthIndex];
		}
		// This is a reference comparison, so only the Locale.US constant itself hits the cache; an
		// equal but separately built US locale falls through and builds new symbols.
		if (Locale.US == locale) {
			return monthNamesEng[monthIndex];
		}
		// Any other locale builds a fresh symbol set on every call. The index is not checked, so a
		// value outside the array throws.
		final DateFormatSymbols dfs = new DateFormatSymbols(locale);
		return dfs.getMonths()[monthIndex];
	}

	/** Gets the name of a month in the default locale. */
	public static final String getMonthName(final int monthIndex) {
		return getMonthName(monthIndex, null);
	}
	
	/**
	 * Constructor
	 */
	public CalendarUtilMonthName(final Configuration config) {
		super(config);
	}
	
	@Override
	public void eval(final Scope scope, final PrintWriter out) throws IOException {
		int monthnum = NativeTypeConversion.string2int(
				getAttributeValue(ATTR_MONTH_NUMBER, scope), 1);
		int size = NativeTypeConversion.string2int(
				getAttributeValue(ATTR_MONTH_SIZE, scope), 0);
		final boolean rs = NativeTypeConversion.string2boolean(
				getAttributeValue(ATTR_RS, scope), false);
		// Both the template value and its default of 1 are one based, so the default becomes 0,
		// which is January.
		monthnum--; // Java uses zero based month numbers. 
		
		if (monthnum < 0) {
			monthnum = 0;
		}
		// Values above 11 wrap with modulo 12. For example, input 14 gives index 13, then
		// 13 % 12 = 1, which is February.
		if (monthnum > 11) {
			monthnum %= 12;
		}
	
		String month = getMonthName(monthnum, rs ? Locale.US : null);
		// A size of zero or less prints the full name. A size longer than the name throws, and the
		// catch leaves the full name in place.
		if (size > 0) {
			try {
				month = month.substring(0, size);
			} catch (StringIndexOutOfBoundsException e) {
				// Nothing to do.
			}
		}
		out.print(month);
	}
}
