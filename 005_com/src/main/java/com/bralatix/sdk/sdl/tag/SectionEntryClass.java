package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.view.Section;

/** 
 * This entry class looks at the current section to get the
 * EntryClass that should be used.
 */
public class SectionEntryClass extends ConfiguredElementTag<EntryClass>
{
    public SectionEntryClass(Configuration config)
    {
        super(config);
    }

  @Override
  protected EntryClass getConfiguredElement(Scope scope, String elementName)
  {
    // Returns null rather than failing when used outside a section, leaving the base class to
    // handle a missing element.
    Section section = (Section)scope.getVariable("current.Section");
    if (section == null)
      return null;
    else
      return section.getEntryClass();
  }

  /**
   * Nothing is put into scope; the entry class is only looked up.
   */
  @Override
  protected void modifyScope(Scope scope, EntryClass element)
  {
  }

}
//EOF
