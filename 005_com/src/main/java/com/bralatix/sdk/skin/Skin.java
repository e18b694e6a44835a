/*
 * Abstract skin element that exposes display settings from its configuration, and lets subclasses
 * emit stylesheet HTML. Settings sit in two layers. The base configuration comes from
 * setConfiguration. The override layer is built by loadInstance from a property store, placed over
 * the base plus the SettingType.SKIN defaults. Once loadInstance has run, getConfiguration returns
 * the overrides. Before that it returns the base. The typed getters read through getConfiguration
 * via SimpleProperties with hard-coded fallbacks, while isNone and getDefaultConfiguration always
 * read the base layer. Subclasses implement writeStylesheetsHtml, and the dialog writer and
 * null-mode overloads route into it.
 */
package com.bralatix.sdk.skin;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfiguredElement;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.SDL;
import com.bralatix.sdk.settings.SettingType;
import com.bralatix.sdk.util.ConfiguredSnippetSize;
import com.bralatix.sdk.util.SnippetSize;
import com.bralatix.sdk.util.StandardSnippetSize;
import com.bralatix.sdk.view.IncludeManager;
import com.bralatix.sdk.view.IncludeManager.Mode;
import com.bralatix.sdk.view.Stylesheet;

import java.io.PrintWriter;
import java.util.List;

