/*
 * Copies one scope variable's value into another variable, optionally copying container values
 * first. eval resolves the source name and the set attribute, looks up the value, and falls back
 * to the default attribute when it is null. Otherwise, when deep copy is requested, it passes the
 * value through tryToDeepCopy before storing the result with setVariable.
 */
package com.bralatix.sdk.sdl.tag.lang;

import com.bralatix.sdk.iter.TractionIterator;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.sdl.VariableUtil;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.log.Debug;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class VariableCopy extends Tag {

  /** the name of the variable to copy the value to - required */
  public static final String ATTR_SET = "set";

  /** whether to deep copy the value */
  public static final String ATTR_DEEP_COPY = "deepCopy";

  /**
   * Copies only one level: the new collection or array holds the same element references as the
   * original. Null and any unlisted type yield null, so a caller cannot tell an uncopyable value
   * from a null one.
   */
  public static final Object tryToDeepCopy(Object value) {
    return switch (value) {
      //Maps
      case Map<?, ?> map -> new LinkedHashMap<>(map);
      //Lists
      case List<?> list -> new ArrayList<>(list);
      //Sets
      case Set<?> set-> new LinkedHashSet<>(set);
      //Iterators
      case TractionIterator<?> iterator -> iterator.copy();
      //StringBuilders
      case StringBuilder string -> new StringBuilder(string);
      //Arrays
      case Object[] os -> Arrays.copyOf(os, os.length);
      case boolean[] bools -> Arrays.copyOf(bools, bools.length);
      case byte[] bytes -> Arrays.copyOf(bytes, bytes.length);
      case short[] shorts -> Arrays.copyOf(shorts, shorts.length);
      case char[] chars -> Arrays.copyOf(chars, chars.length);
      case int[] ints -> Arrays.copyOf(ints, ints.length);
      case long[] longs -> Arrays.copyOf(longs, longs.length);
      case float[] floats -> Arrays.copyOf(floats, floats.length);
      case double[] doubles -> Arrays.copyOf(doubles, doubles.length);
      case null, default -> null;
    };
  }

  /**
   * Unlike tryToDeepCopy, a RuntimeException during copying is logged and the original value is
   * returned uncopied.
   */
  public static final Object tryToDeepCopySafe(Object value) {
    try {
      return tryToDeepCopy(value);
    } catch (RuntimeException e) {
      Debug.logWarning(e, "Failed to make a deep copy of " + StringUtil.debugObject(value));
      return value;
    }
  }

  public final void eval(Scope scope, PrintWriter out) throws IOException {
    String get = VariableUtil.getVariableGetNameFromAttribute(scope, this);
    // Each missing required attribute ends evaluation with only a warning, leaving the target
    // variable untouched.
    if (get == null) {
      logMissingAttributeWarning(scope, "name");
      return;
    }

    String set = getAttributeValue(ATTR_SET, scope);
    if (set == null) {
      logMissingAttributeWarning(scope, ATTR_SET);
      return;
    }

    Object value = VariableUtil.getValueFromVariable(this, scope, get, "index");
    if (value == null) {
      // The default attribute value is stored as given and is never deep-copied.
      value = getAttributeValue("default", scope);
    } else if (getBooleanAttributeValue(ATTR_DEEP_COPY, scope) && !(value instanceof String || value instanceof Number)) {
      Object deepCopy = tryToDeepCopy(value);
      if (deepCopy == null) {
        logWarning(scope, new IllegalArgumentException(value.getClass().getName()),
            "Don't know how to deep-copy this type of object");
      }
      // When no copy could be made, the warning above is logged and the target variable is set to
      // null rather than to the original value.
      value = deepCopy;
    }

    setVariable(scope, set, value);
  }
}
