package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.Section;
import com.bralatix.sdk.view.SimpleSection;

/**
 * Returns true unless the showtitle flag is -1 ("never") - the difference from SectionShowTitleAlways is that this one returns false on sections
 * in a Collection that are repeated because they're in multiple categories. If it returned the section to all loops, that section will display
 * n times rather than once at the top of the first category it is filed under.
 */
public class SectionShowTitle extends BooleanTag
{
  public SectionShowTitle(Configuration config)
  {
  super(config);

  }

  public boolean isTrue(Scope scope)
  {
    try
    {
      // current section   
      Section section = (Section)scope.getVariable("current.Section");
      // Outside a section there is nothing to title, so the answer is false.
      if (section == null)
        return false;

      // if we are in sectionentries then we need to treat first loop and none loop as a special cases - otherwise always return true unless -1
      if (SimpleProperties.loadBoolean(scope, SimpleSection.VAR_IN_SECTION_ENTRIES, false))
      {
        if (isNoneLoop(scope))
          return section.getShowTitle() == 1;
        else if (isFirstLoop(scope))
          return section.getShowTitle() != -1;
        else
          return false;
      }
      else
      {
        return section.getShowTitle() != -1;
      }
    }
    catch (RuntimeException e)
    {
      // Any runtime failure is logged and treated as false, so page rendering continues without
      // the title.
      Debug.sdltag.println("Warning: unexpected exception in SectionShowTitle:");
      e.printStackTrace(Debug.sdltag);
      return false;
    }
  }
}
//EOF
