/*
 * Parses, displays and matches the values of a numeric entry property. setConfiguration must run
 * first, because it caches the number type and format type that every later method reads. Text is
 * turned into a Number by getSingleObject, which falls back to the configured default_value.
 * createValue wraps that Number so its display goes through getFormattedValue and its matching
 * compares numbers. Filter search terms use the same parse and format path and become plain string
 * values when no number results.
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
 * An EntryField for a numeric entry property, formatted according to its
 * configured format type.
 */
public final class NumericEntryPropertyEntryField extends AbstractEntryPropertyEntryField<Number>
{
    /**
     * The lowercased DURATION and PERCENTAGE names are also the configuration namespaces read by
     * the duration and percentage helpers.
     */
    public static enum FormatType
    {
        DURATION,
        CURRENCY,
        PERCENTAGE,
        BYTES,
        GENERIC
    }

    private static final String PROP_NAME_NUMBER_TYPE = "number_type";
    private static final String PROP_NAME_FORMAT_TYPE = "format_type";

    /**
     * Both fields are null until setConfiguration runs. A switch on a null formatType in
     * getFormattedValue would throw NullPointerException.
     */
    private volatile String numberType;
    private volatile FormatType formatType;

    @Override
    public final void setConfiguration(Configuration config)
    {
        // The superclass call comes first because numberType is then read back through
        // getConfiguration(), while formatType is read from config directly.
        super.setConfiguration(config);
        this.numberType = getConfiguration().getProperty(PROP_NAME_NUMBER_TYPE);

        // If nothing is provided, default to GENERIC:
        this.formatType = ObjectsUtil.enumFromString(FormatType.class, config.getProperty(PROP_NAME_FORMAT_TYPE), FormatType.GENERIC);
    }

    @Override
    public EntryField.SearchValue<?> getFilterSearchTermValue(final Context context, final String filterSearchTermValueText)
    {
        SearchValue<?> result;
        // Blank search text is kept as a plain string value, since parsing it as a number would
        // only yield the configured default; so is text that gives no number at all.
        final Number number = StringUtils.isBlank(filterSearchTermValueText) ? null : getSingleObject(filterSearchTermValueText);
        if (number == null) {
            result = createSimpleStringSearchValue(filterSearchTermValueText);
        } else {
            // The branch only runs with a non-null number, so the empty-string case below is just
            // a guard.
            result = new SimpleStaticValue<Number>(number) {
                @Override
                public final String getDisplayValue(final Context context, final GetProperty props) {
                    if (value == null) {
                        return StringUtils.EMPTY;
                    }
                    return getFormattedValue(context, value);
                }
            };
        }

        return result;
    }

    @Override
    protected final boolean differenceAsList()
    {
        return false;
    }

    /**
     * Text that cannot be parsed yields the default_value instead. Filter search therefore turns
     * into a string value only when no number comes from either the text or that default.
     */
    @Override
    protected final Number getSingleObject(final String text)
    {
        // Convert, using any default value text, if an input couldn't be parsed:
        return NativeTypeConversion.stringToNumber(numberType, text, getDefaultValue());
    }

    @Override
    protected final EntryField.Value<Number> createValue(final Number number)
    {
        return new SimpleStaticValue<Number>(number)
        {
            @Override
            public final String getDisplayValue(final Context context, final GetProperty props)
            {
                return getFormattedValue(context, this.value);
            }

            @Override
            protected final boolean match(final EntryField.Value<?> entryValue, final TextSearchMatchType matchType, final boolean caseSensitive)
            {
                // Entry values that are not Numbers never match, and matchType and caseSensitive
                // play no part in the comparison.
                final Object entryValueObj = entryValue.getValue();
                boolean matchSucceeded = false;
                if (entryValueObj instanceof Number) {
                    // If either side is floating-point both are compared as doubles, so a stored
                    // 2.5 never matches an Integer 2; otherwise both are compared as longs.
                    if (this.value instanceof Double || this.value instanceof Float || entryValueObj instanceof Double || entryValueObj instanceof Float) {
                        // Floating-point values are compared as doubles:
                        matchSucceeded = (this.value.doubleValue() == ((Number)(entryValueObj)).doubleValue());
                    } else {
                        // Otherwise both are compared as longs:
                        matchSucceeded = (this.value.longValue() == ((Number)(entryValueObj)).longValue());
                    }
                }

                return matchSucceeded;
            }
        };
    }

    /**
     * default_value is reloaded and reparsed with the same number type on each call. Null is
     * passed as the fallback when it cannot be parsed.
     */
    private final Number getDefaultValue()
    {
        return NativeTypeConversion.stringToNumber(numberType, SimpleProperties.loadString(getConfiguration(), "default_value"), null);
    }

    private final String getFormattedValue(final Context context, final Number value)
    {
        String result = null;
        switch (this.formatType) {
            case DURATION:
                result = DurationFormats.getFormattedDuration(getDurationValues(value), getDurationOptions(context, value));
                break;

            case CURRENCY:
                // Uses the JVM default locale rather than the context, so in a US locale 1234.5
                // becomes "$1,234.50".
                result = NumberFormat.getCurrencyInstance().format(value);
                break;

            case PERCENTAGE:
                // The digit count comes from percentage.decimal_digits and defaults to 0.
                result = NumberFormats.getFormattedPercentage(value.doubleValue(), getPercentageDecimalDigits());
                break;

            case BYTES:
                result = NumberFormats.getFormattedByteSize(value.doubleValue());
                break;

            default:
                // GENERIC, the fallback for missing or unknown format_type, uses default-locale
                // grouping, so 1234.5 shows as "1,234.5" in a US locale.
                result = NumberFormat.getInstance().format(value);
                break;
        }

        return result;
    }

    private final DurationFormats.Values getDurationValues(final Number value)
    {
        // The stored number's unit comes from duration.units, either by name or by mnemonic, and
        // defaults to MILLISECOND.
        final SupportedTimeUnit units = SupportedTimeUnit.fromNameOrMnemonic(getDurationConfiguration().getProperty("units"), SupportedTimeUnit.MILLISECOND);
        return new DurationFormats.Values()
        {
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

            // Only the getter for the configured unit returns the raw number, and every other
            // getter returns 0. For example, with units set to hours and a value of 3, getHours
            // gives 3.0 and getMinutes gives 0.0.
            private final double getValue(final SupportedTimeUnit requestedUnits)
            {
                double result = 0;
                if (units == requestedUnits) {
                    result = value.doubleValue();
                }

                return result;
            }
        };
    }

    private final DurationFormats.Options getDurationOptions(final Context context, final Number value)
    {
        // Formatting options are read from the duration.format namespace together with the request
        // context.
        return new DurationFormats.GetPropertyOptions(context, getDurationConfiguration().getNamespace("format"));
    }

    private final Configuration getDurationConfiguration()
    {
        return getConfiguration().getNamespace(FormatType.DURATION.name().toLowerCase());
    }

    private final int getPercentageDecimalDigits()
    {
        return SimpleProperties.loadInt(getConfiguration().getNamespace(FormatType.PERCENTAGE.name().toLowerCase()), "decimal_digits", 0);
    }
}
