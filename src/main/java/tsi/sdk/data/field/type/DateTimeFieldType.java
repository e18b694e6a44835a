/*
 * Splits a stored datetime value in milliseconds into separate date and time box values for the
 * client, and recombines them on save, with an optional all-day companion flag field. onFieldAdded
 * resolves the all-day field name and creates that field if missing. It reads a default time of
 * day and registers a Modifier on the field and on an optional daterange field. The Modifier
 * expands "*start" and "*end" placeholders on read and writes the split date and time keys. Before
 * a save it combines them in the thread's time zone and removes the split keys. The static helpers
 * are shared with the date-only field type.
 */
package tsi.sdk.data.field.type;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.StandardEntryDateEntryPropertyDefinition;
import com.bralatix.sdk.data.Field;
import com.bralatix.sdk.data.FieldType;
import com.bralatix.sdk.data.FieldValueModifier;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.props.SimplePropertyNameMapper;
import com.bralatix.sdk.util.DateFormats;
import com.bralatix.sdk.util.DateUtil;
import com.bralatix.sdk.util.ThreadLocalData;
import com.tractionsoftware.gwt.user.server.UTCDateTimeUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * Implements a 'datetime' field type that supports an allday property.
 */
public class DateTimeFieldType extends FieldType
{
    public static final long MS_IN_MINUTE = 1000L*60;
    public static final long MS_IN_HOUR = MS_IN_MINUTE*60;

	/**
	 * Returns an {@link StandardEntryDateEntryPropertyDefinition} for the given entry property
	 * name and {@link FormDefinition#getExpectedEntryClass(Context)}.
	 * @param entryClass The {@link FormDefinition#getExpectedEntryClass(Context)}. may be null.
	 * @return The {@link StandardEntryDateEntryPropertyDefinition}, may be null if not found.
	 */
    public static final StandardEntryDateEntryPropertyDefinition getEntryPropertyDefinition(String entryPropName, EntryClass entryClass) {
        // A null property name gives null; with no entry class a synthetic definition is returned
        // whose all-day property is the name namespaced with "allday" and whose default is false.
        if (entryPropName == null)
            return null;
        else if (entryClass == null)
            return noStandardDateEntryPropertyDefinition(entryPropName);
        else
            return entryClass.getStandardEntryDateEntryPropertyDefinitionForPropertyName(entryPropName);
    }

    /**
     * Describes the all-day companion as a text field, tied to the date field's data source when
     * one is declared, with the default as its initial boolean string value.
     */
    public static final Map<String, String> getAllDayFieldProperties(String allday, String sourceName, boolean allDayDefault)
    {
        final Map<String, String> props = new HashMap<String, String>();
        props.put("type", "text");
        if(sourceName!=null)
            props.put("source", sourceName);
        props.put("value", NativeTypeConversion.booleanToString(allDayDefault));
        return props;
    }

    private static final long getDefaultStartTime(boolean allDay) {
        if (allDay) {
            // For all-day the start is today's local date at midnight GMT. The GMT calendar can
            // hold a different day than the local one, such as just after local midnight in a zone
            // east of GMT. So year, month and day are copied from the local calendar after
            // setToMidnight.
            final Calendar today = DateFormats.getGregorianCalendar( ThreadLocalData.getTimeZone(), new Date() );
            final Calendar todayGmt = DateFormats.getGregorianCalendar( DateUtil.GMT, today.getTime() );

            // normally you want to set midnight
            DateFormats.setToMidnight(todayGmt);

            // preserve the local day (need to set manually)
            todayGmt.set(Calendar.YEAR, today.get(Calendar.YEAR));
            todayGmt.set(Calendar.MONTH, today.get(Calendar.MONTH));
            todayGmt.set(Calendar.DAY_OF_MONTH, today.get(Calendar.DAY_OF_MONTH));
            return todayGmt.getTimeInMillis();
        }
        else {
            final long now = System.currentTimeMillis();
            // Rounds down to the hour and adds one hour: 10:37:12 gives 11:00:00, and exactly
            // 10:00:00.000 also gives 11:00:00.
            return ((now / MS_IN_HOUR) * MS_IN_HOUR) + MS_IN_HOUR;
        }
    }

