package com.bralatix.sdk.sdl.tag.lang;

import com.bralatix.sdk.sdl.MissingObjectException;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.VariableUtil;

import java.io.IOException;
import java.io.PrintWriter;

import org.apache.commons.lang3.StringUtils;

/** Print a variable as a number, a long by default or a double if type="double". */
public class VariableNumber extends VariableGet {

  @Override
  public void eval(Scope scope, PrintWriter out) throws IOException {
    // The default attribute is tried only when the variable yields no valid number; when both
    // fail, nothing is printed.
    if (!tryToPrintVariableValue(scope, out)) {
      tryToPrintDefaultValue(scope, out);
    }
  }

  private final boolean tryToPrintVariableValue(Scope scope, PrintWriter out) {
    // The name is read as a plain attribute, and a missing name logs a warning before the default
    // is tried.
    String name = getAttributeValue("name", scope);
    if (name == null) {
      logMissingObjectWarning(scope, new MissingObjectException("No variable name was specified."));
      return false;
    }
    Object obj = VariableUtil.getValueFromVariable(this, scope, name, "index");
    Number number = valueToValidNumber(scope, obj);
    if (number == null) {
      return false;
    }

    out.print(number);
    return true;
  }

  private final boolean tryToPrintDefaultValue(Scope scope, PrintWriter out) {
    String value = getAttributeValue("default", scope);
    Number number = stringToValidNumber(scope, value);
    if (number == null) {
      return false;
    }

    out.print(number);
    return true;
  }

  protected Number valueToValidNumber(Scope scope, Object obj) {
    return switch ( obj ){
      // Null needs its own case, since a pattern switch on null without one throws.
      case null -> null;
      case Double d -> d.isNaN() ? null : getRequestedType(scope, d);
      case Float f -> f.isNaN() ? null : getRequestedType(scope, f);
      case Long l -> getRequestedType(scope, l);
      case Integer i -> getRequestedType(scope, i);
      case Short i -> getRequestedType(scope, i);
      case Byte b -> getRequestedType(scope, b);
      // Other types are parsed from toString(): a BigDecimal 2.50 gives 2.5 with type="double",
      // but null with the long type, since "2.50" is not a long.
      default -> stringToValidNumber(scope, obj.toString()); // attempt to convert this to a numeric
    };
  }

  protected final Number getRequestedType(Scope scope, Number in) {
    // on the assumption if it was requested and is a double...
    if ("double".equals(getAttributeValue("type", scope, "long"))) {
      if (in instanceof Double) {
        return in;
      }
      return in.doubleValue();
    } else { //... usually return integers
      if (in instanceof Long) {
        return in;
      }
      return in.longValue();
    }
  }

  protected final Number stringToValidNumber(Scope scope, String value) {
    if (StringUtils.isBlank(value)) {
      return null;
    }
    // Parse failures and a parsed "NaN" both give null, so the caller falls back or prints
    // nothing.
    if ("double".equals(getAttributeValue("type", scope, "long"))) {
      try {
        Double d = Double.parseDouble(value);
        return d.isNaN() ? null : d;
      } catch (NumberFormatException e) {
        return null;
      }
    } else {
      try {
        return Long.parseLong(value);
      } catch (NumberFormatException e) {
        return null;
      }
    }
  }
}
