/*
 * Skin that writes stylesheet link HTML in three passes in a fixed order. The first pass writes a
 * fixed legacy set, unless "useoldstylesheets" is false. The second writes the URLs listed under
 * the "stylesheet" property. The third writes stylesheets picked from user preferences.
 * Preferences are looked up in the inherited store first and the configuration second. Dialog
 * output first writes a short fixed list, then runs the same three passes with a null mode. For
 * settings that allow alternates, includeAlternateStylesheets reorders the directory's stylesheets
 * so the preferred one comes first before handing the set to the include manager.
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
import com.bralatix.sdk.view.IncludeManager.Mode;
import com.bralatix.sdk.view.Stylesheet;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class SkinCSS
    extends SkinStandard
{
  public static final String CUSTOMCSS = "customcss";
  public static final String CUSTOMCSS_SETTINGS = "customcss_settings";
  public static final String PROP_NAME_COLOR = "color";
  private static final String PROP_NAME_STYLESHEETS = "stylesheet";

  /**
   * Written in this order by includeOldStyles whenever "useoldstylesheets" is true, which is the
   * default.
   */
  private static final List<String> OLD_STYLES = List.of( 
     "/share/tsi/styles/normal.css",
     "/images/modern/styles/colors.css",
     "/images/modern/styles/colorsspan.css",
     "/images/modern/styles/verdanastyles.css", 
     "/images/modern/styles/size_smaller.css", 
     "/images/modern/styles/advanced.css",
     "/images/modern/styles/borders.css" );

  /**
   * Written ahead of the default passes for dialogs; a failing entry is logged and skipped so the
   * rest still appear.
   */
  private static final List<String> DIALOG_STYLESHEETS = ImmutableList.of( 
      "/images/modern/styles/colors.css",
      "/images/modern/styles/colorsspan.css",
      "/images/modern/styles/verdanastyles.css" );

 
  
  public SkinCSS( boolean digest )
  {
    super( digest );
  }
  
  /** Write the default Stylesheet HTML. */
  @Override
  public void writeStylesheetsHtml( Context context, PrintWriter out, Mode preferredMode )
  {
    // Routes through the final default writer so subclasses that override this method can still
    // call the standard sequence.
    this.writeStylesheetsHtmlDefault( context, out, preferredMode );
  }
  
  protected final void writeStylesheetsHtmlDefault( Context context, PrintWriter out, Mode preferredMode )
  {
    IncludeManager includes = context.getIncludeManager();
    TractionUrlGenerator urlgen = context.getUrl().getUrlGenerator();

    // Order matters because later links take precedence in the CSS cascade: legacy styles first,
    // skin-listed ones next, preference-driven ones last.
    this.includeOldStyles( includes, out, this.store, urlgen, preferredMode );
    this.includeSkinConfiguredStylesheets( includes, out, this.store, urlgen, preferredMode );
    this.includePreferredStylesheets( includes, out, this.store, urlgen, preferredMode );
  }

  @Override
  public void writeDialogStylesheetsHtml( Context context, PrintWriter out, Mode preferredMode )
  {
    IncludeManager includes = context.getIncludeManager();
    TractionUrlGenerator urlgen = context.getUrl().getUrlGenerator();

    for (String stylesheetPath : DIALOG_STYLESHEETS)
    {
      try
      {
        includes.includeStylesheetByUrl( out, stylesheetPath, null, null, urlgen, null, null );
      }
      catch (RuntimeException e)
      {
        Debug.logError( e, "Failed to include dialog stylesheet "+stylesheetPath );
      }
    }
    // After the dialog list, runs the full default sequence with a null mode.
    this.writeStylesheetsHtmlDefault( context, out, null );
  }
  
  protected final void includeOldStyles( IncludeManager includes, PrintWriter out, GetProperty props, 
                                         TractionUrlGenerator urlgen, Mode preferredMode ) 
  {
    // Defaults to true, so the legacy set is included unless a layer turns it off.
    if (SimpleProperties.loadBoolean( this.getConfiguration(), "useoldstylesheets", true ))
    {
      includeStylesheets( includes, out, urlgen, preferredMode, OLD_STYLES );
    }
  }
  
  protected final void includeSkinConfiguredStylesheets( IncludeManager includes, PrintWriter out, GetProperty props, 
                                                        TractionUrlGenerator urlgen, Mode preferredMode ) 
  {
    // Each URL listed under the "stylesheet" property is included in list order with the caller's
    // mode.
    includeStylesheets( includes, out, urlgen, preferredMode, 
                        SimpleProperties.loadList( this.getConfiguration(), PROP_NAME_STYLESHEETS ) );
  }

  /**
   * @param propName
   * @return True iff the setting with name propName should allow alternate stylesheets.
   */
  protected boolean shouldAllowAlternates(
      String propName)
  {
    // Only the "color" setting gets an alternate set by default; subclasses can widen this.
    return propName.equals( PROP_NAME_COLOR );
  }
  
  protected final void includeAlternateStylesheets(
      IncludeManager includes,
      PrintWriter out,
      TractionUrlGenerator urlgen,
      String preferredName,
      String directoryPath)
  {
    List<Stylesheet> stylesheets = getStylesheets( directoryPath );
    // An empty directory writes nothing.
    if (stylesheets.isEmpty())
    {
      return; // nothing to do
    }
    // A null preference selects the first stylesheet.
    if (preferredName == null)
    {
      preferredName = stylesheets.getFirst().getName();
    }
    else if (!Objects.equals( preferredName, stylesheets.getFirst().getName() ))
    {
      // Example: with stylesheets a, b, c and preference b, the loop finds index 1 and the list is
      // rebuilt as b, a, c; with preference z nothing matches, preferredName becomes a, and the
      // order is unchanged.
      List<Stylesheet> preferredFirst = null;
      final int preferredIndex;
      {
        int i=0;
        int preferredIndexX=-1;
        int sz = stylesheets.size();
        for (Stylesheet stylesheet : stylesheets)
        {
          if (Objects.equals(preferredName, stylesheet.getName())){
            preferredIndexX = i;
            // Sized to the full list because it receives every stylesheet, the preferred one
            // first.
            preferredFirst = new ArrayList<>( sz );
            preferredFirst.add( stylesheet );
            break;
          }
          else {
            ++i;
          }
        }
        // Remains -1 when no name matched.
        preferredIndex=preferredIndexX;
      }
      int sz = stylesheets.size();
      if (preferredIndex==-1)
      {
        // preferred name did not exist in available list
        preferredName = stylesheets.getFirst().getName();
      }
      else
      {
        // create new preferred list:
        //    preferred, before preferred, after preferred
        preferredFirst.addAll( stylesheets.subList(0, preferredIndex) );
        // Skips the tail when the preferred entry is last.
        if (preferredIndex+1 < sz)
        {
          preferredFirst.addAll( stylesheets.subList( preferredIndex+1, sz ) );
        }
        stylesheets = preferredFirst;
      }
    }
    // For a path already in platform-independent form, such as skins/blue, the root becomes
    // /skins/blue/.
    String rootUrlPath = directoryPathToRootUrlPath( directoryPath );
    includes.includeAlternateStylesheetSet( out, stylesheets, rootUrlPath, preferredName, null, urlgen, null );
  }

  protected static final String directoryPathToRootUrlPath(
      String directoryPath)
  {
    return "/"+JavaFileUtil.platformIndependentPath( directoryPath )+"/";
  }
  
  protected final void includePreferredStylesheets( IncludeManager includes, PrintWriter out, GetProperty props, 
                                                   TractionUrlGenerator urlgen, Mode preferredMode ) 
  {
    {
      Configuration config = this.getConfiguration();
      // For each style set named in "customcss", both the customcss_<set>_propName and
      // customcss_<set>_propFileField keys must be present, otherwise the set is skipped.
      for (String curStyleSet : SimpleProperties.loadList( config, CUSTOMCSS ))
      {
        String propName = SimpleProperties.loadString( config, CUSTOMCSS+"_"+curStyleSet+"_propName", null );
        String propFileField = SimpleProperties.loadString( config, CUSTOMCSS+"_"+curStyleSet+"_propFileField", null );
        if (propName==null || propFileField==null)
        {
          continue;
        }
        // Store value wins, and the configuration value is the fallback.
        String preferredPropVal = SimpleProperties.loadString( props, propName, null );
        if (preferredPropVal==null)
        {
          preferredPropVal = SimpleProperties.loadString( config, propName, null );
        }
        // Example: propFileField colorfile and preference blue give the key colorfile_blue_link,
        // whose value is used as the stylesheet URL.
        String preferredHref = SimpleProperties.loadString(config, propFileField+"_"+preferredPropVal+"_link" );
        if (preferredHref != null)
        {
          try
          {
            includes.includeStylesheetByUrl( out, preferredHref, null, null, urlgen, null, null );
          }
          catch (RuntimeException e)
          {
            Debug.logError( e, "Failed to include "+curStyleSet+" preferred stylesheet "+preferredHref );
          }
        }
      }
      // Alternates need a mode other than INLINE, a null mode included, plus the store flag, which
      // defaults to false.
      final boolean includeAlternates = 
          preferredMode != Mode.INLINE &&
          SimpleProperties.loadBoolean( props, "include_alternate_stylesheets", false );
      for (String settingName : SimpleProperties.loadList( config, CUSTOMCSS_SETTINGS ))
      {
        // Store value first, then the configuration value for the same setting name.
        final String preferred = SimpleProperties.loadString( 
            props, settingName, SimpleProperties.loadString( config, settingName ) );
        // Directory defaults to the empty string when "<setting>_directory" is unset.
        String directoryPath = SimpleProperties.loadString( config, settingName+"_directory", "" );
        if (includeAlternates && shouldAllowAlternates( settingName ))
        {
          includeAlternateStylesheets( includes, out, urlgen, preferred, directoryPath );
        }
        else if (preferred != null)
        {
          // Example: directory skins/color and preference blue give /skins/color/blue.css.
          String url = directoryPathToRootUrlPath( directoryPath )+preferred+".css";
          try
          {
            includes.includeStylesheetByUrl( out, url, null, null, urlgen, null, null );
          }
          catch (RuntimeException e)
          {
            Debug.logError( e, "Failed to include "+getName()+" skin "+settingName+" preferred stylesheet "+url );
          }
        }
      }
    }
  }

  @Override
  public boolean loadInstance( GetProperty fromStore )
  {
    // Returns true whatever the inherited load reports.
    super.loadInstance( fromStore );
    return true;
  }
}
