/*
 * Prints a variable's value, or the default attribute when the variable is null. A missing name or
 * a null default prints nothing.
 */
package com.bralatix.sdk.sdl.tag.lang;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.sdl.VariableUtil;

import java.io.IOException;
import java.io.PrintWriter;

/*! Print variable. */
public class VariableGet extends Tag {

  public void eval(Scope scope, PrintWriter out) throws IOException {

    String name = VariableUtil.getVariableGetNameFromAttribute(scope, this);
    if (name == null) {
      return;
    }

    Object value = VariableUtil.getValueFromVariable(this, scope, name, "index");
    if (value == null) {
      //check for default attribute
      value = getAttributeValue("default", scope);
    }

    if (value != null) {
      out.print(value);
    }
  }

}
