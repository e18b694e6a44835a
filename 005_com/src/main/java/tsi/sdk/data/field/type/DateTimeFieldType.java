/*
 * Converts a date/time form field between its stored value, a single millisecond timestamp, and
 * the separate date and time box values a form edits. onFieldAdded works out the all-day companion
 * field, adds it to the form if it is missing, and registers a Modifier for the field and for any
 * configured date range. The Modifier's onAfterGetValues splits the stored timestamp, or a default
 * for "*start" or "*end", into the date and time keys. onBeforeSetValues merges the submitted keys
 * back into one timestamp and removes them. All-day values are kept as a GMT midnight with no time
 * part.
 */
package tsi.sdk.data.field.type;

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

public class DateTimeFieldType extends FieldType {
    public static final long MS_IN_MINUTE = 60 * 1000;
    public static final long MS_IN_HOUR = 60 * MS_IN_MINUTE;

    /**
     * A null property name, as for any field not named "property_…", yields no definition at all,
     * so such fields take their all-day settings from configuration alone.
     */
    public static final StandardEntryDateEntryPropertyDefinition getEntryPropertyDefinition(String entryPropName, EntryClass entryClass) {
        if (entryPropName == null) return null;
        if (entryClass == null) {
            // no entry class known: use a plain definition without an all-day default
            return noStandardDateEntryPropertyDefinition(entryPropName);
        }
        return entryClass.getStandardEntryDateEntryPropertyDefinitionForPropertyName(entryPropName);
    }

    /**
     * The companion is a text field whose initial value is the default flag as a string, bound to
     * the date field's data source when one is declared.
     */
    public static final Map<String, String> getAllDayFieldProperties(String allday, String sourceName, boolean allDayDefault) {
        Map<String, String> props = new HashMap<String, String>();
        props.put("type", "text");
        if (sourceName != null) {
            props.put("source", sourceName);
        }
        props.put("value", NativeTypeConversion.booleanToString(allDayDefault));
        return props;
    }

    private static final long getDefaultStartTime(boolean allDay) {
        if (allDay) {
            // if it's all day event, we need to specify 00:00:00 midnight on "today"
            // as seen by the user, in GMT time
            Calendar today = DateFormats.getGregorianCalendar(ThreadLocalData.getTimeZone(), new Date());
            // Copying the year, month and day from the user's calendar matters when the GMT date
            // differs: a user five hours behind GMT at 22:00 local time is already on the next day
            // in GMT, so taking midnight from the GMT calendar alone would land a day late.
            Calendar todayGmt = DateFormats.getGregorianCalendar(DateUtil.GMT, today.getTime());
            DateFormats.setToMidnight(todayGmt);
            todayGmt.set(Calendar.YEAR, today.get(Calendar.YEAR));
            todayGmt.set(Calendar.MONTH, today.get(Calendar.MONTH));
            todayGmt.set(Calendar.DAY_OF_MONTH, today.get(Calendar.DAY_OF_MONTH));
            return todayGmt.getTimeInMillis();
        } else {
            // otherwise start at the beginning of the next full hour
            long now = System.currentTimeMillis();
            // Example: now at 5,400,000 ms (1.5 h) gives 5,400,000 - 1,800,000 + 3,600,000 =
            // 7,200,000, the start of hour two. A time exactly on the hour moves a full hour
            // ahead. Hours are counted from the epoch, not in the user's zone.
            return now - (now % MS_IN_HOUR) + MS_IN_HOUR;
        }
    }

    /**
     * An all-day event ends on its start day, so both defaults are today's GMT midnight; a timed
     * event ends one hour after the default start.
     */
    public static final long getDefaultEndTime(boolean allDay) {
        if (allDay) {
            return getDefaultStartTime(true);
        } else {
            return getDefaultStartTime(false) + MS_IN_HOUR;
        }
    }

    public static final long getTimeBoxValue(TimeZone tz, long unixTime) {
        return UTCDateTimeUtils.getTimeBoxValue(tz, new Date(unixTime));
    }

    public static final long getDateBoxValue(TimeZone tz, long unixTime) {
        return UTCDateTimeUtils.getDateBoxValue(tz, new Date(unixTime));
    }

    public static final long getDateValue(TimeZone tz, long midnightInGMT, long localTimeInDay) {
        return UTCDateTimeUtils.getDateValue(tz, midnightInGMT, localTimeInDay).getTime();
    }

    /**
     * These keys hold the field's date and time box values in form data; both Modifier hooks use
     * them, and onBeforeSetValues removes them again.
     */
    public static final String date(String name) {
        return SimplePropertyNameMapper.ns(name, "date", '.');
    }

