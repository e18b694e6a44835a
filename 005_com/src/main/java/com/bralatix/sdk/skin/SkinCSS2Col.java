/*
 * Two-column CSS skin that writes the legacy and configured stylesheets, then one stylesheet
 * chosen by navigation location, then the preferred stylesheets, so the user's choices still come
 * last.
 */
package com.bralatix.sdk.skin;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.view.IncludeManager;
import com.bralatix.sdk.view.IncludeManager.Mode;

import java.io.PrintWriter;

public class SkinCSS2Col
    extends SkinCSS
{
  public SkinCSS2Col( boolean digest )
  {
    super( digest );
  }

  /** Write the Stylesheet HTML. */
  @Override
  public final void writeStylesheetsHtml( Context context, PrintWriter out, Mode preferredMode )
  {
    IncludeManager includes = context.getIncludeManager();
    TractionUrlGenerator urlgen = context.getUrl().getUrlGenerator();

    this.includeOldStyles( includes, out, this.store, urlgen, preferredMode );
    this.includeSkinConfiguredStylesheets( includes, out, this.store, urlgen, preferredMode );

    // specific to 2col skin: stylesheet for the navigation location
    String navlocation = SimpleProperties.loadString( this.store, "navlocation", "left" );
    String stylesheet = SimpleProperties.loadString( this.getConfiguration(), navlocation+"_css" );
    context.getIncludeManager().includeStylesheetByUrl(
        out, stylesheet, null, null, context.getUrl().getUrlGenerator(), null, preferredMode );

    this.includePreferredStylesheets( includes, out, this.store, urlgen, preferredMode );
  }
}
