/*
 * Tests whether the context holds an ambiguous rapid selector expression, and before evaluating
 * the true children it stores that expression in a child scope. Other tags read it back through
 * the static getter, which returns null when no enclosing RsAmbiguous has set it.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.rs.AmbiguousExpression;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * The RsAmbiguous tag is true when the context holds an ambiguous rapid selector
 * expression; its children find that expression in the Scope under the variable
 * name current.AmbiguousExpression.
 */
public class RsAmbiguous extends BooleanTag {
    public RsAmbiguous(Configuration config) {
        super(config);
    }

  
  public static final String VAR_AMBIGUOUS_EXPRESSION = "current.AmbiguousExpression";

  /**
   * Shared by the related tags, so the variable name is defined in this one place.
   */
  public static final void setCurrentAmbiguousExpression(Scope scope, AmbiguousExpression exp) {
    scope.setVariable(VAR_AMBIGUOUS_EXPRESSION, exp);
  }
  
  public static final AmbiguousExpression getCurrentAmbiguousExpression(Scope scope) {
    // The cast assumes that whatever is stored under this name was put there by
    // setCurrentAmbiguousExpression.
    return (AmbiguousExpression)scope.getVariable(VAR_AMBIGUOUS_EXPRESSION);
  }
  
  @Override
  public boolean isTrue(Scope scope) {
    AmbiguousExpression exp = scope.getContext().getAmbiguousRapidSelectorExpression();
    return (exp != null);
  }
  
  @Override
  public void evalTrueChildren(Scope scope, PrintWriter out)
  throws IOException {

    // The expression is read again from the context instead of relying on isTrue, and when it is
    // null no child scope is created and nothing is evaluated.
    AmbiguousExpression exp = scope.getContext().getAmbiguousRapidSelectorExpression();
    if (exp != null) {
      Scope s = scope.create(this);
      // The variable is set on the new scope s, not on scope, and s is the scope that the true
      // children receive.
      setCurrentAmbiguousExpression(s, exp);
      super.evalTrueChildren(s, out);
    }
  }
}
