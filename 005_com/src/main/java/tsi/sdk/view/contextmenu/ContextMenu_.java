/*
 * Renders the browser-side context menu for item lists. It emits inline oncontextmenu and
 * onmouseover attributes for each item, a setup block that loads scripts and initializes the
 * client-side cm object, and the hidden forms the menu submits. The constructor reads the icon
 * settings from the skin configuration, with defaults, and builds a contextMenu writer bound to
 * the browser id and form action; the print methods hand their markup to that writer. All menu
 * output depends on the inherited displayMenu flag. A scope global lets other code share one
 * instance.
 */
package tsi.sdk.view.contextmenu;

import com.google.common.collect.ImmutableMap;
import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionSecurityManager;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.HtmlUtil;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.UrlUtil;
import com.bralatix.sdk.view.ContextMenu;
import com.bralatix.sdk.view.IncludeManager;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collection;

import tsi.sdk.Context_;
import tsi.sdk.view.contextmenu.html.contextMenu;
import tsi.view.URLgen;

public final class ContextMenu_ extends ContextMenu {
   private static final String MENU_IMAGE_ON = "menu.image.on";
   private static final String MENU_IMAGE_OVER = "menu.image.over";
   private static final String MENU_IMAGE_WIDTH = "menu.image.width";
   private static final String MENU_IMAGE_HEIGHT = "menu.image.height";
   private static final String MENU_IMAGE_ON_DEFAULT = "/images/modern/icons/menu_on.gif";
   private static final String MENU_IMAGE_OVER_DEFAULT = "/images/modern/icons/menu_over.gif";
   private static final String MENU_IMAGE_WIDTH_DEFAULT = "21";
   private static final String MENU_IMAGE_HEIGHT_DEFAULT = "8";

   private final contextMenu cm;
   private final String menuImageOn, menuImageOver, menuImageWidth, menuImageHeight;
   private final boolean showMenuIcons_;

   /**
    * Setter and getter both use the key "current.ContextMenu", so they must stay in step.
    */
   public static final void setCurrentContextMenu_(Scope scope, ContextMenu_ cm) {
      scope.setGlobalVariable("current.ContextMenu", cm);
   }

   public static final ContextMenu_ getCurrentContextMenu_(Scope scope) {
      return scope.getGlobalVariable("current.ContextMenu", ContextMenu_.class);
   }

   public ContextMenu_(Context context) {
      super(context);

      Configuration skinConfig = context.getViewAssembly().getSkin().getConfiguration();
      // Each setting falls back to its constant when the skin lacks the key; width and height stay
      // strings because they are printed straight into img attributes.
      menuImageOn = SimpleProperties.loadString(skinConfig, MENU_IMAGE_ON, MENU_IMAGE_ON_DEFAULT);
      menuImageOver = SimpleProperties.loadString(skinConfig, MENU_IMAGE_OVER, MENU_IMAGE_OVER_DEFAULT);
      menuImageWidth = SimpleProperties.loadString(skinConfig, MENU_IMAGE_WIDTH, MENU_IMAGE_WIDTH_DEFAULT);
      menuImageHeight = SimpleProperties.loadString(skinConfig, MENU_IMAGE_HEIGHT, MENU_IMAGE_HEIGHT_DEFAULT);

      showMenuIcons_ = false;
      // The browser id goes through HtmlUtil.getLiteralText before the writer prints it into
      // hidden input values.
      cm = new contextMenu(HtmlUtil.getLiteralText(context.getBrowserIdValue()),
            TractionUrlGenerator.getReadWriteFormAction(context.getUrl()
                  .getUrlGenerator()));
   }

   public void printMenuIcon(PrintWriter out, TractionId itemid) throws IOException {
      //
      // show if we want it.
      //
      if( displayMenu && showMenuIcons_ ){

         //
         // This is the icon to trigger a context menu event.
         //
         cm.writeActionMenu(out, UrlUtil.getUrlEncoding(itemid.toString()),
               menuImageOver, menuImageOn, menuImageWidth, menuImageHeight);
      }
   }

   public String getOnContextMenu(TractionId itemid, Entry e) {
      // Flags default to 0, which reaches the client as the last argument of cm.hover.
      return getOnContextMenu(itemid, e, 0);
   }

