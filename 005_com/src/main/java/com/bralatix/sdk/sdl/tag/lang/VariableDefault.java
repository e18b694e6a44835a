package com.bralatix.sdk.sdl.tag.lang;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.sdl.VariableUtil;

import java.io.IOException;
import java.io.PrintWriter;

/** initialize a variable to a default value */
public class VariableDefault extends Tag {

  /** name of the variable to check */
  public static final String ATTR_NAME = "name";

  /** optional index to be used.  if unspecified the variable name will be used as the index */
  public static final String ATTR_INDEX = "index";

  /** Optional value attribute. Set the value of the variable. */
  public static final String ATTR_VALUE = "value";

  public final void eval(Scope scope, PrintWriter out) throws IOException{
    String name = VariableUtil.getVariableSetNameFromAttribute(this,scope,true);
    if (name == null) return;
    Object value = VariableUtil.getValueFromVariable(this, scope, name, ATTR_INDEX);
    // Only assigns when the current value is null, so an existing value, even an empty string, is
    // kept.
    if (value == null) {
      //no value yet, so assign one
      VariableUtil.setVariable(this,scope,name, ATTR_INDEX, true);
    }
  }
}
