package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.view.Section;

/**
 * Returns true if showtitle flag says "always" (1) - the difference from SectionShowTitle is that this one returns true on every section in a
 * Collection even if that section is repeated because it's in multiple categories
 */
public class SectionShowTitleAlways extends BooleanTag
{
  public SectionShowTitleAlways(Configuration config)
  {
  super(config);

  }

  public boolean isTrue(Scope scope)
  {
    // current section   
    Section section = (Section)scope.getVariable("current.Section");
    // Outside a section this answers false.
    if (section == null)
      return false;

    // Only the value 1 counts; 0 and -1 both give false. Loop position is not considered.
    if (section.getShowTitle() == 1)
      return true;
    else
      return false;
  }
}
//EOF