    /**
     * All-day ends on the same day as it starts; a timed end is the next full hour plus one, e.g.
     * 12:00 when the start is 11:00.
     */
    public static final long getDefaultEndTime(boolean allDay) {
        if (allDay)
            return getDefaultStartTime(true);
        else
            return getDefaultStartTime(false) + MS_IN_HOUR;
    }

    public static final long getTimeBoxValue(TimeZone tz, long unixTime) {
        return UTCDateTimeUtils.getTimeBoxValue(tz, new Date(unixTime));
    }

    public static final long getDateBoxValue(TimeZone tz, long unixTime) {
        return UTCDateTimeUtils.getDateBoxValue(tz, new Date(unixTime));
    }

    /**
     * Combines a GMT-midnight date with a local time of day in the given zone into epoch
     * milliseconds.
     */
    public static final long getDateValue(TimeZone tz, long midnightInGMT, long localTimeInDay) {
        return UTCDateTimeUtils.getDateValue(tz, midnightInGMT, localTimeInDay).getTime();
    }

    /**
     * Keys of the split date and time values are the field name namespaced with "date" or "time"
     * using '.' as separator.
     */
    public static final String date(String name) {
        return SimplePropertyNameMapper.ns(name, "date", '.');
    }

    public static final String time(String name) {
        return SimplePropertyNameMapper.ns(name, "time", '.');
    }

    /**
     * Without a definition there is no derived all-day field name; otherwise it is "property"
     * namespaced with the definition's all-day property.
     */
    public static final String getAllDayFieldName(StandardEntryDateEntryPropertyDefinition entryPropDef) {
        if (entryPropDef == null)
            return null;
        else
            return SimplePropertyNameMapper.ns("property", entryPropDef.getAllDayEntryPropertyName());
    }

    public static final boolean getAllDayDefault(StandardEntryDateEntryPropertyDefinition entryPropDef) {
        if (entryPropDef == null)
            return false;
        else
            return entryPropDef.getAllDayDefault();
    }

	/**
	 * alldayShow tells whether the client shows the all-day checkbox; defaultTimeBoxValue is
	 * milliseconds into the day, or negative when no default time is configured.
	 */
	private static final class Modifier implements FieldValueModifier
	{
		private final String allday;
		private final boolean alldayShow;
		private final boolean alldayDefault;
		private final long defaultTimeBoxValue;

		public Modifier(String allday, boolean alldayShow, boolean alldayDefault, long defaultTimeBoxValue)
		{
			this.allday=allday;
			this.alldayShow = alldayShow;
			this.alldayDefault = alldayDefault;
			this.defaultTimeBoxValue = defaultTimeBoxValue;
		}

		/**
		 * Without a companion field the configured default decides; otherwise the stored flag,
		 * falling back to that default when absent.
		 */
		private final boolean isAllDay(GetPutProperty values) {
			if (allday == null)
				return alldayDefault;
			else
				return SimpleProperties.loadBoolean(values, allday, alldayDefault);
		}

		private final boolean checkAndSetIsAllDayIncomingFormData(Map<String, String> values, long timeBoxValue) {
			// When the checkbox is shown, the submitted flag decides and a missing value means
			// false.
			if (allday != null && alldayShow)
			{
			    return NativeTypeConversion.string2boolean(values.get(allday), false);
			}
			else {
			    // When no checkbox is shown, the value counts as all-day only if no time was
			    // submitted, and that inference is written into the flag field if there is one.
			    final boolean ret = (timeBoxValue == -1L);
			    if (allday != null && !alldayShow) {
			        values.put(allday, NativeTypeConversion.booleanToString(ret));
			    }

			    return ret;
			}
		}

