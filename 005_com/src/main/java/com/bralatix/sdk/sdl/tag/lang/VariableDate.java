/*
 * Prints a variable as a formatted date. eval turns the value into a UTCDisplayDate by its type,
 * then prints it through the tag's date formatter. The date type comes from the dateName
 * attribute, looked up against the current entry when there is one. The all-day flag comes from
 * the allday attribute. Subclasses can change the all-day default and the date type.
 */
package com.bralatix.sdk.sdl.tag.lang;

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

/** Print a date, by default in our preferred format. */
public class VariableDate extends VariableGet {

  @Override
  public final void eval(Scope scope, PrintWriter out) throws IOException {
    String name = VariableUtil.getVariableGetNameFromAttribute(scope, this);
    if (name == null) {
      return;
    }
    Object value = VariableUtil.getValueFromVariable(this, scope, name, "index");
    if (value != null) {
      // A Long is unboxed into the long overload, so it passes the same sentinel check as parsed
      // strings.
      UTCDisplayDate date = switch ( value ){
        case UTCDisplayDate udd -> udd;
        case Date d -> createUTCDisplayDate(scope, d);
        case Long l -> createUTCDisplayDate(scope, l);
        // Any other type is parsed from its string: "0" gives epoch milliseconds 0, while "abc"
        // gives Long.MIN_VALUE, then null, then the warning below.
        default -> createUTCDisplayDate(scope, NativeTypeConversion.stringToLong( value.toString(), Long.MIN_VALUE ));
      };
      if (date == null) {
        logWarning(scope, new IllegalArgumentException(value.getClass().getName()),
            "Don't know how to determine a UTCDisplayDate from this type for variable.date");
      } else {
        out.print(getSdlTagDateFormatter(scope).apply(date));
      }
    }
    else {
      logMissingObjectWarning( scope, new MissingObjectException("No object to use as a UTCDisplayDate."));
    }
  }

  protected final UTCDisplayDate createUTCDisplayDate(Scope scope, long value)
  {
    // Long.MIN_VALUE is the parse-failure sentinel, so that exact millisecond value can never be
    // shown.
    if (value == Long.MIN_VALUE) {
      return null;
    }
    return createUTCDisplayDate(scope, new Date(value));
  }

  protected final UTCDisplayDate createUTCDisplayDate(Scope scope, Date value)
  {
    return new SimplestUTCDisplayDate(getDateType(scope), value, isAllDay(scope));
  }

  /** Returns DateType.NONE by default. */
  protected DateType getDateType(Scope scope)
  {
    Entry headEntry = scope.getCurrentEntry();
    String dateName = getAttributeValue("dateName", scope);
    DateType dateType;
    // With no current entry, only the name-based date type lookup is used; a null result becomes
    // DateType.NONE.
    if (headEntry == null) {
      dateType = Entry.getDateType(dateName);
    }
    else {
      dateType = Entry.getDateType(headEntry, dateName);
    }
    return ObjectUtils.defaultIfNull(dateType, DateType.NONE);
  }

  /** Reads the allday attribute, falling back to isAllDayDefault(). */
  protected boolean isAllDay(Scope scope)
  {
    // When allday is missing or cannot be read as a boolean, isAllDayDefault() decides.
    return NativeTypeConversion.string2boolean(getAttributeValue("allday",scope), isAllDayDefault());
  }

  /** Whether dates are all-day when no allday attribute is given; false by default. */
  protected boolean isAllDayDefault()
  {
    return false;
  }

}
