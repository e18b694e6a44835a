/*
 * Renders a switch: the value comes from the first attribute named "value" or with an empty name,
 * and is set as "switch.value" in a scope created for this tag. Child BooleanTags are tested in
 * order, and only the first true one renders its true children. All CaseDefault children are
 * evaluated only when no case matched.
 */
package com.bralatix.sdk.sdl;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.tag.lang.CaseDefault;

import java.io.IOException;
import java.io.PrintWriter;

public class SwitchTag extends Tag {
    public SwitchTag(Configuration config) {
        super(config);
    }

  public static final String VAR_SWITCH_VALUE = "switch.value";

  public static final boolean isValueAttributeName(String name) {
    if ("".equals(name) || "value".equals(name)) return true;
    return false;
  }

  @Override
  public final void eval(Scope scope, PrintWriter out) throws IOException {
    String value = getValue(scope);
    // With no value attribute, nothing is rendered, not even the default cases.
    if (value == null)
      return;
    scope = scope.create(this);
    scope.setVariable(VAR_SWITCH_VALUE, value);
    if (findAndEvaluateOneMatchingCase(scope,out))
      return;

    findAndEvaluateAllDefaultCases(scope,out);
  }

  private final boolean findAndEvaluateOneMatchingCase(Scope scope, PrintWriter out) throws IOException {
    for (Template child : getChildren()) {
      // Returning at the first true case means later cases that would also match are skipped.
      if (evalIfTrue(scope, out, child)) return true;
    }
    return false;
  }

  private final boolean evalIfTrue(Scope scope, PrintWriter out, Template child) throws IOException {
    if (!(child instanceof BooleanTag))
      return false;

    BooleanTag tag = (BooleanTag) child;
    if (tag.evalTrue(scope)) {
    	tag.separateChildren();
        tag.evalTrueChildren(scope, out);
        return true;
    }
    return false;
  }

  private final void findAndEvaluateAllDefaultCases(Scope scope, PrintWriter out) throws IOException {
    for (Template child : getChildren()) {
      if (child instanceof CaseDefault)
        child.eval(scope, out);
    }
  }

  protected String getValue(Scope scope) {
    // Attributes are checked in order, so an empty-named attribute listed before "value" wins.
    for (Attribute a : getAttributes()) {
      if (isValueAttributeName(a.getName()))
        return a.eval(scope);
    }
    return null;
  }
}
