package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.rs.AmbiguousExpression;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * The RsAmbiguousOriginalExpression tag searches the current scope for an AmbiguousExpression object.
 * If the object is present the getOriginalExpression() method is called to returns the original selector
 * expression string that was passed into the rapid selector.  Tag output is the result
 * of the getOriginalExpression() method call.
 */
public class RsAmbiguousOriginalExpression extends Tag {
    public RsAmbiguousOriginalExpression(Configuration config) {
        super(config);
    }


  @Override
  public void eval(Scope scope, PrintWriter out) throws IOException {
    AmbiguousExpression exp = RsAmbiguous.getCurrentAmbiguousExpression(scope);
    if (exp != null) {
      out.print(exp.getOriginalExpression());
    }
  }
}
