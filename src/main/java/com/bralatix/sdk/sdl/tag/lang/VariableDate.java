/*
 * Prints a variable's value as a date, using the tag's date formatter. A UTCDisplayDate is used as
 * is. A Date or a Long is wrapped in a SimplestUTCDisplayDate. Any other value is parsed from its
 * string form as a millisecond timestamp. The wrapper's date type comes from the "dateName"
 * attribute and the current entry, and its all-day flag comes from the "allday" attribute.
 */
package com.bralatix.sdk.sdl.tag.lang;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.DateType;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.UTCDisplayDate;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.MissingObjectException;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.VariableUtil;
import com.bralatix.sdk.util.SimplestUTCDisplayDate;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

import org.apache.commons.lang3.ObjectUtils;

public class  VariableDate extends VariableGet {

    public VariableDate(final Configuration config) {
        super(config);
    }

    @Override
    public final void eval(final Scope scope, final PrintWriter out) throws IOException {
        final String varName = VariableUtil.getVariableGetNameFromAttribute(scope, this);
        // A missing name ends evaluation silently, with no warning, unlike a missing value.
        if (varName == null) {
            return;
        }

        final Object checkMe = VariableUtil.getValueFromVariable(this, scope, varName, "index");
        if (checkMe == null) {
            logMissingObjectWarning(scope, new MissingObjectException("No object to use as a UTCDisplayDate."));
            return;
        }

        final UTCDisplayDate utcDisplayDate = switch (checkMe) {
            case UTCDisplayDate objectCast -> objectCast;
            case Date objectCast -> createUTCDisplayDate(scope, objectCast);
            case Long objectCast -> createUTCDisplayDate(scope, objectCast);
            // anything else is parsed as a long timestamp
            default -> createUTCDisplayDate(scope, NativeTypeConversion.stringToLong(checkMe.toString(), Long.MIN_VALUE));
        };
        // Null comes only from the Long.MIN_VALUE marker, which means the value could not be read
        // as a number. For example, "abc" parses to the marker and reaches this warning, while "0"
        // becomes the epoch. A Long holding Long.MIN_VALUE is treated the same as an unparsable
        // value.
        if (utcDisplayDate == null) {
            logWarning(scope, new IllegalArgumentException(checkMe.getClass().getName()), "Don't know how to determine a UTCDisplayDate from this type for variable.date");
            return;
        }

        out.print(getSdlTagDateFormatter(scope).apply(utcDisplayDate));
    }


    /**
     * Long.MIN_VALUE is reserved as the "not a timestamp" marker, so this overload returns null
     * for it instead of building a date.
     */
    protected final UTCDisplayDate createUTCDisplayDate(final Scope scope, final long date) {
        if (date == Long.MIN_VALUE) {
            return null;
        }
        else {
            return createUTCDisplayDate(scope, new Date(date));
        }
    }

    protected final UTCDisplayDate createUTCDisplayDate(final Scope scope, final Date date) {
        // The "dateName" and "allday" attributes are read again on each call, so each wrapper
        // reflects the current scope.
        return new SimplestUTCDisplayDate(getDateType(scope), date, isAllDay(scope));
    }

    /**
     * When a current entry exists, the date type is resolved against that entry. Otherwise the
     * name is resolved alone. A null result becomes DateType.NONE, so this method never returns
     * null.
     */
    protected DateType getDateType(final Scope scope) {
        final com.bralatix.sdk.Entry entry = scope.getCurrentEntry();
        final String dateName = getAttributeValue("dateName", scope);
        final DateType type;
        if (entry == null) {
            type = com.bralatix.sdk.Entry.getDateType(dateName);
        }
        else {
            type = com.bralatix.sdk.Entry.getDateType(entry, dateName);
        }

        return ObjectUtils.getIfNull(type, DateType.NONE);
    }

    protected boolean isAllDay(final Scope scope) {
        // A missing or unparsable "allday" attribute falls back to isAllDayDefault(), which
        // subclasses can override.
        return NativeTypeConversion.string2boolean(getAttributeValue("allday", scope), isAllDayDefault());
    }

    protected boolean isAllDayDefault() {
        return false;
    }

}