    public static final String time(String name) {
        return SimplePropertyNameMapper.ns(name, "time", '.');
    }

    public static final String getAllDayFieldName(StandardEntryDateEntryPropertyDefinition entryPropDef) {
        if (entryPropDef == null) return null;
        return SimplePropertyNameMapper.ns("property", entryPropDef.getAllDayEntryPropertyName());
    }

    public static final boolean getAllDayDefault(StandardEntryDateEntryPropertyDefinition entryPropDef) {
        if (entryPropDef == null) return false;
        return entryPropDef.getAllDayDefault();
    }

    /**
     * Per-field settings fixed in onFieldAdded: the all-day field name (null if there is none),
     * whether that field is shown, the all-day default, and a default time box value, where -1
     * means none.
     */
    private static final class Modifier implements FieldValueModifier {
        private final String allday;
        private final boolean alldayShow;
        private final boolean alldayDefault;
        private final long defaultTimeBoxValue;

        public Modifier(String allday, boolean alldayShow, boolean alldayDefault, long defaultTimeBoxValue) {
            this.allday = allday;
            this.alldayShow = alldayShow;
            this.alldayDefault = alldayDefault;
            this.defaultTimeBoxValue = defaultTimeBoxValue;
        }

        private final boolean isAllDay(GetPutProperty formValues) {
            if (allday == null) {
                return alldayDefault;
            } else {
                return SimpleProperties.loadBoolean(formValues, allday, alldayDefault);
            }
        }

        /**
         * A shown all-day field is taken at its submitted value, and a missing value counts as
         * false. Otherwise all-day is inferred from a missing time box value (-1), and a hidden
         * all-day field gets the inferred flag written into values.
         */
        private final boolean checkAndSetIsAllDayIncomingFormData(Map<String, String> values, long timeBoxValue) {
            if (this.allday != null && this.alldayShow) {
                return NativeTypeConversion.string2boolean(values.get(this.allday), false);
            }
            boolean ret = (timeBoxValue == -1);
            if (allday != null && !this.alldayShow) {
                values.put(this.allday, NativeTypeConversion.booleanToString(ret));
            }
            return ret;
        }

        @Override
        public void onAfterGetValues(Context context, FormDefinition definition, String name, GetPutProperty formValues) {
            String value = formValues.getProperty(name);
            boolean allDay = this.isAllDay(formValues);

            long unixTime = -1;
            // The "*start" and "*end" tokens ask for a default time; the token itself is removed
            // so it is not kept as the field's value.
            if ("*start".equals(value)) {
                unixTime = getDefaultStartTime(allDay);
                formValues.removeProperty(name);

            } else if ("*end".equals(value)) {
                unixTime = getDefaultEndTime(allDay);
                formValues.removeProperty(name);

            } else {
                // An absent or unparsable value becomes -1, and then no box values are written.
                unixTime = NativeTypeConversion.string2long(value, -1);
            }
            if (unixTime != -1) {
                TimeZone zone = ThreadLocalData.getTimeZone();
                if (allDay) {
                    // An all-day timestamp is already a GMT midnight, so it is stored as the date
                    // box value unchanged rather than converted through the user's zone.
                    long dateBoxValue = unixTime;
                    SimpleProperties.saveLong(formValues, date(name), dateBoxValue);
                    // do NOT set time value for all day case

                } else {
                    long dateBoxValue = getDateBoxValue(zone, unixTime);
                    long timeBoxValue = getTimeBoxValue(zone, unixTime);
                    SimpleProperties.saveLong(formValues, date(name), dateBoxValue);
                    SimpleProperties.saveLong(formValues, time(name), timeBoxValue);
                }
            }
        }

        /**
         * Example: with default_time 32,400,000 and a date but no time submitted, the time becomes
         * 32,400,000. With no date, or with a negative default, it stays -1. A default of 0 is
         * used.
         */
        private long getTimeBoxFormDataValue(String name, Map<String, String> values, long dateBoxValue) {
            long timeBoxValue = NativeTypeConversion.string2long(values.get(time(name)), -1);
            if (timeBoxValue == -1 && dateBoxValue != -1) {
                // just have date box value, no time box value: fall back to the configured default time, if any
                if (this.defaultTimeBoxValue >= 0) {
                    timeBoxValue = this.defaultTimeBoxValue;
                }
            }
            return timeBoxValue;
        }

