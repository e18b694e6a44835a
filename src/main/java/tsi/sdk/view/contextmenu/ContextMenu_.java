/*
 * Renders a page's context-menu support. The constructor reads the skin's menu icon images and
 * size, falling back to built-in defaults, and prepares one contextMenu writer bound to the
 * browser id and the read-write form action. For each item, getOnContextMenu returns HTML
 * attributes that pass right-click and hover events to a client-side cm object, along with the
 * item id and its permission letters. printMenu, called once per page, loads the scripts,
 * configures cm through cm.init and writes the status form, and the other print methods hand their
 * markup to the same writer. The instance in use is kept in a scope global so that other code can
 * fetch it.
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

//////////////////////////////////////////////////////////////////////
/**
 * Generates the HTML and script for the context menu.
 */
public final class ContextMenu_ extends ContextMenu {

    /**
     * the extra style off values from a skin
     */
    private static final String MENU_IMAGE_ON = "menu.image.on";
    /**
     * Skin configuration keys for the menu icon's normal and hover images and its pixel size; each
     * key pairs with a default below that is used when the skin does not set it.
     */
    private static final String MENU_IMAGE_OVER = "menu.image.over";
    private static final String MENU_IMAGE_WIDTH = "menu.image.width";
    private static final String MENU_IMAGE_HEIGHT = "menu.image.height";

    private static final String MENU_IMAGE_ON_DEFAULT = "/images/modern/icons/menu_on.gif";
    private static final String MENU_IMAGE_OVER_DEFAULT = "/images/modern/icons/menu_over.gif";
    private static final String MENU_IMAGE_WIDTH_DEFAULT = "21";
    private static final String MENU_IMAGE_HEIGHT_DEFAULT = "8";

    /**
     * set/get the current
     * @param scope
     * @param cm
     */
    public static final void setCurrentContextMenu_(Scope scope, ContextMenu_ cm) {
        // Stored under one global variable name, so getCurrentContextMenu_ on the same scope
        // returns this instance, and a later call replaces it.
        scope.setGlobalVariable("current.ContextMenu", cm);
    }

    public static final ContextMenu_ getCurrentContextMenu_(Scope scope) {
        return scope.getGlobalVariable("current.ContextMenu", ContextMenu_.class);
    }

    /**
     * Markup writer shared by the print methods; its browser id and form action are fixed when
     * this object is constructed.
     */
    private final contextMenu cm;

    /**
     * Holds extra style off info from a skin
     */
    private final String menuImageOn;
    private final String menuImageOver;
    private final String menuImageWidth;
    private final String menuImageHeight;

    private final boolean showMenuIcons_;


    public ContextMenu_(Context context) {
        super(context);

        Configuration skinConfig = context.getViewAssembly().getSkin().getConfiguration();

        this.menuImageOn = SimpleProperties.loadString(skinConfig, MENU_IMAGE_ON, MENU_IMAGE_ON_DEFAULT);
        this.menuImageOver = SimpleProperties.loadString(skinConfig, MENU_IMAGE_OVER, MENU_IMAGE_OVER_DEFAULT);
        this.menuImageWidth = SimpleProperties.loadString(skinConfig, MENU_IMAGE_WIDTH, MENU_IMAGE_WIDTH_DEFAULT);
        this.menuImageHeight = SimpleProperties.loadString(skinConfig, MENU_IMAGE_HEIGHT, MENU_IMAGE_HEIGHT_DEFAULT);
        this.showMenuIcons_ = false;

        // The browser id goes through HtmlUtil.getLiteralText before it is handed to the writer.
        this.cm = new contextMenu(
                HtmlUtil.getLiteralText(context.getBrowserIdValue()),
                TractionUrlGenerator.getReadWriteFormAction(context.getUrl().getUrlGenerator()));
    }


    /**
     * add the icon.
     * @param out
     * @param itemid
     */
    public void printMenuIcon(PrintWriter out, TractionId itemid) throws IOException {
        // Writes an icon only when both the inherited displayMenu flag and showMenuIcons_ are
        // true; the item id is URL-encoded before it is embedded.
        if (displayMenu && showMenuIcons_) {
            this.cm.writeActionMenu(out, UrlUtil.getUrlEncoding(itemid.toString()), menuImageOver, menuImageOn,
                    menuImageWidth, menuImageHeight);
        }
    }

    /**
     * adds a popup menu to a node
     *
     * @param itemid
     * @return
     */
    public String getOnContextMenu(TractionId itemid, Entry e) {
        // Delegates with flags 0, which the hover handler receives as its last argument.
        return getOnContextMenu(itemid, e, 0);
    }

