package com.bralatix.sdk.sdl.tag.lang;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.sdl.VariableUtil;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * &lt;variable.set&gt; anything inside these tags is stored into a variable.
 * <br>
 * Usage:
 *    <pre> &lt;variable.set name="variableName"&gt;...&lt;/variable.set&gt;
 *      OR by value
 *    &lt;variable.set name="variableName" value="{variableName2}"&gt;
 *      </pre>
 */
public class VariableSet extends Tag {

  @Override
  public final void eval(final Scope scope, final PrintWriter out) throws IOException {
    // Passing true allows the dot shorthand for the variable name.
    String name = getNameFromAttribute(scope, true);
    if (name == null) {
      logMissingAttributeWarning(scope, "name");
    } else {
      setVariable(scope,name);
    }
  }

  protected final String getNameFromAttribute(Scope scope, boolean allowDotShorthand) {
    return VariableUtil.getVariableSetNameFromAttribute(this, scope, allowDotShorthand);
  }

  protected final void setVariable(Scope scope, String name) throws IOException {
    // The final true is passed through as in VariableDefault and VariableContains.
    VariableUtil.setVariable(this, scope, name, "index", true);
  }

}
