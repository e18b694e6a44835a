/*
 * Reads a numeric entry property, parses text into a Number of the configured number_type and
 * displays it according to format_type. getSingleObject parses text through NativeTypeConversion
 * and falls back to the configured default_value. createValue wraps each number in a value that
 * displays through getFormattedValue and matches other numbers by numeric value rather than by
 * equals. getFilterSearchTermValue turns search text into such a number, or into a plain string
 * search value. Duration and percentage settings are read from sub-namespaces named after the
 * lower-cased format type.
 */
package com.bralatix.sdk.token;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.search.TextSearchMatchType;
import com.bralatix.sdk.util.DurationFormats;
import com.bralatix.sdk.util.DurationFormats.SupportedTimeUnit;
import com.bralatix.sdk.util.NumberFormats;
import com.tractionsoftware.commons.util.ObjectsUtil;

import java.text.NumberFormat;

import org.apache.commons.lang3.StringUtils;

/**
 * EntryField for an entry, which represents a single numeric entry property of an entry.
 *
 */
public final class NumericEntryPropertyEntryField extends AbstractEntryPropertyEntryField<Number>
{
    /**
     * Subtypes to further transform the entry property beyond just a representation type.
     */
    public static enum FormatType
    {
        DURATION, CURRENCY, PERCENTAGE, BYTES, GENERIC
    }

    // property constants
    private static final String PROP_NAME_NUMBER_TYPE = "number_type";
    private static final String PROP_NAME_FORMAT_TYPE = "format_type";

    // Duration configuration overrides
    private static final String DURATION_PROP_NAME_UNITS = "units";

    // private and final fields
    private final String numberType;
    private final FormatType formatType;


    public NumericEntryPropertyEntryField(Configuration configuration)
    {
        super(configuration);

        this.numberType = configuration.getProperty(PROP_NAME_NUMBER_TYPE);
        // GENERIC is passed as the fallback when format_type gives no matching constant.
        this.formatType = ObjectsUtil.enumFromString(FormatType.class,
            configuration.getProperty(PROP_NAME_FORMAT_TYPE), FormatType.GENERIC);
    }


    // ***** values *****


    /**
     * Creates a numeric filter search value, or a simple string search value for blank text.
     *
     * @param context context
     * @param filterSearchTermValueText number text
     * @return search value
     */
    @Override
    public SearchValue<?> getFilterSearchTermValue(Context context, String filterSearchTermValueText)
    {
        SearchValue<?> rval;
        // Blank text is searched as a string, since it cannot parse as a number; so is text that
        // gives no number and has no default_value.
        final Number number = StringUtils.isBlank(filterSearchTermValueText) ? null : getSingleObject(filterSearchTermValueText);
        if (number == null) {
            rval = createSimpleStringSearchValue(filterSearchTermValueText);
        } else {
            // Unparseable text becomes the configured default_value.
            rval = new SimpleStaticValue<Number>(number) {
                @Override
                public final String getDisplayValue(Context context, GetProperty props)
                {
                    if (value == null) {
                        return StringUtils.EMPTY;
                    }
                    return NumericEntryPropertyEntryField.this.getFormattedValue(context, value);
                }
            };
        }
        return rval;
    }


    // ***** difference *****


    @Override
    protected final boolean differenceAsList()
    {
        return false;
    }


    // ***** helpers *****


    @Override
    protected final Number getSingleObject(String str)
    {
        // The fallback comes from getDefaultValue, which reads and parses default_value again on
        // every call; it is null when default_value does not parse or is absent.
        return NativeTypeConversion.stringToNumber(numberType, str, getDefaultValue());
    }


    @Override
    protected final Value<Number> createValue(Number number)
    {
        return new SimpleStaticValue<Number>(number) {
            @Override
            public final String getDisplayValue(Context context, GetProperty props)
            {
                return NumericEntryPropertyEntryField.this.getFormattedValue(context, value);
            }


            @Override
            protected final boolean match(
                Value<?> entryValue,
                TextSearchMatchType matchType,
                boolean caseSensitive)
            {
                // intelligently compare according to number type (very basic math support)
                Object entryValueObj = entryValue.getValue();
                // An entry value that is not a Number never matches.
                if (entryValueObj instanceof Number) {
                    // If either side is floating-point both are compared exactly as doubles, so
                    // 2.7 never matches 2; integral ones are compared as longs.
                    if ((value instanceof Double) || (value instanceof Float) || (entryValueObj instanceof Double) || (entryValueObj instanceof Float)) {
                        // A Double 2.0 matches an Integer 2, because both sides become 2.0 before
                        // the comparison.
                        if (value.doubleValue() == ((Number)entryValueObj).doubleValue()) {
                            return true;
                        }

                    } else if (value.longValue() == ((Number)entryValueObj).longValue()) {
                        return true;
                    }
                }
                return false;

            }
        };
    }


