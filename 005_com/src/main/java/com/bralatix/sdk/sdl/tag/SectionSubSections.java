package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.LoopTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.view.Section;
import com.bralatix.sdk.view.SubSection;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Section subsections loop.
 */
public class SectionSubSections extends LoopTag
{
    public SectionSubSections(Configuration config)
    {
        super(config);
    }

  public void eval(Scope scope, PrintWriter out) throws IOException
  {   
    // The child scope is created even with no section, because evalNones needs it below.
    Scope s = scope.create(this);    
    int loopcounter = 0;

    // only loop when there is a current section
    final Section section = (Section)scope.getVariable("current.Section");
    if (section != null) 
    {
      final SubSection[] subs = section.getSubSections();
  
      // the max attribute limits the loop
      final int max = getMaxAttribute(scope);
      
      // support attribute for skip
      int i = getSkipAttribute(scope);
      // A skip of n starts at index n. A skip at or beyond the length runs no iterations.
      for (; i < subs.length; i++)
      {
        SubSection cur = subs[i];
  
        // done?
        if (!shouldContinueLoop(loopcounter++, i + 1 < subs.length, s, max))
          break;
  
        // create our current subsection variable
        s.setVariable("current.SubSection", cur);
        
        // do all the children
        evalChildren(s, out);
      }

    }
    // This runs even without a current section; loopcounter is then 0, so the none branch can
    // render.
    evalNones(loopcounter, s, out);
  }
}
//EOF
