package com.bralatix.sdk.sdl.tag.common;

import com.google.common.collect.Iterables;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.iter.TractionIterator;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.StringUtil;

import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.stream.Stream;

/**
 * A tag that gets its text content from a MessageFormat and the
 * attribute values. For example
 * 
 *  &lt;tag name="c:format" class="com.bralatix.sdk.sdl.tag.common.Format" /&gt;
 *  
 *  &lt;c:format pattern="{0} is {1} years old" arg="The cat" arg="3" /&gt;
 */
public class Format extends Tag {
  
  public Format(Configuration configuration) {
    super(configuration);
  }
  
  @Override
  public final void eval(Scope scope, PrintWriter out) {
    MessageFormat messageFormat = getFormat(scope);
    if(messageFormat == null) { return; }
    
    Object[] arguments = getArguments(scope);
    out.print(messageFormat.format(arguments));
  }
  
  /* ***************************************************** */
  
  /**
   * Gets the message format to process. The default implementation gets it from
   * the pattern attribute of this tag. <br>
   * This method can be overridden to allow a sub-class to get
   * the MessageFormat from to some other source.
   * 
   * @param scope
   *          The scope used to evaluate the message format.
   * @return The message format used to generate the output
   */
  protected MessageFormat getFormat(Scope scope) {
    return getFormatFromPatternAttribute(scope);
  }
  
  /**
   * The name of the tag attribute used to configure the MessageFormat pattern
   * of this tag. If this attribute is set, getFormat(...) will return the
   * MessageFormat parsed from the pattern attribute.
   */
  public static final String ATTR_PATTERN = "pattern";

  /**
   * The name of the tag attribute used to configure the list variable used to
   * format message arguments.
   */
  public static final String ATTR_LISTVAR = "listvariable";

  /**
   * The name of the tag attribute used to configure the message arguments that are
   * substituted into the MessageFormat pattern.
   */
  public static final String ATTR_ARG = "arg";

  /**
   * The name of the tag attribute used to configure whether or not
   * the message format pattern value should be escaped.
   */
  public static final String ATTR_ESCAPE_SINGLE_QUOTES = "escapesinglequotes";

  /**
   * Gets the message format from the format tag's pattern attribute.
   */
  protected final MessageFormat getFormatFromPatternAttribute(Scope scope) {
    // A missing pattern attribute yields null, which makes eval print nothing at all.
    String pattern = getAttributeValue(ATTR_PATTERN, scope);
    if(pattern == null) {
      return null;
    }
    
    // Determine whether or not to escape single quotes.
    String escapesinglequotes = getAttributeValue(ATTR_ESCAPE_SINGLE_QUOTES, scope);
    boolean shouldEscapeSingleQuotes = NativeTypeConversion.stringToBoolean(escapesinglequotes, false);
    // MessageFormat treats a single quote as a quoting character, so doubling it makes "it's {0}"
    // print the apostrophe and still substitute {0}.
    if(shouldEscapeSingleQuotes) {
      pattern = pattern.replaceAll("'", "''");
    }
    
    // A new MessageFormat is built on each call, so attribute values computed per scope are always
    // honoured; a malformed pattern throws IllegalArgumentException here.
    return new MessageFormat(pattern);
  }
  
  /* ***************************************************** */
  
  /**
   * Gets the arguments from the current scope.
   * @param scope The scope used to get the arguments.
   * @return The arguments used to substitute values into the message format.
   */
  protected Object[] getArguments(Scope scope) {
    
    // A set and resolvable list variable always wins; arg attributes are read only when it yields
    // null.
    Object[] ret = getArgumentsFromListVariable(scope);
    if(ret != null) {
      return ret;
    }

    /* Fall back to getting the arg values from individual tag attributes. */
    return getArgumentsFromArgAttributes(scope);
    
  }
  
  /**
   * Gets the message arguments from a list variable.
   * @param scope The scope used to get the arguments.
   * @return The message arguments from a list variable. If the list variable attribute
   * is unset, or if the list variable itself cannot be retrieved, null is returned.
   */
  protected final Object[] getArgumentsFromListVariable(Scope scope) {
    // get the list variable that was set
    String listVariableName = getAttributeValue(ATTR_LISTVAR, scope);
    if (listVariableName == null) {
      return null;
    }

    // get the value of the list variable
    Object object = scope.getVariable(listVariableName);
    
    // Unrecognised types and a null variable fall through to null, which sends getArguments back
    // to the arg attributes.
    switch(object) {
    case CharSequence s:
      // A string is split into trimmed non-empty elements, so " a, ,b" style input drops the blank
      // entries.
      return StringUtil.getTrimmedNonEmptyListElements(s).toArray();
      
    // The array is returned as is, so MessageFormat works on the variable's own array.
    case Object[] arr:
      return arr;
      
    case TractionIterator<?> un:
      
      // Iterating a copy leaves the variable's own iterator position untouched for later tags.
      TractionIterator<?> copy = un.copy();
      return copy.stream().toArray();
    
    // A stream can only be consumed once, so a second evaluation against the same variable will
    // fail.
    case Stream<?> s:
      return s.toArray();
      
    case Iterable<?> list:
      
      return Iterables.toArray(list, Object.class);
      
    case null, default:
      return null;
    }
    
  }
  
  /**
   * Returns an array that contains the arg attribute values in the order they were set.
   */
  protected final Object[] getArgumentsFromArgAttributes(Scope scope) {
    // Attribute order is kept, so the first arg fills {0}, the second {1}, and so on.
    return attributeValues(ATTR_ARG, scope).toArray(Object[]::new);
  }

}
