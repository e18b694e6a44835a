package com.bralatix.sdk.util;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.NativeTypeConversion;

import java.time.ZonedDateTime;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * {@link Age} defines a point in time relative to a specific {@link Date} and
 * {@link TimeZone}. Currently it supports {@link #getStartDate(Date)} and
 * {@link #getEndDate(Date)} methods which allow you to get the start or end of a
 * date interval relative to a particular point in time.
 * <p>
 * This class is immutable.
 */
@Beta
public final class Age
{
    /**
     * Units of an {@link Age} along with the functions that move a point in
     * time by a number of them
     */
    public enum Units
    {
        /**
         * Each unit pairs a minus function for start dates and a plus function for end dates; the
         * char is the persisted encoding and must match fromEncoding and the ENCODING_FORMAT
         * pattern.
         */
        MINUTES('m', ZonedDateTime::minusMinutes, ZonedDateTime::plusMinutes, "min_shorter"), 
        HOURS  ('h', ZonedDateTime::minusHours, ZonedDateTime::plusHours, "hr_shorter"), 
        DAYS   ('D', ZonedDateTime::minusDays, ZonedDateTime::plusDays, "d"), 
        WEEKS  ('W', ZonedDateTime::minusWeeks, ZonedDateTime::plusWeeks, "wk"), 
        MONTHS ('M', ZonedDateTime::minusMonths, ZonedDateTime::plusMonths, "month"), 
        YEARS  ('Y', ZonedDateTime::minusYears, ZonedDateTime::plusYears, "yr"), 
        ;
        
        public static final Units fromEncoding(char encoding)
        {
            return fromEncoding(encoding, null);
        }
        
        /**
         * An unknown char returns defaultValue; the single-argument form returns null for it.
         */
        public static final Units fromEncoding(char encoding, Units defaultValue)
        {
            // must be consistent with values below
            return switch (encoding)
            {
            case 'm': yield MINUTES;
            case 'h': yield HOURS;
            case 'D': yield DAYS;
            case 'W': yield WEEKS;
            case 'M': yield MONTHS;
            case 'Y': yield YEARS;
            default:  yield defaultValue;
            };
        }
        
        private final char encoding;
        private final Translator toStartDate;
        private final Translator toEndDate;
        private final String shortDurationFormatResourceSuffix;
        
        private Units(char encoding, Translator toStartDate, Translator toEndDate, String shortDurationFormatResourceSuffix)
        {
            this.encoding = encoding;
            this.toStartDate = toStartDate;
            this.toEndDate = toEndDate;
            this.shortDurationFormatResourceSuffix = shortDurationFormatResourceSuffix;
        }
        
        /**
         * get the start date using the supplied number of units based on
         * "now" in the local computer's default time zone
         * 
         * @param now the current point in time as a Date
         * @param value number of these units to use to determine the date and
         *        must be a value of 1 or larger.
         * @return the new date based on this offset
         */
        public final Date getStartDate(Date now, long value)
        {
            return this.getStartDate(now, value, TimeZone.getDefault());
        }

        /**
         * get the start date using the supplied number of units based on
         * "now" in the specified time zone
         * 
         * @param now the current point in time as a Date
         * @param value number of these units to use to determine the date and
         *        must be a value of 1 or larger.
         * @param zone time zone to be applied
         * @return the new date based on this offset
         */
        public final Date getStartDate(Date now, long value, TimeZone zone)
        {
            // Only positive counts are accepted, so a start date is always earlier than now and an
            // end date always later.
            Objects.requireNonNull(now, "now");
            if (value <= 0)
            {
                throw new IllegalArgumentException(value + " <= 0");
            }
            // The arithmetic runs in the given zone, so day, month and year steps follow that
            // zone's calendar, for example across daylight-saving changes.
            return Date.from(toStartDate.translate(
                    ZonedDateTime.ofInstant(now.toInstant(), zone.toZoneId()), 
                    value).toInstant());
        }

        /**
         * get the end date using the supplied number of units based on
         * "now" in the local computer's default time zone
         * 
         * @param now the current point in time as a Date
         * @param value number of these units to use to determine the date and
         *        must be a value of 1 or larger.
         * @return the new date based on this offset
         */
        public final Date getEndDate(Date now, long value)
        {
            return this.getEndDate(now, value, TimeZone.getDefault());
        }

        /**
         * get the end date using the supplied number of units based on
         * "now" in the specified time zone
         * 
         * @param now the current point in time as a Date
         * @param value number of these units to use to determine the date and
         *        must be a value of 1 or larger.
         * @param zone time zone to be applied
         * @return the new date based on this offset
         */
        public final Date getEndDate(Date now, long value, TimeZone zone)
        {
            Objects.requireNonNull(now, "now");
            if (value <= 0)
            {
                throw new IllegalArgumentException(value + " <= 0");
            }
            return Date.from(toEndDate.translate(
                    ZonedDateTime.ofInstant(now.toInstant(), zone.toZoneId()), 
                    value).toInstant());
        }

        /**
         * the encoding associated with this unit, used in the {@link Age}
         * class' methods to generate/parse an encoded value
         * @return char like 'm' for minutes or 'D' for days
         */
        public final char getEncoding()
        {
            return encoding;
        }
        
        /** 
         * the localized display name to use when displaying these units.
         * @return non-null display name
         */
        public final String getDisplayName()
        {
            // The resource key is the lower-case constant name, e.g. "days" for DAYS.
            return i18n.core(name().toLowerCase(Locale.ROOT)); 
        }
        
        /** 
         * resource key of the abbreviated duration format for these units
         * 
         * @return non-null resource key
         */
        public final String getShortDisplayName()
        {
            return "short_duration_format_" + shortDurationFormatResourceSuffix;
        }
    }

    @FunctionalInterface
    private interface Translator
    {
        public ZonedDateTime translate(ZonedDateTime zdt, long amount);
    }
    
    /**
     * The count must start with 1 to 9, so "D:0" and "D:01" do not match and fromEncoding returns
     * null for them.
     */
    private static final Pattern ENCODING_FORMAT = Pattern.compile("([mhDWMY]):([1-9][0-9]*)");
    
    private final Units units;
    private final long value;

    /**
     * get an {@link Age} instance from its encoding form
     * 
     * @param encoding in {@link Units}-encoding:value form 
     *        (e.g. 'h:1', 'D:30', or 'M:6')
     * @return null if invalid or a new {@link Age}
     */
    public static final Age fromEncoding(String encoding)
    {
        if (StringUtils.isBlank(encoding))
        {
            return null;
        }
        
        Matcher m = ENCODING_FORMAT.matcher(encoding);
        if (m.matches())
        {
            // The pattern guarantees a known unit char. A count too large for a long is not caught
            // here; what stringToLong gives for it (default 0L) then makes getInstance throw.
            return getInstance(Units.fromEncoding(m.group(1).charAt(0)), NativeTypeConversion.stringToLong(m.group(2), 0L));
        }
        else
        {
            return null;
        }
    }
    
    /**
     * get a new {@link Age} instance that is immutable
     * 
     * @param units non-null units to use
     * @param value number of units This value must be a positive, non-zero value.
     * @return a new instance of {@link Age}
     */
    public static final Age getInstance(Units units, long value)
    {
        Objects.requireNonNull(units, "Units");
        if (value <= 0)
        {
            throw new IllegalArgumentException(value + " <= 0");
        }
        
        return new Age(units, value);
    }
    
    private Age(Units units, long value)
    {
        this.units = units;
        this.value = value;
    }
    
    /**
     * Units are enum constants, so identity comparison is enough; equals and hashCode agree on
     * units and value.
     */
    public final boolean equals(Object other)
    {
        if (other instanceof Age)
        {
            Age otherAge = (Age)other;
            return
                    (this.units == otherAge.units) &&
                    (this.value == otherAge.value);
        }
        else
        {
            return false;
        }
    }
    
    public final int hashCode()
    {
        return Objects.hash(this.units, this.value);
    }
    
    public final String toString()
    {
        // For display only, e.g. "30" plus the localized name of DAYS; the persisted form is
        // getEncoding().
        return value + " " + units.getDisplayName();
    }
    
    /**
     * get the start date relative to "now" in the local computer's default
     * time zone
     * 
     * @param now the current point in time as a Date
     * @return non-null instance
     */
    public final Date getStartDate(Date now)
    {
        return units.getStartDate(now, value);
    }

    /**
     * get the end date relative to "now" in the local computer's default
     * time zone
     * 
     * @param now the current point in time as a Date
     * @return non-null instance
     */
    public final Date getEndDate(Date now)
    {
        return units.getEndDate(now, value);
    }
    
    /**
     * @return the units set in this instance
     */
    public final Units getUnits()
    {
        return units;
    }

    /**
     * @return the number of units returned as a positive integer
     */
    public final long getValue()
    {
        return value;
    }
    
    /**
     * encoding for storage in a database. Note that these encoding are designed
     * to persist and be durable and for this reason should not be changed once
     * established without a corresponding migration.
     * 
     * @return a format of units-encoding:value
     * 
     */
    public final String getEncoding()
    {
        // The leading "" forces string concatenation; otherwise the char would be added to other
        // values as a number. Example: DAYS with 30 gives "D:30".
        return "" + units.getEncoding() + ":" + value;
    }
}
