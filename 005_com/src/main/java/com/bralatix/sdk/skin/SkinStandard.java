/*
 * Writes stylesheet links from three per-instance settings: color, font and size map to file names
 * under /images/modern/styles, followed by the fixed advanced and borders stylesheets.
 * loadInstance must run first, because it fills the store and the three setting fields that
 * writeStylesheetsHtml reads. Blank file names are skipped.
 */
package com.bralatix.sdk.skin;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.view.IncludeManager.Mode;

import java.io.PrintWriter;

import org.apache.commons.lang3.StringUtils;

/**
 * Skin that includes the modern stylesheets selected by the color, font and size settings.
 * Also serves as a base class for skins that write their own CSS.
 */
public class SkinStandard
    extends Skin
{
  final static public int SHOW_LABEL_ACTIVITY_NONE = 0;
  final static public int SHOW_LABEL_ACTIVITY_ACTIVE = 1;
  final static public int SHOW_LABEL_ACTIVITY_ALL = 2;
  
  private static final String colors(String name) 
  {
    return name+".css";
  }
  
  private static final String fonts(String name) 
  {
    // E.g. verdana gives verdanastyles.css; browserstyles is the one name kept as is.
    if ("browserstyles".equals(name)) 
    {
      return "browserstyles.css";
    }
    else
    {
      return name+"styles.css";
    }
  }
  
  private static final String sizes(String name) 
  {
    // E.g. smaller gives size_smaller.css; sizebrowser maps to size_browser.css.
    if ("sizebrowser".equals(name))
    {
      return "size_browser.css";
    }
    else
    {
      return "size_"+name+".css";
    }
  }
  
  protected final static void includeModernStylesheetByFileName(
      Context context, PrintWriter out, String fileName)
  {
    // Blank names are skipped, and every include uses NORMAL mode regardless of the caller's
    // preferred mode.
    if (StringUtils.isNotBlank( fileName ))
    {
      context.getIncludeManager().includeStylesheetByUrl(
          out, "/images/modern/styles/" + fileName, null, null, context.getUrl().getUrlGenerator(), null, Mode.NORMAL );
    }
  }

  /**
   * Instance property store from loadInstance, which SkinCSS reads for user-chosen values;
   * volatile, so a value set on one thread is seen by others.
   */
  public volatile GetProperty store = null;
  
  private volatile String color;
  private volatile String font;
  private volatile String size;
  
  public SkinStandard( boolean digest )
  {
    super( digest );
  }
  
  /** Write the Stylesheet HTML. */
  @Override
  public void writeStylesheetsHtml( Context context, PrintWriter out, Mode preferredMode )
  {
    // Legacy links come first and honor the preferred mode; the modern ones below always use
    // NORMAL.
    context.getViewGenUtil().writeOldStylesheetLinks( out, preferredMode );

    includeModernStylesheetByFileName( context, out, colors( this.color ) );
    includeModernStylesheetByFileName( context, out, colorsspan( this.color ) );
    includeModernStylesheetByFileName( context, out, fonts( this.font ) );
    includeModernStylesheetByFileName( context, out, sizes( this.size ) );
    includeModernStylesheetByFileName( context, out, "advanced.css" );
    includeModernStylesheetByFileName( context, out, "borders.css" );
  }

  @Override
  public boolean loadInstance( GetProperty fromStore )
  {
    super.loadInstance( fromStore );
    this.store = fromStore;
    // The defaults colors, verdana and smaller resolve to colors.css, verdanastyles.css and
    // size_smaller.css.
    this.color = SimpleProperties.loadString( fromStore, "color", "colors" );
    this.font = SimpleProperties.loadString( fromStore, "font", "verdana" );
    this.size = SimpleProperties.loadString( fromStore, "size", "smaller" );
    return true;
  }

  @Override
  public String toString()
  {
    return this.getName();
  }
  
  /**
   * Returns the colorsspan stylesheet file name for the given color setting.
   */
  protected String colorsspan(String name)
  {
    // Uses the seventh character as a variant suffix: colors gives colorsspan.css, colors2 gives
    // colorsspan2.css, and anything after that one character is dropped.
    if (name.length() > 6)
    {
      return "colorsspan"+name.charAt(6)+".css";
    }
    else
    {
      return "colorsspan.css";
    }
  }

}
