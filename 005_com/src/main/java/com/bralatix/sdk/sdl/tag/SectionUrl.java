package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.view.Section;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * This tag generates the URL for a section, generating
 * an empty URL if there is no current entry for an entry-based
 * section, and a section URL otherwise.  This handles section
 * urls of type entry by using the current entry to determine
 * the URL.
 * 
 */
public class SectionUrl extends Tag
{

  public SectionUrl(Configuration config)
  {
    super(config);
  }

  public void eval(Scope scope, PrintWriter out) throws IOException
  {
    Section section = (Section)scope.getVariable("current.Section");
    if (section == null)
      return;
    out.print(getUrl(scope, section));
  }

  private final String getUrl(Scope scope, Section section)
  {
    Entry currentEntry = scope.getCurrentEntry();
    // With no current entry, an entry-type section yields an empty string rather than a link it
    // cannot build. Other types link without an id.
    if (currentEntry == null) 
    {
      // if there's no current entry, but the section is an entry
      // based section, then we simply return blank
      if (section.getPropertyType() == Section.PropertyType.Entry)
        return "";
      else 
        // no current entry, but the section isn't an entry
        // based section, so we give the URL generator and
        // let it attempt to generate the URL for the section
        return section.getUrl(scope.getCurrentUrlGenerator());
    }
    else
      // there is an entry, so we use it for linking to the
      // entry-based section
      return section.getUrl(scope.getCurrentUrlGenerator(), currentEntry.getTractionId());
  }
}
//EOF
