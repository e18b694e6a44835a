package com.bralatix.glossary.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.token.TranscludeOption;

import java.io.IOException;
import java.io.PrintWriter;

public class HideTractionIDs  extends Tag {

  /** Name of the makedefault attribute. */
  public static final String ATTR_MAKEDEFAULT = "makedefault";
  
  public HideTractionIDs(Configuration config) {
    super(config);
  }

  @Override
  public void eval(final Scope scope, final PrintWriter out) throws IOException
  {
    // Saved so the option present before this tag is restored even if children throw.
    final TranscludeOption current = (TranscludeOption) scope.getVariable("current.TranscludeOption");
    
    // transclude only titles while the children are evaluated, then restore the previous option
    scope.setVariable("current.TranscludeOption", TranscludeOption.OnlyTitle);
    try {
      evalChildren(scope, out);
    } finally {
      scope.setVariable("current.TranscludeOption", current);
    }
  }
}
