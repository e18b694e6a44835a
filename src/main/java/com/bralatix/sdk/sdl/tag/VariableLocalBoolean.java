/*
 * Decides a boolean tag's truth from a scope variable, optionally walking index attributes into
 * the value, and converts the result with stringToBoolean using the default attribute as fallback.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Attribute;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public class VariableLocalBoolean extends BooleanTag {
    public VariableLocalBoolean(Configuration config) {
        super(config);
    }

  public static final String ATTR_NAME = "name";
  public static final String ATTR_DEFAULT = "default";
  public static final String ATTR_INDEX = "index";

  @Override
  public boolean isTrue(Scope scope) {
    Object value = null;
    // The default attribute, false when absent, is passed as the fallback used when the variable
    // or an indexed element is missing.
    boolean def = NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_DEFAULT, scope, null), false);
    String name = VariableLocalGet.getNameFromAttribute(scope, this);

    if (name != null) {
      value = get(scope, name);

      if (value != null) {
        Attribute[] indicies = getAttributesByName(ATTR_INDEX).toArray(new Attribute[0]);
        int sz = indicies != null ? indicies.length : 0;

        for (int i = 0; i < sz; i++) {
          value = VariableLocalGet.applyIndex(value, scope, indicies[i]);

          // A null element ends the walk so later indices are not applied to null.
          if (value == null) {
            break;
          }
        }
      }
    }

    return NativeTypeConversion.stringToBoolean(value != null ? value.toString() : null, def);
  }

  /**
   * Overridden by VariableGlobalBoolean to read global variables instead.
   */
  public Object get(Scope scope, String name) {
    return scope.getVariable(name);
  }
}
