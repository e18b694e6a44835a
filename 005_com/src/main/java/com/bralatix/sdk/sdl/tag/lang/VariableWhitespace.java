package com.bralatix.sdk.sdl.tag.lang;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.VariableUtil;
import com.bralatix.sdk.util.EnhancedCharSequence;

import org.apache.commons.lang3.StringUtils;

/** Is the named variable all whitespace? A missing value counts as not whitespace. */
public class VariableWhitespace extends BooleanTag {

  /*! name of the variable to check */
  public static final String ATTR_NAME = "name";

  /*! optional index to be used.  if unspecified the variable name will be used as the index */
  public static final String ATTR_INDEX = "index";

  /*! value to use if the variable is not set */
  public static final String ATTR_DEFAULT = "default";

  @Override
  public final boolean isTrue(Scope scope) {
    String name = VariableUtil.getVariableGetNameFromAttribute(scope, this);
    if (name == null) {
      logMissingAttributeWarning(scope, ATTR_NAME);
      return false;
    }
    Object value = VariableUtil.getValueFromVariable(this, scope, name, ATTR_INDEX);
    if (value == null) {
      value = getAttributeValue(ATTR_DEFAULT, scope);
    }
    return switch (value) {
      // The default attribute is applied first, so only a missing value with no default lands
      // here.
      case null -> false; // No value isn't whitespace
      case String str -> str.isBlank();
      case EnhancedCharSequence ehn -> ehn.isBlank();
      case CharSequence chr -> StringUtils.isWhitespace(chr);
      default -> {
        logWarning( scope, new IllegalArgumentException(), "Can't check objects of type " + value.getClass() + " for whitespace" );
        yield false;
      }
    };
  }
}
