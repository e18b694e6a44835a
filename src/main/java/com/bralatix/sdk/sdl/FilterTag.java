/*
 * Evaluates the tag body to a string, passes it through the subclass's applyFilter, and prints the
 * result.
 */
package com.bralatix.sdk.sdl;

import com.bralatix.sdk.Configuration;
import java.io.IOException;
import java.io.PrintWriter;

public abstract class FilterTag extends Tag
{
    protected FilterTag(Configuration config) {
        super(config);
    }
   
   public abstract String applyFilter(Scope scope, String data);

   public final void eval(Scope scope, PrintWriter out) throws IOException
   {
      out.print(applyFilter(scope, getEvalChildrenResult(scope,this)));
   }
}
