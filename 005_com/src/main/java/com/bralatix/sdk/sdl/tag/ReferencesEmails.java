/*
 * Loops over the references that the current entry reports as emailed: it applies skip to the
 * iterator, caps the loop with max, and evaluates the children once per reference in a child
 * scope.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.iter.ReferenceIterator;
import com.bralatix.sdk.sdl.LoopTag;
import com.bralatix.sdk.sdl.Scope;

import java.io.IOException;
import java.io.PrintWriter;

public class ReferencesEmails extends LoopTag {
    public ReferencesEmails(Configuration config)
    {
        super(config);
    }


  @Override
  public void eval(Scope scope, PrintWriter out) throws IOException {
    int loopcounter = 0;
    Scope s = scope.create(this);
    Entry msg = scope.getCurrentEntry();
    // Without a current entry the loop is skipped, and evalNones receives a count of 0.
    if( msg!=null )
    {
      ReferenceIterator iter = msg.getReferences().getEntriesEmailed();
      applySkipAttribute(scope, iter);
      int max = getMaxAttribute(scope);
      for( ; iter.hasNext(); )
      {
        // The reference is placed in the child scope before the continue check, so it is set even
        // on the pass that ends the loop.
        s.setCurrentReference(iter.nextReference());
        if (!shouldContinueLoop(loopcounter++, iter, s, max))
        {
          break;
        }
        evalChildren(s,out);
      }
    }
    evalNones(loopcounter, s, out);
  }
}
