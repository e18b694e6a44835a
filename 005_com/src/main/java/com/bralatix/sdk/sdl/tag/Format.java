/*
 * Renders a java.text.MessageFormat pattern taken from the pattern attribute, fills it with
 * arguments from a scope variable or from repeated arg attributes, and prints the result. eval
 * asks getFormat for the formatter and getArguments for the values. Both are protected, so a
 * subclass can replace either source and still reuse the final helpers that do the actual reading.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Attribute;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.AbstractCollection;

public class Format extends Tag {

  public static final String ATTR_PATTERN = "pattern";

  public static final String ATTR_LISTVAR = "listvariable";

  public static final String ATTR_ARG = "arg";

  public static final String ATTR_ESCAPE_SINGLE_QUOTES = "escapesinglequotes";


  public Format(Configuration config) {
    super(config);
  }


  @Override
  public final void eval(Scope scope, PrintWriter out) {
    MessageFormat format = getFormat(scope);
    // A missing pattern attribute means the tag prints nothing at all, not even an empty formatted
    // string.
    if (format == null) return;
    out.print(format.format(getArguments(scope)));
  }


  protected MessageFormat getFormat(Scope scope) {
    return getFormatFromPatternAttribute(scope);
  }


  /**
   * Uses the value of the {@value #ATTR_PATTERN} attribute to create a
   * MessageFormat instance.
   * 
   * @return The MessageFormat instance, or null if the pattern attribute was
   *         missing.
   */
  protected final MessageFormat getFormatFromPatternAttribute(Scope scope) {
    String pattern = getAttributeValue(ATTR_PATTERN, scope);
    if (pattern == null) return null;

    // Doubling every quote makes MessageFormat treat quotes as literal text: "it's {0}" becomes
    // "it''s {0}" and prints "it's X". Left as a single quote, it would open a quoted run, and {0}
    // would print verbatim.
    if (NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_ESCAPE_SINGLE_QUOTES, scope, null), false)) {
      pattern = pattern.replaceAll("'", "''");
    }

    // Return a new format with the pattern.
    return new MessageFormat(pattern);
  }

  protected Object[] getArguments(Scope scope) {
    // The list variable takes precedence; arg attributes are used only when it yields no array.
    Object[] ret = getArgumentsFromListVariable(scope);
    if (ret != null) return ret;

    return getArgumentsFromArgAttributes(scope);
  }


  protected final Object[] getArgumentsFromListVariable(Scope scope) {
    String var = getAttributeValue(ATTR_LISTVAR, scope, null);
    Object obj = (var != null) ? scope.getVariable(var) : null;
    if (obj != null) {
      // Only AbstractCollection subclasses and object arrays are accepted. A missing variable, or
      // a value of any other type, returns null, so the caller falls back to the arg attributes.
      if (obj instanceof AbstractCollection<?>) {
        AbstractCollection<?> collection = (AbstractCollection<?>) obj;
        return collection.toArray();
      } else if (obj instanceof Object[]) {
        return (Object[]) obj;
      }
    }

    return null;
  }


  protected final Object[] getArgumentsFromArgAttributes(Scope scope) {
    Attribute[] args = getAttributesByName(ATTR_ARG).toArray(new Attribute[0]);
    if (args == null) return new Object[0];

    // Dup the args into an object array.
    Object[] ret = new Object[args.length];
    // Arguments keep the order of the arg attributes, so the first arg fills {0}, the second fills
    // {1}, and so on.
    for (int i = 0; i < args.length; i++) {
      ret[i] = args[i].eval(scope);
    }

    return ret;
  }
}