        @Override
        public void onAfterGetValues(Context context, FormDefinition parent, String fieldName, GetPutProperty values) {
            final String value = values.getProperty(fieldName);
            final boolean allDay = isAllDay(values);
            final long unixTime;

            // The placeholders are replaced by computed defaults and removed from the values, so
            // only the split date and time keys carry them to the client.
            if ("*start".equals(value)) {
            	unixTime = getDefaultStartTime(allDay);
            	values.removeProperty(fieldName);
            }
            else if ("*end".equals(value)) {
            	unixTime = getDefaultEndTime(allDay);
            	values.removeProperty(fieldName);
            }
            else {
                // A missing or non-numeric value becomes -1 and nothing is written.
                unixTime = NativeTypeConversion.string2long(value, -1L);
            }

            if(unixTime!=-1L) {
                final TimeZone zone = ThreadLocalData.getTimeZone();
                if (allDay) {
                    // All-day values are stored as is in the date box, which expects midnight GMT
                    // as produced by getDefaultStartTime.
                    final long dateBoxValue = unixTime;
                    SimpleProperties.saveLong(values, date(fieldName), dateBoxValue);
                }
                else {
                    final long dateBoxValue = getDateBoxValue(zone, unixTime);
                    final long timeBoxValue = getTimeBoxValue(zone, unixTime);
                    SimpleProperties.saveLong(values, date(fieldName), dateBoxValue);
                    SimpleProperties.saveLong(values, time(fieldName), timeBoxValue);
                }
            }
        }

        private long getTimeBoxFormDataValue(String fieldName, Map<String, String> values, long dateBoxValue) {
            final long timeBoxValue = NativeTypeConversion.string2long(values.get(time(fieldName)), -1L);
            // The default time fills in only when a date but no time was submitted. Because this
            // happens before the all-day check, a configured default such as 32400000 (09:00)
            // makes a submission without a time count as timed when the checkbox is hidden.
            if (timeBoxValue == -1L && dateBoxValue != -1L && defaultTimeBoxValue >= 0L)
                return defaultTimeBoxValue;
            else
                return timeBoxValue;
        }


        @Override
        public void onBeforeSetValues(Context context, FormDefinition parent, String fieldName, Map<String, String> values)
        {
            // get the date and time fields, and combine
            final Date date;
            {
                final long dateBoxValue = NativeTypeConversion.string2long(values.get(date(fieldName)), -1L);
                final long timeBoxValue = getTimeBoxFormDataValue(fieldName, values, dateBoxValue);
                if(dateBoxValue!=-1L)
                {
                    if (checkAndSetIsAllDayIncomingFormData(values, timeBoxValue))
                    {
                        date = new Date(dateBoxValue);
                    }
                    else
                    {
                        final TimeZone zone=ThreadLocalData.getTimeZone();
                        // An absent time is passed as null, leaving the time of day to
                        // UTCDateTimeUtils.
                        date = UTCDateTimeUtils.getDateValue(zone, dateBoxValue, (timeBoxValue != -1 ? Long.valueOf(timeBoxValue) : null));
                        if(allday!=null)
                        {
                            //if all-day is the default and the user has set a time,
                            //the value is no longer all-day, so set that in the values here
                            if (timeBoxValue != -1L && alldayDefault) {
                                values.put(allday, NativeTypeConversion.booleanToString(false));
                            }
                        }
                    }
                }
                else date=null;
            }

            if(date!=null) {
                values.put(fieldName, String.valueOf(date.getTime()));
            }
            else {
            	// Without a date the marker "%NULL!" is written to the field and to its all-day
            	// flag.
            	values.put(fieldName, "%NULL!");
                if(allday!=null)
                    values.put(allday, "%NULL!"); //delete the associated allday value as well
            }

            // remove the separate date & time values
            values.remove(date(fieldName));
            values.remove(time(fieldName));
        }
	}