    /**
     * The permission encoding comes from the entry, and exactEntry becomes the literal true or
     * false in the hover call.
     */
    public String getOnContextMenu(TractionId itemid, Entry e, int flags) {
        boolean exactEntry = e.isExact();
        String perms = getContextMenuPermissionsEncoding(e);
        String onContextMenu = "";
        // When the menu is off, the result is an empty string, so callers can splice it into a tag
        // without checking.
        if( displayMenu) {
            String id = itemid.toString(false);
            // Each handler calls cm only if it is defined and otherwise returns true, which keeps
            // the browser's default behaviour; e.g. id X, perms P, flags 0 on an exact entry
            // yields cm.event(event,'X','P') and cm.hover(event,'X',this,'P',true,0).
            onContextMenu = "oncontextmenu=\"return (typeof(cm)!='undefined')?cm.event(event,'"+id+"','"+perms+"'):true\" " +
                            "onmouseover=\"return (typeof(cm)!='undefined')?cm.hover(event,'"+id+"',this,'"+perms+"',"+(exactEntry ? "true" : "false")+","+flags+"):true\"";
        }
        return onContextMenu;
    }

    public void printMenu(PrintWriter out) throws IOException {
        this.printMenu(out, false);
    }

    public void printMenu(PrintWriter out, boolean isProteus) throws IOException {
        if( this.displayMenu) {
            // Proteus pages skip loading prototype.js and traction.js; otherwise both are
            // requested with version 1.2.
            if (!isProteus) {
                IncludeManager include = this.context.getIncludeManager();
                TractionUrlGenerator urlgen = this.context.getUrl().getUrlGenerator();
                include.includeJavascriptByUrl(out, "/html/js/prototype.js",
                        urlgen, ImmutableMap.of("version","1.2"), IncludeManager.Mode.NORMAL);
                include.includeJavascriptByUrl(out, "/html/js/traction.js",
                        urlgen, ImmutableMap.of("version","1.2"), IncludeManager.Mode.NORMAL);
            }

            // get the config again
            Configuration config = this.context.getViewAssembly().getSkin().getConfiguration();

            // See if we should use the visual effects

            String visualEffects = ((tsi.sdk.Context_)this.context).getCookieProperties().getVisualEffects();

            // Page-wide permission letters for cm.init: R is added when the reclassify check with
            // no specific project passes; otherwise the string stays empty.
            String perms = "";
            TractionSecurityManager security = this.context.getSecurityManager();
            if(security.checkReclassifyQ((Project)null)) {
                perms += "R";
            }

            // default to on if unspecified
            String showHover = SimpleProperties.loadString(config, "show_item_hover", "1");
            // Hover defaults to 1 when show_item_hover is unset, but Proteus always forces 0.
            if( isProteus) {
                // proteus always turns this off
                showHover = "0";
            }
            // default to office style unless specified
            String styler = isProteus
                             ? "Traction_ProteusMenuStyle"
                             : SimpleProperties.loadString(config, "contextmenu_style", "Traction_OfficeMenuStyle");

            // The styler name becomes a JavaScript constructor by turning underscores into dots,
            // so Traction_OfficeMenuStyle yields new Traction.OfficeMenuStyle(); showHover and
            // effects are inserted unquoted, so they must already be valid script values.
            out.print("<script>"+
                    "cm.init({ showHover: "+showHover+", styler: new "+StringUtil.findReplace(styler,"_",".")+"(), "+
                    "perms: '"+perms+"', " +
                    "effects: "+visualEffects+" });");

            out.print( "</script>");

            // After the script, the status menu form is written with the current URL as text.
            this.cm.writeStatusMenuForm(out, this.context.getUrl().toString());
        }
    }


    public void printForm(PrintWriter out, CTractionUrl url) throws IOException {
        // Writes the body form from the URL's toFormSecure form, whether or not displayMenu is
        // set.
        this.cm.writeBodyForm(out, url.toFormSecure());
    }

    public void printAddToEntryId(PrintWriter out, Collection<TractionId> entries) throws IOException {
        // A null or empty collection writes nothing; otherwise the ids are converted into one URL
        // parameter value for the writer.
        if( !CollectionsUtil.isNullOrEmpty(entries)) {
            this.cm.writeAddToEntryId(out, URLgen.cvtEntriesToUrlParam(entries));
        }
    }
}
