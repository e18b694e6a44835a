package com.bralatix.sdk.sdl.tag.lang;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.VariableUtil;
import com.bralatix.sdk.util.IndexableObjectUtil;

/**
 * &lt;variable.empty&gt;
 * Returns whether or not the specified variable is empty.
 * <br>
 * Here's an example:<br/>
 * &lt;variable.empty name="violation"&gt;
 */
public class VariableEmpty extends BooleanTag {

  public static final String ATTR_TRIM = "trim";

  /** Whether the variable's value, or the default if it's unset, is empty. */
  @Override
  public final boolean isTrue(final Scope scope) {
    final String name = VariableUtil.getVariableGetNameFromAttribute(scope, this);
    if (name == null) {
      logMissingAttributeWarning(scope, "name");
      return false;
    }

    Object value = VariableUtil.getValueFromVariable(this, scope, name, "index");
    // A missing value falls back to the default attribute; with no default, null is passed to the
    // emptiness check.
    if (value == null) {
      value = getAttributeValue("default", scope);
    }

    // With trim set, whitespace-only text is meant to count as empty.
    return IndexableObjectUtil.isEmpty(value, getBooleanAttributeValue(ATTR_TRIM, scope));
  }
}
