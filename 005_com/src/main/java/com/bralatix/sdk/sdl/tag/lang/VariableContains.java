/*
 * Answers whether a variable's value contains a given value, for use as a boolean tag. isTrue
 * resolves the variable name, reads the value, and reads the value to look for from the tag's
 * assignment attribute. It then picks a containment test by the runtime type of the value. Strings
 * can instead be split into trimmed list elements and matched whole. A null value to look for is
 * still checked against property collections, iterables and arrays.
 */
package com.bralatix.sdk.sdl.tag.lang;

import com.google.common.collect.Iterables;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.props.GetPropertyAt;
import com.bralatix.sdk.sdl.MissingObjectException;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.VariableUtil;
import com.bralatix.sdk.util.EnhancedCharSequence;
import com.bralatix.sdk.util.StringUtil;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * &lt;variable.contains&gt;
 * Contains test.
 */
public final class VariableContains extends BooleanTag {

  /** Whether to split a string variable into its list elements. */
  public static final String ATTR_SPLIT_STRING = "splitString";

  /**
   * Contains test. Whether the variable contains a given value. Works on strings, character sequences,
   * property collections, iterables and arrays.
   */
  public final boolean isTrue(final Scope scope)
  {
    // The name comes from the set-name lookup used for assignments, called with true; a null name
    // logs a missing-object warning and answers false.
    String name = VariableUtil.getVariableSetNameFromAttribute(this, scope, true);
    if (name == null) {
      logMissingObjectWarning(scope, new MissingObjectException("No variable name was specified."));
      return false;
    }
    Object value = VariableUtil.getValueFromVariable(this, scope, name, "index");
    if (value == null) {
      logMissingObjectWarning(scope, new MissingObjectException("No collection-like object for contains test."));
      return false;
    }
    // The flag from isReferenceVariable(name) is passed through as it stands to the
    // assignment-value lookup.
    Object valueToCheck = VariableUtil.getAssignmentValueFromAttribute(this, scope, VariableUtil.isReferenceVariable(name), true);
    // splitString defaults to true, so a string variable is matched element by element with
    // equals. With "b" to find, a list string holding a trimmed "b" element matches but "abc" does
    // not; with splitString="false", the substring test below matches "abc" too.
    if (valueToCheck != null && value instanceof String value_string && getBooleanAttributeValue(ATTR_SPLIT_STRING, scope, true)) {
      return StringUtil.getTrimmedNonEmptyListElements(value_string).anyMatch(valueToCheck::equals);
    }
    // String and CharSequence values fall to the default branch here and answer false, and any
    // RuntimeException from a containment call also answers false.
    if ( valueToCheck == null ) {
      // Checking for a null value is suspicious, but still answer it where possible.
      logWarning( scope, new ConfigurationException(), "Suspicious check for whether " + StringUtil.debugObject( value ) + " contains a null value" );
      try {
        return switch ( value ) {
          case GetPropertyAt props -> props.contains( null );
          case Iterable<?> coll -> Iterables.contains( coll, null );
          case Object[] objs -> ArrayUtils.contains( objs, null );
          default -> {
            logWarning( scope, new IllegalArgumentException(), "Don't know how to test whether " + StringUtil.debugObject( value ) + " contains a null value" );
            yield false;
          }
        };
      } catch (RuntimeException re) {
        logWarning( scope, re, "Check for containment of null value failed" );
        return false;
      }
    }
    // Case order matters: a value that is both a GetPropertyAt and an Iterable uses
    // props.contains. Every character-sequence case compares against valueToCheck.toString().
    return switch (value) {
      case String s -> s.contains(valueToCheck.toString());
      case EnhancedCharSequence seq -> seq.contains(valueToCheck.toString());
      case CharSequence charSeq ->  StringUtils.contains( charSeq, valueToCheck.toString() );
      case GetPropertyAt props -> props.contains( valueToCheck );
      case Iterable<?> coll -> Iterables.contains(coll, valueToCheck);
      case Object[] objs -> ArrayUtils.contains( objs, valueToCheck );
      default -> {
        logWarning( scope, new IllegalArgumentException(), "Don't know how to test whether " + StringUtil.debugObject( value ) + " contains a value" );
        yield false;
      }
    };
  }

}
