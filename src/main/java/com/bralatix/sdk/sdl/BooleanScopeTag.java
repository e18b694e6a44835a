/*
 * Same as BooleanTag, except the condition and the chosen branch are evaluated in a child scope
 * created for this tag.
 */
package com.bralatix.sdk.sdl;

import com.bralatix.sdk.Configuration;
import java.io.IOException;
import java.io.PrintWriter;

public abstract class BooleanScopeTag extends BooleanTag
{
    protected BooleanScopeTag(Configuration config) {
        super(config);
    }

   public void eval(Scope scope, PrintWriter out) throws IOException
   {
      Scope s = scope.create(this);
      super.eval(s, out);
   }
   
   public abstract boolean isTrue(Scope scope);
}