@SDL( tag = "skin" )
public abstract class Skin
    extends ConfiguredElement
{
  /******* Constants  *******/
  public static final String SKIN_RSS = "rss";
  /**
   * Keys read from the active configuration by the getters below; the min/max and "none" keys are
   * written inline in their getters instead.
   */
  public static final String KEY_VIEWS = "views";
  public static final String KEY_CLIENT = "client";
  public static final String KEY_LANGUAGE = "language";
  public static final String KEY_STYLE = "style";
  public static final String KEY_THEME = "theme";
  public static final String KEY_RENDERER = "renderer";
  public static final String KEY_SINGLEENTRY_FORCES_LOGIN = "singleentry_forceslogin";
  public static final String KEY_SINGLEENTRY_EMPTY_MESSAGE = "singleentry_emptymessage";
  public static final String KEY_INCLUDE_SUBMITTED_BY = "entryformat_include_submitted_by";
  public static final String KEY_USE_SECTIONS = "usesections";
  public static final String KEY_RECENT_ARTICLES_SIZE = "recentarticles_size";;
  public static final String KEY_RECENT_COMMENTS_SIZE = "recentcomments_size";
  public static final String KEY_SUPPORTS_SECTIONS_IN_VIEWS = "supports_sections_in_views";
  
  public static final String KEY_SECTION_URL_SDL_TEMPLATE = "section_url_sdl_template";

  /**
   * Outer namespace for snippet sizes; getSnippetSize nests a second namespace under it named
   * after the lowercased size, such as snippet then medium.
   */
  public static final String PROPERTY_NAMESPACE_SNIPPET = "snippet";
  
  /**
   * @param directoryPath platform independent
   */
  static protected final List<Stylesheet> getStylesheets(
      String directoryPath)
  {
    // Delegates to the server-wide file template factory, so the list depends on what that factory
    // finds under directoryPath.
    return ServerConfiguration.getInstance().getFileTemplateFactory().getStylesheets( directoryPath );
  }
  
  static protected final void includeStylesheets(
      IncludeManager includes,
      PrintWriter out,
      TractionUrlGenerator urlgen,
      IncludeManager.Mode preferredMode,
      Iterable<String> stylesheetPaths)
  {
    // Every path is included in iteration order with the same preferred mode, and there is no
    // catch here, so an exception ends the loop for the remaining paths.
    for (String stylesheetPath : stylesheetPaths)
    {
      includes.includeStylesheetByUrl( out, stylesheetPath, null, null, urlgen, null, preferredMode );
    }
  }

  /**
   * Fixed at construction and only read through isDigest.
   */
  private final boolean digest;
  /**
   * Set by init; not read elsewhere in this class.
   */
  private Context context;
  /**
   * Stays null until loadInstance runs, and that null is what makes getConfiguration fall back to
   * the base layer.
   */
  private Configuration configOverrides; // set by loadInstance
  /**
   * A non-null value is what marks the skin as legacy in isLegacy.
   */
  private String unsupportedSkin;
  /**
   * Cache for getRenderer, filled on the first call and never cleared, so a later loadInstance
   * does not change the renderer already returned.
   */
  private String renderer;
  
  public Skin( boolean digest )
  {
    this.digest = digest;
  }

  @Override
  public boolean validateConfiguration(
      Configuration config,
      PrintWriter errorMsgs )
  {
    // Reports every configuration as invalid and writes nothing to errorMsgs.
    return false;
  }

  @Override
  public void setConfiguration(
      Configuration config )
  {
    super.setConfiguration( config );
  }
  
  /**
   * Returns the instance overrides once loaded, otherwise the base configuration.
   */
  @Override
  public Configuration getConfiguration()
  {
    if (configOverrides == null)
    {
      return super.getConfiguration();
    }
    return configOverrides;
  }

  /**
   * Returns the unmodified configuration.
   */
  @SDL(ignore = true)
  public Configuration getDefaultConfiguration()
  {
    return super.getConfiguration();
  }
  
  @SDL(ignore = true)
  public void init( Context context )
  {
    this.context = context;
  }

  @SDL(ignore = true)
  public boolean loadInstance( GetProperty store )
  {
    // Takes the store's properties at the base path, renames them to the base name, and lets any
    // key the store lacks fall back to the base plus skin defaults.
    final Configuration baseSkinConfig = this.getBaseConfiguration();
     // withNewName first, to make results include name from baseSkinConfig
    this.configOverrides = store.asConfiguration( baseSkinConfig.getPath() )
      .withNewName( baseSkinConfig.getName() )
      .withDefaults( baseSkinConfig );
    // Always reports success; a failure inside the store or configuration calls surfaces as an
    // exception instead.
    return true;
  }

  public final boolean isDigest()
  {
    return this.digest;
  }
  
  @SDL(ignore = true)
  public String getViews()
  {
    return this.getConfiguration().getProperty( KEY_VIEWS );
  }

  public String getClient()
  {
    return this.getConfiguration().getProperty( KEY_CLIENT );
  }

  public String getLanguage()
  {
    return this.getConfiguration().getProperty( KEY_LANGUAGE );
  }

  public String getTheme()
  {
    return this.getConfiguration().getProperty( KEY_THEME );
  }
  
  public String getStyle()
  {
    return this.getConfiguration().getProperty( KEY_STYLE );
  }

  public String getRenderer()
  {
    if (this.renderer == null)
    {
      // Falls back to "html" when neither layer sets the renderer key.
      this.renderer = SimpleProperties.loadString( this.getConfiguration(), KEY_RENDERER, "html" );
    }
    return this.renderer;
  }
  
  /** Write the Stylesheet HTML. */
  abstract public void writeStylesheetsHtml( Context context, PrintWriter out, Mode preferredMode );
  
  /** Write the Stylesheet HTML for dialogs. */
  public void writeDialogStylesheetsHtml( Context context, PrintWriter out, Mode preferredAdhocMode )
  {
    // by default, simply write non-dialog CSS
    this.writeStylesheetsHtml( context, out, preferredAdhocMode );
  }
  
  public final void writeStylesheetsHtml( Context context, PrintWriter out )
  {
    // Convenience overload that passes a null preferred mode to the abstract writer.
    this.writeStylesheetsHtml( context, out, null );
  }
  
  public final void writeDialogStylesheetsHtml( Context context, PrintWriter out )
  {
    // Same as above for dialogs, so subclasses that override the three-argument form also get this
    // path.
    this.writeDialogStylesheetsHtml( context, out, null );
  }
  
  @SDL(ignore = true)
  public boolean getSingleEntryForcesLogin()
  {
    // Defaults to true, so a single entry requires login unless a layer turns it off.
    return SimpleProperties.loadBoolean( this.getConfiguration(),
        KEY_SINGLEENTRY_FORCES_LOGIN, true );
  }

  @SDL(ignore = true)
  public String getSingleEntryEmptyMessage()
  {
    // The fallback is a message key rather than display text.
    return SimpleProperties.loadString( this.getConfiguration(),
        KEY_SINGLEENTRY_EMPTY_MESSAGE,
        "com.bralatix.sdl.misc.singleentry_emptymessage" );
  }
  
  @SDL(ignore = true)
  public boolean getUseSections()
  {
    // Sections are on unless a layer sets the key to false.
    return SimpleProperties.loadBoolean( this.getConfiguration(),
        KEY_USE_SECTIONS, true );
  }
  
  /**
   * Returns the smallest number of recent articles to show.
   */
  @SDL(ignore = true)
  public int getRecentArticlesMin()
  {
    // Defaults are 0 to 15 for articles, with 3 preferred; nothing here clamps the preferred size
    // into that range.
    return SimpleProperties.loadInt( this.getConfiguration(),
                                     "recentarticles_min", 0 );
  }

  /**
   * Returns the largest number of recent articles to show.
   */
  @SDL(ignore = true)
  public int getRecentArticlesMax()
  {
    return SimpleProperties.loadInt( this.getConfiguration(),
                                     "recentarticles_max", 15 );
  }

  /**
   * Returns the preferred number of recent articles to show.
   */
  @SDL(ignore = true)
  public int getRecentArticlesSize()
  {
    return SimpleProperties.loadInt( this.getConfiguration(),
                                     KEY_RECENT_ARTICLES_SIZE, 3 );
  }

  /**
   * Returns the smallest number of recent comments to show.
   */
  @SDL(ignore = true)
  public int getRecentCommentsMin()
  {
    // Same pattern for comments, with defaults 0 to 15 and 2 preferred, and again no clamping.
    return SimpleProperties.loadInt( this.getConfiguration(),
                                     "recentcomments_min", 0 );
  }

  /**
   * Returns the largest number of recent comments to show.
   */
  @SDL(ignore = true)
  public int getRecentCommentsMax()
  {
    return SimpleProperties.loadInt( this.getConfiguration(),
                                     "recentcomments_max", 15 );
  }

  /**
   * Returns the preferred number of recent comments to show.
   */
  @SDL(ignore = true)
  public int getRecentCommentsSize()
  {
    return SimpleProperties.loadInt( this.getConfiguration(),
                                     KEY_RECENT_COMMENTS_SIZE, 2 );
  }
  
  /**
   * The GWT queries below answer false or null here, and subclasses may override them.
   */
  public boolean isGwtSkin()
  {
    return false;
  }
  
  public boolean isGwtRpcSkin()
  {
    return false;
  }

  public boolean isGwtView( 
      @SDL(argumentFormula = "attribute:type") String type )
  {
    return false;
  }
  
  public String getGwtState( 
      @SDL(argumentFormula = "attribute:type") String type )
  {
    return null;
  }

  public boolean isDefinedBySkin( 
      @SDL( argumentFormula="attribute:type" )  String type )
  {
    // Asks the server view factory whether this skin's name defines the given view type.
    return ServerConfiguration.getInstance().getViewFactory().isDefinedBySkin(
        this.getName(), type );
  }

  @SDL(ignore=true)
  public String getGwtRpcSkin()
  {
    return null;
  }
  
  @SDL(ignore = true)
  public final boolean isNone()
  {
    // Reads the base layer through super, so a store value for "none" loaded by loadInstance has
    // no effect; defaults to false.
    return SimpleProperties.loadBoolean( super.getConfiguration(),
        "none", false );
  }
  
  public boolean isLegacy()
  {
    // Legacy exactly when setUnsupportedSkin was given a non-null name.
    return this.unsupportedSkin != null;
  }

  public String getUnsupportedSkin()
  {
    return unsupportedSkin;
  }

  public void setUnsupportedSkin( String unsupportedSkin )
  {
    this.unsupportedSkin = unsupportedSkin;
  }
  
  public SnippetSize getSnippetSize( StandardSnippetSize defaults )
  {
    // A null size is treated as MEDIUM, so with no argument the props come from snippet, then
    // medium.
    if (defaults == null)
    {
      defaults = StandardSnippetSize.MEDIUM;
    }
    GetProperty skinSnippetProps = this.getConfiguration().getNamespace( PROPERTY_NAMESPACE_SNIPPET )
        .getNamespace( defaults.name().toLowerCase() );
    // The nested props and the standard size go together into the factory, which builds the
    // resulting size.
    return ConfiguredSnippetSize.createStandardInstance(skinSnippetProps, defaults);
  }
  
  /**
   * Returns the configuration with the skin setting defaults. (See {@link SettingType#SKIN})
   */
  final protected Configuration getBaseConfiguration()
  {
    // Base configuration layered over the skin setting defaults; loadInstance uses this as the
    // fallback beneath the store's values.
    return super.getConfiguration().withDefaults( SettingType.SKIN.getDefaultValues() );
  }
}