    private final Number getDefaultValue()
    {
        // default_value is parsed with the same number_type as the entry text, and null is the
        // fallback, so a missing or unparseable default gives null.
        return NativeTypeConversion.stringToNumber(numberType,
            SimpleProperties.loadString(getConfiguration(), "default_value"), null);
    }


    /**
     * Gets the formatted value for the specified number.
     *
     * @param context context
     * @param value number
     * @return formatted value text
     */
    private final String getFormattedValue(Context context, Number value)
    {
        String formattedValue;

        switch (formatType) {
            case DURATION :
                formattedValue = DurationFormats.getFormattedDuration(getDurationValues(value),
                    getDurationOptions(context, value));
                break;
            case CURRENCY :
                // The currency and its symbol come from the JVM's default locale, not from the
                // context.
                formattedValue = NumberFormat.getCurrencyInstance().format(value);
                break;
            case PERCENTAGE :
                formattedValue = NumberFormats.getFormattedPercentage(value.doubleValue(),
                    getPercentageDecimalDigits());
                break;
            case BYTES :
                formattedValue = NumberFormats.getFormattedByteSize(value.doubleValue());
                break;
            case GENERIC :
            default :
                // Uses the default locale's grouping and decimal rules; in an English locale,
                // 1234567 shows as 1,234,567.
                formattedValue = NumberFormat.getInstance().format(value);
                break;
        }

        return formattedValue;
    }


    // ***** duration formatting *****


    private final DurationFormats.Values getDurationValues(final Number value)
    {
        // units is read from the duration namespace and defaults to milliseconds when absent or
        // unrecognised.
        final SupportedTimeUnit units = SupportedTimeUnit.fromNameOrMnemonic(
            getDurationConfiguration().getProperty(DURATION_PROP_NAME_UNITS),
            SupportedTimeUnit.MILLISECOND);
        // Only the getter for the configured unit returns the number and every other getter
        // returns 0.0. For example, if units resolves to HOUR, a value of 3 gives getHours 3.0 and
        // 0.0 from all other getters, and DurationFormats builds the text from those parts.
        return new DurationFormats.Values() {
            @Override
            public final double getMilliseconds()
            {
                return getValue(SupportedTimeUnit.MILLISECOND);
            }


            @Override
            public final double getSeconds()
            {
                return getValue(SupportedTimeUnit.SECOND);
            }


            @Override
            public final double getMinutes()
            {
                return getValue(SupportedTimeUnit.MINUTE);
            }


            @Override
            public final double getHours()
            {
                return getValue(SupportedTimeUnit.HOUR);
            }


            @Override
            public final double getDays()
            {
                return getValue(SupportedTimeUnit.DAY);
            }


            @Override
            public final double getWeeks()
            {
                return getValue(SupportedTimeUnit.WEEK);
            }


            @Override
            public final double getYears()
            {
                return getValue(SupportedTimeUnit.YEAR);
            }


            private final double getValue(SupportedTimeUnit requestedUnits)
            {
                double rval;
                if (units == requestedUnits) {
                    rval = value.doubleValue();
                } else {
                    rval = 0.0;
                }
                return rval;
            }
        };
    }


    private final DurationFormats.Options getDurationOptions(Context context, Number value)
    {
        // Display options come from the format namespace nested inside the duration namespace of
        // this field's configuration.
        return new DurationFormats.GetPropertyOptions(context,
            getDurationConfiguration().getNamespace("format"));
    }


    private final Configuration getDurationConfiguration()
    {
        // The namespace name is the enum constant lower-cased, here "duration".
        return getConfiguration().getNamespace(FormatType.DURATION.name().toLowerCase());
    }


    // ***** percentage formatting *****


    private final int getPercentageDecimalDigits()
    {
        // decimal_digits is read from the "percentage" namespace on every format call and is 0
        // when absent.
        return SimpleProperties.loadInt(
            getConfiguration().getNamespace(FormatType.PERCENTAGE.name().toLowerCase()),
            "decimal_digits", 0);
    }
}