    /**
     * Used when no entry class is known: the all-day property is derived from the property name
     * and the default is false.
     */
    private static final StandardEntryDateEntryPropertyDefinition noStandardDateEntryPropertyDefinition(final String propName) {
        return new StandardEntryDateEntryPropertyDefinition() {
            @Override
            public final String getEntryPropertyName() {
                return propName;
            }
            @Override
            public final String getAllDayEntryPropertyName() {
                return SimplePropertyNameMapper.ns(propName, "allday");
            }
            @Override
            public final boolean getAllDayDefault() {
                return false;
            }
        };
    }

    public DateTimeFieldType(Configuration config) {
        super(config);
    }

	@Override
    public final boolean onFieldAdded(Context context, FormDefinition parent, Field field) {
	    final GetProperty config = field.getConfiguration();
	    final String fieldName = field.getName();
        final String propName;
        // "property_" has 9 characters, so "property_due" yields "due"; other names get no entry
        // property definition.
        if (fieldName.startsWith("property_"))
            propName = fieldName.substring(9);
        else
            propName = null;

        final StandardEntryDateEntryPropertyDefinition entryPropDef = getEntryPropertyDefinition(propName, parent.getExpectedEntryClass(context));

		final String allday = SimpleProperties.loadString(config, "allday", getAllDayFieldName(entryPropDef));
		// The checkbox is shown unless "allday_show" is configured false.
		final boolean alldayShow = SimpleProperties.loadBoolean(config, "allday_show", true);
        final boolean allDayDefault = getAllDayDefault(entryPropDef);

		if(allday!=null)
		{
			//need to create the field if it doesn't exist yet
			if( parent.getField(allday)==null ) {
				parent.addField(context, allday, getAllDayFieldProperties(allday, field.getDeclaredDataSourceName(), allDayDefault));
			}
		}

		final long defaultTimeBoxValue;
		{
    		long dbv = SimpleProperties.loadLong(config, "default_time", -1L);
    		// Positive values are reduced modulo one day, so 90000000 becomes 3600000 (01:00).
    		// Zero is kept. Negative values stay negative and so disable the default time in
    		// getTimeBoxFormDataValue.
    		if(dbv > 0) dbv = dbv % 86400000L;
    		defaultTimeBoxValue = dbv;
		}

		// "allday_default" overrides only the Modifier; the companion field was created above with
		// the definition's default.
		final boolean alldayDefault = SimpleProperties.loadBoolean(config, "allday_default", allDayDefault);
		final Modifier mod = new Modifier(allday, alldayShow, alldayDefault, defaultTimeBoxValue);

		parent.setModifier(field.getName(),mod,false);

		final String daterange = config.getProperty("daterange");
		if(daterange!=null)
		{
			parent.setModifier(daterange,mod,true);
		}

		return true;
    }

    @Override
    public final Map<String, String> getOtherClientFieldProperties(Context context, FormDefinition parent, Field field) {
        final Map<String, String> ret = new HashMap<String, String>();
        final GetPutProperty asPropStore = SimpleProperties.asGetPutProperty(ret);
        final GetProperty config = field.getConfiguration();
        final String fieldName = field.getName();
        final String propName;
        if (fieldName.startsWith("property_"))
            propName = fieldName.substring(9);
        else propName = null;
        final StandardEntryDateEntryPropertyDefinition entryPropDef = getEntryPropertyDefinition(propName, parent.getExpectedEntryClass(context));

        // The client gets the all-day field name and the allday_show flag only when a definition
        // resolves, which needs a "property_" field name; otherwise the map is empty.
        if (entryPropDef != null) {
            SimpleProperties.saveString(asPropStore, "allday", SimpleProperties.loadString(config, "allday", getAllDayFieldName(entryPropDef)));
            SimpleProperties.saveBoolean(asPropStore, "allday_show", SimpleProperties.loadBoolean(config, "allday_show", true));
        }

        return ret;
    }

}
