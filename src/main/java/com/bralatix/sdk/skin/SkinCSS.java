/*
 * Configuration-driven skin that writes stylesheet links in three passes: a fixed legacy list, the
 * list named by the stylesheet property, then per-user choices from the customcss and
 * customcss_settings properties. Each pass goes through the context's IncludeManager and URL
 * generator. User choices are read from the request-override store inherited from SkinStandard,
 * with skin configuration values as the fallback. Dialog pages first get a small fixed set of
 * sheets, then the same three passes. For the color setting, a request can ask for every sheet in
 * a directory as an alternate set, reordered so the preferred one comes first.
 */
package com.bralatix.sdk.skin;

import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.JavaFileUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.IncludeManager;
import com.bralatix.sdk.view.Stylesheet;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class SkinCSS extends SkinStandard {

   public static final String CUSTOMCSS = "customcss";
   public static final String CUSTOMCSS_SETTINGS = "customcss_settings";
   public static final String PROP_NAME_COLOR = "color";
   private static final String PROP_NAME_STYLESHEETS = "stylesheet";

   /**
    * Legacy sheets written first unless the configuration turns useoldstylesheets off; several
    * entries match the files SkinStandard builds from its default color, font and size.
    */
   private static final List<String> OLD_STYLES = List.of(
      "/share/tsi/styles/normal.css",
      "/images/modern/styles/colors.css",
      "/images/modern/styles/colorsspan.css",
      "/images/modern/styles/verdanastyles.css",
      "/images/modern/styles/size_smaller.css",
      "/images/modern/styles/advanced.css",
      "/images/modern/styles/borders.css");

   /**
    * Sheets written ahead of the normal passes on dialog pages only.
    */
   private static final List<String> DIALOG_STYLESHEETS = ImmutableList.of(
      "/images/modern/styles/colors.css",
      "/images/modern/styles/colorsspan.css",
      "/images/modern/styles/verdanastyles.css");

   public SkinCSS(Configuration skinConfiguration, Context context, Options options, GetProperty requestOverrides) {
      super(skinConfiguration, context, options, requestOverrides);
   }

   @Override
   public void writeStylesheetsHtml(PrintWriter writer, IncludeManager.Mode preferredMode) {
      writeStylesheetsHtmlDefault(context, writer, preferredMode);
   }

   /**
    * The order matters: later links come after earlier ones in the page, so under CSS cascade
    * order the per-user sheets win ties against the configured and legacy ones.
    */
   protected final void writeStylesheetsHtmlDefault(Context context, PrintWriter writer, IncludeManager.Mode preferredMode) {
      IncludeManager includes = context.getIncludeManager();
      TractionUrlGenerator urlGen = context.getUrl().getUrlGenerator();
      includeOldStyles(includes, writer, store, urlGen, preferredMode);
      includeSkinConfiguredStylesheets(includes, writer, store, urlGen, preferredMode);
      includePreferredStylesheets(includes, writer, store, urlGen, preferredMode);
   }

   /**
    * Includes the dialog-specific stylesheets first, then the default ones.
    */
   @Override
   public void writeDialogStylesheetsHtml(Context context, PrintWriter writer, IncludeManager.Mode preferredMode) {
      IncludeManager includes = context.getIncludeManager();
      TractionUrlGenerator urlGen = context.getUrl().getUrlGenerator();
      for (String sheetLink : DIALOG_STYLESHEETS) {
          try {
              // Each failure is logged and skipped, so one bad link does not stop the remaining
              // dialog sheets.
              includes.includeStylesheetByUrl(writer, sheetLink, null, null, urlGen, null, null);
          } catch (RuntimeException e) {
              Debug.logError(e, "Failed to include dialog stylesheet " + sheetLink);
          }
      }
      // A null mode goes to every pass, so the alternate-set check in includePreferredStylesheets
      // does not see INLINE here.
      writeStylesheetsHtmlDefault(context, writer, null);
   }

   protected final void includeOldStyles(IncludeManager includes, PrintWriter writer, GetProperty store, TractionUrlGenerator urlGen, IncludeManager.Mode preferredMode) {
      // On by default; only an explicit false in the skin configuration drops the legacy list.
      if (SimpleProperties.loadBoolean(getConfiguration(), "useoldstylesheets", true)) {
         includeStylesheets(includes, writer, urlGen, preferredMode, OLD_STYLES);
      }
   }
   protected final void includeSkinConfiguredStylesheets(IncludeManager includes, PrintWriter writer, GetProperty store, TractionUrlGenerator urlGen, IncludeManager.Mode preferredMode) {
      // The list comes from the skin configuration's stylesheet property, not from the request
      // store.
      includeStylesheets(includes, writer, urlGen, preferredMode, SimpleProperties.loadList(getConfiguration(), PROP_NAME_STYLESHEETS));
   }

   protected boolean shouldAllowAlternates(String propertyName) {
      // Subclasses may widen this; here only the color setting may be written as an alternate set.
      return propertyName.equals(PROP_NAME_COLOR); // alternates are supported for color only
   }

   /**
    * Writes every stylesheet found in directoryPath as one alternate set, with the preferred sheet
    * moved to the front and named as the preferred title.
    */
   protected final void includeAlternateStylesheets(IncludeManager includes, PrintWriter writer, TractionUrlGenerator urlGen, String preferredPropertyValue, String directoryPath) {
      List<Stylesheet> stylesheets = getStylesheets(directoryPath);
      // nothing to write without stylesheets
      if (stylesheets.isEmpty()) {
         return;
      }
      // With no preference, the first sheet in directory order becomes the preferred one.
      if (preferredPropertyValue == null) {
         preferredPropertyValue = stylesheets.getFirst().getName();
      } else if (!Objects.equals(preferredPropertyValue, stylesheets.getFirst().getName())) {
         // Example: for sheets [a, b, c, d] and preferred "c", the loop stops at index 2 and
         // builds [c], then adds [a, b] and [d], giving [c, a, b, d].
         List<Stylesheet> preferredFirst = null;
         int preferredIndex = -1, i = 0, sz = stylesheets.size();
         for (Stylesheet stylesheet : stylesheets) {
            if (Objects.equals(preferredPropertyValue, stylesheet.getName())) {
               preferredIndex = i;
               preferredFirst = new ArrayList<>(sz);
               preferredFirst.add(stylesheet); // note the preferred
               break;
            }
            i++;
         }
         // An unknown name, such as "z" for [a, b, c, d], falls back to "a" and leaves the order
         // as it is.
         if (preferredIndex == -1) {
            preferredPropertyValue = stylesheets.getFirst().getName();
         } else {
            preferredFirst.addAll(stylesheets.subList(0, preferredIndex));
            // Skips the tail when the preferred sheet is already last, for example index 3 of 4.
            if ((preferredIndex+1) < sz) {
               preferredFirst.addAll(stylesheets.subList(preferredIndex+1, sz));
            }
            stylesheets = preferredFirst;
         }
      }

      // The directory path becomes the URL root that IncludeManager places in front of each sheet
      // in the set.
      String rootUrlPath = SkinCSS.directoryPathToRootUrlPath(directoryPath);
      includes.includeAlternateStylesheetSet(writer, stylesheets, rootUrlPath, preferredPropertyValue, null, urlGen, null);
   }

   protected static final String directoryPathToRootUrlPath(String directoryPath) {
      // Wraps the JavaFileUtil.platformIndependentPath form of the local path in leading and
      // trailing slashes.
      return "/" + JavaFileUtil.platformIndependentPath(directoryPath) + "/"; // the local directory path, as a url path
   }

   /**
    * Includes the stylesheets selected through the customcss and
    * customcss_settings properties, preferring values from the store.
    */
   protected final void includePreferredStylesheets(IncludeManager includes, PrintWriter writer, GetProperty store, TractionUrlGenerator urlGen, IncludeManager.Mode preferredMode) {
      Configuration config = getConfiguration();

      // Each entry names a style set whose propName and propFileField keys must both be present; a
      // set missing either one is skipped.
      for (String curStyleSet : SimpleProperties.loadList(config, CUSTOMCSS)) {
         String propName = SimpleProperties.loadString(config, CUSTOMCSS + "_" + curStyleSet + "_propName", null);
         String propFileField = SimpleProperties.loadString(config, CUSTOMCSS + "_" + curStyleSet + "_propFileField", null);

         if (propName != null && propFileField != null) {
            // The request store wins; the skin configuration value under the same name is the
            // fallback.
            String preferredPropVal = SimpleProperties.loadString(store, propName, null);

            if (preferredPropVal == null) {
               // no special pref provided in the request, use the default
               preferredPropVal = SimpleProperties.loadString(config, propName, null);
            }

            // The link is looked up as propFileField_value_link, so a set with propFileField
            // "theme" and value "dark" reads theme_dark_link.
            String preferredHref = SimpleProperties.loadString(config, propFileField + "_" + preferredPropVal + "_link");

            if (preferredHref != null) {
               try {
                  includes.includeStylesheetByUrl(writer, preferredHref, null, null, urlGen, null, null);
               } catch(RuntimeException e) {
                  Debug.logError(e, "Failed to include "
                        + curStyleSet + " preferred stylesheet " + preferredHref);
               }
            }
         }
      }

      // Alternate sets are written only when the request asks for them and the mode is not INLINE.
      boolean includeAlternates = preferredMode != IncludeManager.Mode.INLINE && SimpleProperties.loadBoolean(store, "include_alternate_stylesheets", false);

      for (String settingName : SimpleProperties.loadList(config, CUSTOMCSS_SETTINGS)) {
         // The request store value comes first, then the skin configuration value under the same
         // setting name.
         String preferred = SimpleProperties.loadString(store, settingName, SimpleProperties.loadString(config, settingName));
         // A missing setting_directory entry gives an empty directory path.
         String directoryPath = SimpleProperties.loadString(config, settingName + "_directory", ""); // the local directory path
         if (includeAlternates && shouldAllowAlternates(settingName)) {
            includeAlternateStylesheets(includes, writer, urlGen, preferred, directoryPath);
         } else if (preferred != null) {
            // For a preferred value "blue", the link is the directory's root URL path followed by
            // "blue.css".
            String url = directoryPathToRootUrlPath(directoryPath) + preferred + ".css";
            try {
               includes.includeStylesheetByUrl(writer, url, null, null, urlGen, null, null);
            } catch(RuntimeException e) {
               Debug.logError(e, "Failed to include "
                  + getName() + " skin " + settingName
                  + " preferred stylesheet " + url);
            }
         }
      }
   }

}
