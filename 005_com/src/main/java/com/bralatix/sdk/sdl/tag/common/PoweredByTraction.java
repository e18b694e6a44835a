/*
 * Renders a link whose href is a localized core message, wrapping an icon image written through
 * the context's include manager. getImageParameters looks the icon up in the journal for the
 * current request and builds its image parameters with a localized caption, and eval writes the
 * start tag, the image and the end tag in that order.
 */
package com.bralatix.sdk.sdl.tag.common;

import com.google.common.collect.ImmutableMap;
import com.bralatix.sdk.Icon;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.HtmlUtil;
import com.bralatix.sdk.view.IncludeManager;

import java.io.IOException;
import java.io.PrintWriter;

public class PoweredByTraction extends Tag
{
  private static final String POWERED_BY_TRACTION_ICON_URL=
    "/images/modern/powered_small2.gif";
  
  /**
   * Called on every eval, so the icon lookup and parameter building are repeated for each render
   * rather than cached.
   */
  private static final IncludeManager.ImageParameters getImageParameters(Scope scope)
  {
    Icon poweredByTractionIcon=scope.getContext().getJournal().
      getIcon(POWERED_BY_TRACTION_ICON_URL,
        scope.getCurrentJournalRequest(),
        true, true);
    
	// The caption is the "Powered_by" core message with another core message passed to it as its
	// argument, so both parts follow the current locale.
	return(IncludeManager.createImageParametersForIcon(
	  poweredByTractionIcon, true, IncludeManager.Mode.NORMAL,
	  i18n.core("Powered_by", i18n.core("Traction_TeamPage")),
	  null, ImmutableMap.<String, String>of(), false, null, null));
  }
  
  public void eval(Scope scope, PrintWriter output) throws IOException
  {
    HtmlUtil.printStartTag(output, "A", ImmutableMap.of("href",
      i18n.core("traction_website_url")));
    
    // get the include manager to use for any includes
	IncludeManager inclman=scope.getContext().getIncludeManager();
    
    // include the icon image
    inclman.includeImage(output, getImageParameters(scope), scope.getCurrentUrlGenerator());

    // The end tag is printed after the image, so the image is the only content of the link.
    HtmlUtil.printEndTag(output, "A");
  }
}
