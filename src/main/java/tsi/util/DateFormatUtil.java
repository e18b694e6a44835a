/*
 * Builds DateFormat objects for display: a server-default one from the JVM locale and zone, and
 * view formats that use the current i18n locale, an optional pattern from the server data settings
 * and the thread-local time zone. getViewDateFormat and getViewTimeFormat pass the configured
 * pattern to getDateFormat, which builds the format through getDateFormatImpl and then sets the
 * zone. Each call returns a new instance.
 */
package tsi.util;

import com.bralatix.sdk.i18n;
import com.bralatix.sdk.util.ThreadLocalData;
import com.bralatix.sdk.util.log.Debug;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;

import tsi.admin.ServerAdmin;

/**
 * Internal utility to format date/time data according to view-preference settings.
 *
 **/
public class DateFormatUtil {
	/**
	 * English symbols with am/pm turned to lower case, built once in the static block; null if
	 * that block failed.
	 */
	private static final DateFormatSymbols SYMBOLS_EN;
	
	public static final DateFormat getServerEnvironmentDateInstance(int style) {
		DateFormat ret = DateFormat.getDateInstance(style, Locale.getDefault());
		ret.setTimeZone(TimeZone.getDefault());
		return ret;
	}
	
	public static final DateFormat getViewDateFormat() {
		return getDateFormat(false, ServerAdmin.getServerDataInterpreter().getDefaultDateFormat());
	}
	
	public static final DateFormat getViewTimeFormat() {
		return getDateFormat(true, ServerAdmin.getServerDataInterpreter().getDefaultTimeFormat());
	}
	
	private static final DateFormat getDateFormat(boolean time, String override) {
		DateFormat ret = getDateFormatImpl(time, override);
		if (ret == null) {
			return(null);
		}
		// The zone comes from thread-local data, so the same pattern shows times in the current
		// thread's zone; a null from a bad pattern skips this step.
		ret.setTimeZone(ThreadLocalData.getTimeZone());
		return(ret);
	}

	private static final DateFormat getDateFormatImpl(boolean time, String override) {
		Locale locale = i18n.getLocale().getLocale();
		if (StringUtils.isNotBlank(override)) {
			try {
				SimpleDateFormat custom = new SimpleDateFormat(override, locale);
				// Only the plain English locale with no country matches, so en_US keeps the
				// standard upper-case AM/PM.
				if (locale.equals(Locale.ENGLISH)) {
					custom.setDateFormatSymbols(SYMBOLS_EN);
				}
				return(custom);
			} catch (RuntimeException ex) {
				// SimpleDateFormat rejects a malformed pattern with an IllegalArgumentException;
				// the caller gets null instead of the built-in style.
				Debug.logWarning(Debug.view, ex, "Failed to create custom date format for '" + override + "'");
				return(null);
			}
		}
		if (time) {
			return(DateFormat.getTimeInstance(DateFormat.FULL, locale));
		}
		return(DateFormat.getDateInstance(DateFormat.LONG, locale));
	}
	
	static {
		DateFormatSymbols symbolsEn;
		try {
			symbolsEn = new DateFormatSymbols(Locale.ENGLISH);
			String[] ampm = symbolsEn.getAmPmStrings();
			ampm[0] = ampm[0].toLowerCase(); ampm[1] = ampm[1].toLowerCase();
			symbolsEn.setAmPmStrings(ampm);
		} catch (Exception ex) {
			symbolsEn = null;
			Debug.reportStaticInitializerError(ex, "Failed to initialize date format symbols");
		}
		SYMBOLS_EN = symbolsEn;
	}
}