   public String getOnContextMenu(TractionId itemid, Entry e, int flags) {
      boolean exactEntry = e.isExact();
      String perms = getContextMenuPermissionsEncoding(e);

      String out;
      if( displayMenu ){
         String id = itemid.toString(false);
         // For id 123, perms R and an exact entry this yields cm.event(event,'123','R') and
         // cm.hover(event,'123',this,'R',true,0). The typeof guard returns true, keeping the
         // browser's own menu, when the cm script is not loaded.
         out = "oncontextmenu=\"return (typeof(cm)!='undefined')?cm.event(event,'" + id + "','" + perms +
               "'):true\" onmouseover=\"return (typeof(cm)!='undefined')?cm.hover(event,'" + id +
               "',this,'" + perms + "'," + (exactEntry ? "true" : "false") + "," + flags + "):true\"";
      } else {
         out = "";
      }

      return out;
   }

   public void printMenu(PrintWriter out) throws IOException {
      printMenu(out, false);
   }

   public void printMenu(PrintWriter out, boolean isProteus) throws IOException {

      if( displayMenu ){
         if( !isProteus ){
            IncludeManager include = context.getIncludeManager();
            TractionUrlGenerator urlgen = context.getUrl().getUrlGenerator();
            // Both scripts are included only outside Proteus mode; each request carries
            // version=1.2.
            include.includeJavascriptByUrl(out, "/html/js/prototype.js", urlgen, ImmutableMap.of("version", "1.2"), IncludeManager.Mode.NORMAL);
            include.includeJavascriptByUrl(out, "/html/js/traction.js", urlgen, ImmutableMap.of("version", "1.2"), IncludeManager.Mode.NORMAL);
         }

         Configuration config = context.getViewAssembly().getSkin().getConfiguration();

         String visualEffects = ((Context_) context).getCookieProperties().getVisualEffects();
         String perms = "";

         // add a 'R' if this user is allowed to reclassify.
         TractionSecurityManager security = context.getSecurityManager();
         // Passing a null project asks for reclassify rights in general, so perms is either "R" or
         // empty.
         if( security.checkReclassifyQ((Project) null) ){
            perms += "R";
         }

         // show_item_hover defaults to 1 and falls back to 1 if not a single token; Proteus mode
         // then forces 0.
         String showHover = scriptValue(SimpleProperties.loadString(config, "show_item_hover", "1"), "1");
         if( isProteus ){
            showHover = "0";
         }

         // For the default style, findReplace turns Traction_OfficeMenuStyle into
         // Traction.OfficeMenuStyle, which the script instantiates with new.
         String styler = isProteus ? "Traction_ProteusMenuStyle"
               : scriptValue(SimpleProperties.loadString(config, "contextmenu_style", "Traction_OfficeMenuStyle"),
                     "Traction_OfficeMenuStyle");

         // A missing or non-token effects cookie becomes the JavaScript literal null.
         visualEffects = scriptValue(visualEffects, "null");

         out.print("<script>");
         // showHover, styler and effects are placed unquoted into the script, which is why each
         // passed through scriptValue first.
         out.print("cm.init({ showHover: " + showHover + ", styler: new " +
               StringUtil.findReplace(styler, "_", ".") + "(), perms: '" + perms + "', effects: " +
               visualEffects + " });");
         out.print("</script>");

         cm.writeStatusMenuForm(out, context.getUrl().toString());
      }
   }

   /**
    * Returns the value if it is a single script token (letters, digits, '_',
    * '.' or '-'), otherwise the given fallback.
    */
   private static String scriptValue(String value, String fallback) {
      // For example, Traction_OfficeMenuStyle passes every character, while "a b" returns the
      // fallback at the space.
      if( value == null || value.length() == 0 ){
         return fallback;
      }
      for( int i = 0; i < value.length(); i++ ){
         char c = value.charAt(i);
         if( !Character.isLetterOrDigit(c) && c != '_' && c != '.' && c != '-' ){
            return fallback;
         }
      }
      return value;
   }

   public void printForm(PrintWriter out, CTractionUrl url) throws IOException {
      // toFormSecure supplies the hidden fields inserted into the body form.
      cm.writeBodyForm(out, url.toFormSecure());
   }

   public void printAddToEntryId(PrintWriter out, Collection<TractionId> entries) throws IOException {

      // A null or empty collection writes nothing; otherwise the ids are copied into an array and
      // joined into one URL parameter for addToEntryId.
      if( !CollectionsUtil.isNullOrEmpty(entries) ){
         TractionId[] arr = new TractionId[entries.size()];
         entries.toArray(arr);
         cm.writeAddToEntryId(out,  URLgen.cvtEntriesToUrlParam(arr));
      }
   }

}
