/*
 * Resolves and prints the variable a tag is bound to. The variable name comes from the tag's
 * "variable" configuration property, falling back to the tag's own name. The static helpers let
 * other tags read the same variable as an object, a typed value or a string. eval prints the
 * string form, or a configured default that is empty unless set.
 */
package com.bralatix.sdk.sdl.tag.lang;

import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Objects;
import java.util.function.Supplier;

/**
 * A Tag that prints the value of a variable. The variable name is configurable; the default is the
 * name of the tag.
 */
public class VariableTag extends Tag {

  private static final String PROP_NAME_VARIABLE = "variable";

  /**
   * The tag attribute and the configuration property share the one name "variable".
   */
  private static final String ATTR_VAR = PROP_NAME_VARIABLE;

  public static final String getConfiguredVariableName(GetProperty config) {
    return SimpleProperties.loadString(config, PROP_NAME_VARIABLE);
  }

  public static final String getVariableName(final Tag tag) {
    return getVariableName(tag, tag.getName());
  }

  /**
   * Precedence: the configured value, then the tag's variable attribute, then the tag name. The
   * other overloads never read the attribute.
   */
  public static final String getVariableName(final Tag tag, Scope scope, String configuredValue) {
    if (configuredValue != null) {
      return configuredValue;
    }
    String fromTagAttr = tag.getAttributeValue(ATTR_VAR, scope);
    if (fromTagAttr != null) {
      return fromTagAttr;
    }
    return tag.getName();
  }

  public static final String getVariableName(final Tag tag, final String def) {
    return SimpleProperties.loadString(tag.getConfiguration(), PROP_NAME_VARIABLE, def);
  }

  public static final Object getVariableValue(final Tag tag, final Scope scope) {
    return scope.getVariable(getVariableName(tag));
  }

  public static final <T> T getVariableValue(final Tag tag, final Scope scope, final Class<T> cls) {
    return scope.getVariable(getVariableName(tag), cls);
  }

  /**
   * A Supplier is invoked and its result converted; a null variable or a null supplied result
   * gives null, not "null".
   */
  public static final String getVariableValueAsString(final Tag tag, final Scope scope) {
    final var obj = getVariableValue(tag, scope);
    if (obj instanceof final CharSequence sq) {
      return sq.toString();
    } else if (obj instanceof final Supplier<?> sp) {
      return Objects.toString(sp.get(), null);
    } else {
      return Objects.toString(obj, null);
    }
  }

  @Override
  public final void eval(final Scope scope, final PrintWriter out) throws IOException {
    // Calls the private single-argument overload, which applies getDefaultValue when the string
    // form is null.
    out.print(getVariableValue(scope));
  }

  private final String getVariableValue(final Scope scope) {
    final String val = getVariableValueAsString(this, scope);
    if (val != null) {
      return val;
    } else {
      return getDefaultValue(scope);
    }
  }

  protected String getDefaultValue(Scope scope) {
    return getDefaultValueFromTagConfiguration();
  }

  private final String getDefaultValueFromTagConfiguration() {
    // Without a "default" property the tag prints an empty string.
    return SimpleProperties.loadString(getConfiguration(), "default", "");
  }

}
