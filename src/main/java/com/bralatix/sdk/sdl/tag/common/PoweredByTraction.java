/*
 * Prints an anchor to the localized product website URL that wraps an image included through the
 * context's IncludeManager. getImageParameters looks up the icon in the journal for the current
 * request and supplies localized alt text.
 */
package com.bralatix.sdk.sdl.tag.common;

import com.google.common.collect.ImmutableMap;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Icon;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.HtmlUtil;
import com.bralatix.sdk.view.IncludeManager;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;

/**
 * Outputs the "Powered by" image, linked to the Traction website.
 */
public class PoweredByTraction extends Tag {
  
  public PoweredByTraction(Configuration configuration) {
    super(configuration);
  }
  
  @Override
  public void eval(Scope scope, PrintWriter out)
      throws IOException {
    
    String href = i18n.core("traction_website_url");
    ImmutableMap<String, String> attributes = ImmutableMap.of("href", href);
    HtmlUtil.printStartTag(out, "A", attributes);
    // The image is written between the start and end tags, so it is the anchor's only content. The
    // current URL generator is passed along with the parameters.
    scope.getContext().getIncludeManager().includeImage(out, PoweredByTraction.getImageParameters(scope), scope.getCurrentUrlGenerator());
    HtmlUtil.printEndTag(out, "A");

  }

  /* **************************************************** */

  private final static String POWERED_BY_TRACTION_ICON_URL = "/images/modern/powered_small2.gif";

  /**
   * Built fresh on each call from the given scope, so the icon lookup always uses the current
   * journal request.
   */
  private static final IncludeManager.ImageParameters getImageParameters(Scope scope) {
    
    // Get the image link's src.
    Icon icon = scope.getContext().getJournal().getIcon(POWERED_BY_TRACTION_ICON_URL, scope.getCurrentJournalRequest());
    // Create the image parameters and use them.
    boolean onlyElementInCurrentUrl = true;
    IncludeManager.Mode encodeMode = IncludeManager.Mode.NORMAL;
    // The alt text is the localized "Powered_by" message, with the localized product name
    // substituted as its argument.
    String alt = i18n.core("Powered_by", new String[] { i18n.core("Traction_TeamPage") });
    String title = null;
    Map<String, String> attributes = ImmutableMap.of();
    // The remaining parameters are explicit defaults: no title, extra attributes or image dialog.
    return IncludeManager.createImageParametersForIcon(icon, onlyElementInCurrentUrl, encodeMode, alt, title,
        attributes, false, null, null);
    
  }

}
