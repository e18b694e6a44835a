package com.bralatix.sdk.sdl.tag.lang;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.sdl.VariableUtil;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * &lt;variable.init&gt; initializes a variable, optionally as the given type.
 * <br>
 * Usage:
 *    <pre> &lt;variable.init name="variableName" [type="..."]&gt;</pre>
 */
public final class VariableInit extends Tag {

  /** Type of object to initialize the variable with. */
  public static final String ATTR_TYPE = "type";

  @Override
  public final void eval(final Scope scope, final PrintWriter out) throws IOException {
    String name = VariableUtil.getVariableGetNameFromAttribute(scope, this);
    if (name != null) {
      // Reads the literal "type" rather than ATTR_TYPE; both are the same string.
      String type = getAttributeValue("type", scope);
      VariableUtil.init(scope, this, name, type);
    }
  }
}
