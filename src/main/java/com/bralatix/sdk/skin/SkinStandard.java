/*
 * Basic skin that picks color, font and size sheets from the request overrides and links them from
 * the fixed modern styles directory. The constructor resolves the three names once, with defaults,
 * and writeStylesheetsHtml maps each to a file name before linking it in NORMAL mode. The store is
 * kept for subclasses, which read further user choices from it.
 */
package com.bralatix.sdk.skin;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.view.IncludeManager;

import java.io.PrintWriter;

import org.apache.commons.lang3.StringUtils;

public class SkinStandard extends Skin {

   public static final int SHOW_LABEL_ACTIVITY_NONE = 0;
   public static final int SHOW_LABEL_ACTIVITY_ACTIVE = 1;
   public static final int SHOW_LABEL_ACTIVITY_ALL = 2;

   /**
    * For example "colors", the default, gives "colors.css".
    */
   private static final String colors(String color) {
      return color + ".css";
   }
   private static final String fonts(String font) {
      // "browserstyles" is the one font name that gets no extra "styles" suffix; "verdana" gives
      // "verdanastyles.css".
      if ("browserstyles".equals(font)) {
         return "browserstyles.css";
      }
      return font + "styles.css";
   }
   private static final String sizes(String size) {
      // "sizebrowser" maps to "size_browser.css"; any other value, such as "smaller", gives
      // "size_smaller.css".
      if ("sizebrowser".equals(size)) {
         return "size_browser.css";
      }
      return "size_" + size + ".css";
   }
   protected static final void includeModernStylesheetByFileName(Context context, PrintWriter writer, String styleFileName) {
      // Blank names write nothing, so a mapping that returns an empty string drops its sheet.
      if (StringUtils.isNotBlank(styleFileName)) {
          context.getIncludeManager().includeStylesheetByUrl(writer, ("/images/modern/styles/" + styleFileName), null, null, context.getUrl().getUrlGenerator(), null, IncludeManager.Mode.NORMAL);
      }
   }

   /**
    * The request overrides passed to the constructor; subclasses read user style choices from it.
    */
   protected final GetProperty store;
   private final String color;
   private final String font;
   private final String size;

   public SkinStandard(Configuration skinConfiguration, Context context, Options options, GetProperty requestOverrides) {
      super(skinConfiguration, context, options, requestOverrides);
      this.store = requestOverrides;
      // With no overrides these defaults give colors.css, colorsspan.css, verdanastyles.css and
      // size_smaller.css.
      color = SimpleProperties.loadString(store, "color", "colors");
      font = SimpleProperties.loadString(store, "font", "verdana");
      size = SimpleProperties.loadString(store, "size", "smaller");
   }

   @Override
   public void writeStylesheetsHtml(PrintWriter writer, IncludeManager.Mode preferredMode) {
      // Legacy links come first, then colors, span colors, font, size, and two fixed sheets.
      context.getViewGenUtil().writeOldStylesheetLinks(writer, preferredMode);
      includeModernStylesheetByFileName(context, writer, colors(color));
      includeModernStylesheetByFileName(context, writer, colorsspan(color));
      includeModernStylesheetByFileName(context, writer, fonts(font));
      includeModernStylesheetByFileName(context, writer, sizes(size));
      includeModernStylesheetByFileName(context, writer, "advanced.css");
      includeModernStylesheetByFileName(context, writer, "borders.css");
   }


   @Override
   public String toString() {
      return getName();
   }

   protected String colorsspan(String color) {
      // Uses the seventh character as a variant suffix: "colors" has six characters and gives
      // "colorsspan.css", while "colors2" gives "colorsspan2.css".
      return color.length() > 6 ? ("colorsspan" + color.charAt(6) + ".css") : "colorsspan.css";
   }


}
