package com.bralatix.sdk.rs.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Prints the previous rapid selector expression of the form parser,
 * if it is not empty.
 */
public class RsExpression extends Tag {
  public RsExpression(Configuration config) { super(config); }
  
  @Override
  public void eval(Scope scope, PrintWriter out) throws IOException {
    // The expression is printed only when it is not empty, so a missing previous expression leaves
    // no output.
    printIfNotEmpty(out, scope.getContext().getFormParser().getPreviousRapidSelectorExpr());
  }
}
