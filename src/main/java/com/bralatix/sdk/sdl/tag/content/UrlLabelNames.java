/*
 * Loops over the label names carried by the current request URL. Each name becomes the current
 * label name in a child scope before the children are evaluated, honouring the skip and max
 * attributes, with evalNones output as the fallback.
 */
package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.LoopTag;
import com.bralatix.sdk.tag.LabelNameTag;

import java.io.IOException;
import java.io.PrintWriter;

public class UrlLabelNames extends LoopTag {
    public UrlLabelNames(Configuration config) {
        super(config);
    }


  /* (non-Javadoc)
   * @see com.bralatix.sdk.sdl.tag.lang.LoopTag#eval(com.bralatix.sdk.sdl.Scope, java.io.PrintWriter)
   */
  @Override
  public void eval(Scope scope, PrintWriter out) throws IOException {
    int loopcounter = 0;
    final Scope s = scope.create(this);
    final LabelName[] names = scope.getContext().getUrl().getLabelNames().toArray(new LabelName[0]);
    if(names.length > 0) {
      final int max = getMaxAttribute(scope);
      // The bounds test comes first, so loopcounter counts only names that exist, and the loop
      // stops at the first false from shouldContinueLoop.
      for(int i = getSkipAttribute(scope); i < names.length && shouldContinueLoop(loopcounter++, (i+1) < names.length, s, max); ++i) {
        LabelNameTag.setCurrentLabelName(s, names[i]);
        evalChildren(s, out);
      }
    }

    evalNones(loopcounter, s, out);
  }
}
