/*
 * CSS skin with a navigation-column sheet placed between the configured stylesheets and the
 * per-user ones. It repeats the first two passes of SkinCSS, adds a sheet chosen by the
 * navlocation value, then finishes with the per-user sheets. Its stylesheet method is final, so
 * subclasses cannot change this order.
 */
package com.bralatix.sdk.skin;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.view.IncludeManager;

import java.io.PrintWriter;

public class SkinCSS2Col extends SkinCSS {

   public SkinCSS2Col(Configuration skinConfiguration, Context context, Options options, GetProperty requestOverrides) {
      super(skinConfiguration, context, options, requestOverrides);
   }

   @Override
   public final void writeStylesheetsHtml(PrintWriter writer, IncludeManager.Mode preferredMode) {
      IncludeManager includes = context.getIncludeManager();
      TractionUrlGenerator urlGen = context.getUrl().getUrlGenerator();
      includeOldStyles(includes, writer, store, urlGen, preferredMode);
      includeSkinConfiguredStylesheets(includes, writer, store, urlGen, preferredMode);

      // Defaults to "left", so with no request value the sheet comes from the left_css
      // configuration property.
      String navlocation = SimpleProperties.loadString(store, "navlocation", "left");
      String stylesheet = SimpleProperties.loadString(getConfiguration(), navlocation + "_css");

      // Unlike the other passes, this call has no try block, so a RuntimeException here ends the
      // method before the per-user sheets.
      context.getIncludeManager().includeStylesheetByUrl(writer, stylesheet, null, null, context.getUrl().getUrlGenerator(), null, preferredMode);

      // Written last so the per-user sheets follow the navigation sheet in the page.
      includePreferredStylesheets(includes, writer, store, urlGen, preferredMode);
   }

}