        @Override
        public void onBeforeSetValues(Context context, FormDefinition definition, String name, Map<String, String> values) {
            Date date = null;
            long dateBoxValue = NativeTypeConversion.string2long(values.get(date(name)), -1);
            // The time is resolved before the all-day check, so a configured default time makes a
            // date-only submission count as timed when the all-day field is hidden.
            long timeBoxValue = getTimeBoxFormDataValue(name, values, dateBoxValue);
            if (dateBoxValue != -1) {
                // date is set
                if (checkAndSetIsAllDayIncomingFormData(values, timeBoxValue)) {
                    date = new Date(dateBoxValue);
                } else {
                    // form value date AND time set
                    TimeZone zone = ThreadLocalData.getTimeZone();
                    // The time is -1 here only when a shown all-day field is unchecked; in that
                    // case null is passed for the time.
                    date = UTCDateTimeUtils.getDateValue(zone, dateBoxValue, (timeBoxValue != -1 ? timeBoxValue : null));
                    if (allday != null) {
                        if (timeBoxValue != -1) {
                            // not all day !!
                            if (alldayDefault) {
                                // A submitted time clears the all-day flag only when the default
                                // is true; with a false default the submitted flag is left as it
                                // is.
                                values.put(allday, NativeTypeConversion.booleanToString(false));
                            }
                        }
                    }
                }
            }
            if (date != null) {
                values.put(name, String.valueOf(date.getTime()));
            } else {
                // no date given: explicitly clear the field and its all-day companion
                values.put(name, "%NULL!");
                if (allday != null) {
                    values.put(allday, "%NULL!");
                }
            }
            // The helper keys are always dropped, so only the combined value and the all-day field
            // remain in values.
            values.remove(date(name));
            values.remove(time(name));
        }
    }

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

    @Override
    public final boolean onFieldAdded(Context context, FormDefinition definition, Field field) {
        GetProperty config = field.getConfiguration();

        String fieldName = field.getName();
        String propName;
        // The nine-character prefix is cut off, so "property_due" gives "due".
        if (fieldName.startsWith("property_")) {
            propName = fieldName.substring(9);
        } else {
            propName = null;
        }
        StandardEntryDateEntryPropertyDefinition entryPropDef = getEntryPropertyDefinition(propName, definition.getExpectedEntryClass(context));

        // The "allday" setting overrides the name taken from the definition; if both are absent,
        // no all-day field is used.
        String allday = SimpleProperties.loadString(config, "allday", getAllDayFieldName(entryPropDef));
        boolean alldayShow = SimpleProperties.loadBoolean(config, "allday_show", true);
        boolean allDayDefault = getAllDayDefault(entryPropDef);
        if (allday != null) {
            if (definition.getField(allday) == null) {
                definition.addField(context, allday, getAllDayFieldProperties(allday, field.getDeclaredDataSourceName(), allDayDefault));
            }
        }

        long defaultTimeBoxValue = SimpleProperties.loadLong(config, "default_time", -1);
        if (defaultTimeBoxValue > 0) {
            // Positive defaults are wrapped into one day of milliseconds, so 90,000,000 becomes
            // 3,600,000 (01:00). Zero and negative values pass unchanged, and a negative value
            // means no default time.
            defaultTimeBoxValue = defaultTimeBoxValue % 86400000L;
        }
        // The definition's default sets the companion field's initial value, while the Modifier
        // uses the "allday_default" setting and falls back to that same default.
        boolean alldayDefault = SimpleProperties.loadBoolean(config, "allday_default", allDayDefault);
        Modifier mod = new Modifier(allday, alldayShow, alldayDefault, defaultTimeBoxValue);
        definition.setModifier(field.getName(), mod, false);

        String daterange = config.getProperty("daterange");
        if (daterange != null) {
            // The same Modifier instance, with the same settings, also serves the date range field
            // named in configuration.
            definition.setModifier(daterange, mod, true);
        }
        return true;
    }

    @Override
    public final Map<String, String> getOtherClientFieldProperties(Context context, FormDefinition definition, Field field) {
        Map<String, String> ret = new HashMap<String, String>();
        GetPutProperty asPropStore = SimpleProperties.asGetPutProperty(ret);

        GetProperty config = field.getConfiguration();

        String fieldName = field.getName();
        String propName;
        if (fieldName.startsWith("property_")) {
            propName = fieldName.substring(9);
        } else {
            propName = null;
        }
        StandardEntryDateEntryPropertyDefinition entryPropDef = getEntryPropertyDefinition(propName, definition.getExpectedEntryClass(context));
        if (entryPropDef != null) {
            SimpleProperties.saveString(asPropStore, "allday", SimpleProperties.loadString(config, "allday", getAllDayFieldName(entryPropDef)));
            SimpleProperties.saveBoolean(asPropStore, "allday_show", SimpleProperties.loadBoolean(config, "allday_show", true));
        }

        return ret;
    }
}
