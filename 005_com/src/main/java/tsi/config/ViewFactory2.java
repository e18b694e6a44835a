package tsi.config;

import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.props.GetProperty2;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.settings.SettingContainerProperties;
import com.bralatix.sdk.settings.SettingContainerPropertiesProvider;
import com.bralatix.sdk.skin.Skin;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.ConfigTitles;
import com.bralatix.sdk.view.TractionView;
import com.bralatix.sdk.view.ViewAssembly;

import core.traction.Engine;
import core.traction.sdk.view.NoMatchingViewException;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import tsi.sdk.Context_;
import tsi.sdk.settings.AdminPageTracker;

/**
 * This class initializes individual view configurations and provides them to clients on demand.
 */
public class ViewFactory2 extends ViewFactory_ {

  /**
   * Directories, relative to the config directory, holding the universal views
   */
  public static final String        VIEWS_ALL_1_DIR = "/views/all";
  /**
   * Both paths are appended to the config directory; views in the four-level set are checked after
   * the one-level set by getUniversalViewConfig.
   */
  public static final String        VIEWS_ALL_4_DIR = "/views/all/all/all/all";

  /**
   * Maps skin to set
   */
  private final Map<String, ViewSet> skinSets = new ConcurrentHashMap<>();

  /**
   * Maps path to set
   */
  private final Map<String, ViewSet> pathSets = new ConcurrentHashMap<>();

  /**
   * all 1 dir set
   */
  private ViewSet all1 = new ViewSet();

  /**
   * all 4 set
   */
  private ViewSet all4 = new ViewSet();

  /**
   * Maps page name to the admin view page object.
   */
  private final Map<String, AdminViewPage> name2adminViewPage = new HashMap<>();
  /**
   * Admin view pages are added only from the universal view sets, after all skins are loaded.
   */
  private final AdminPageTracker<AdminViewPage> adminPageTracker = AdminPageTracker.createInstance();


  /**
   * Setting container properties whose containing page is an admin view page
   */
  private final class ViewSettingContainerProperties extends SettingContainerProperties<AdminViewPage> {

    /**
     * Constructor
     */
    protected ViewSettingContainerProperties(String alias, GetProperty2 containerProperties, String configName) {
      super(alias, containerProperties, configName);
    }


    /**
     * Returns the admin view page that contains these properties
     */
    @Override
    public AdminViewPage getContainingPage() {
      return getAdminViewPage(getContainingConfigurationName());
    }

  }


  @Override
  public ViewAssembly
  getViewAssembly (
    String      view
  , Skin        skin
  , Context     ctx
  )
  {
    ViewAssembly ret = null;
    final Context_ context = (Context_) ctx;

    //
    // Listener and daemon requests bypass the skin view sets.
    //
    final CTractionUrl ctu = context.getUrl ();
    final String listener = ctu.getParameter ("listener");
    final String daemon = ctu.getParameter ("daemon");
    // Requests carrying a listener or daemon parameter are served entirely by the parent factory,
    // with no universal fallback and no NoMatchingViewException from here.
    if (null != listener || null != daemon) {
      ret = super.getViewAssembly(view, skin, ctx);
    } else {

      ViewSet set = skinSets.get (skinkey (skin));
      // A skin with its own set never consults the parent factory; only skins without views go to
      // super.
      if (set != null) {
        ViewConfig vc = set.getViewConfig (view);
        if (vc != null) {
          ret = createViewAssembly(vc, context);
          // The skin is set on the assembly after creation because createViewAssembly does not
          // receive it.
          ret.setSkin (skin);
        }
      } else {
        ret = super.getViewAssembly (view, skin, ctx);
      }

      if (ret == null) {
        ViewConfig vc = getUniversalViewConfig (view);
        if (vc != null) {
          ret = createViewAssembly (vc, context);
          ret.setSkin (skin);
        }
      }
    
      //
      // if not a registered view, and the skin marked us
      // as a gwtview, then fall back to the home view.
      //
      if (ret == null && skin.isGwtView(view) && !"home".equals (view)) {
        ret = getViewAssembly("home", skin, context);
      }

      if (ret == null) {
        // Reached only when skin sets, the parent factory, the universal sets and the home
        // fallback all produce nothing.
        throw new NoMatchingViewException (view, skin.getName());
      }
    }
    
    return ret;
  }


  /**
   * Check if the skin parameter defines the view named view as a GWT Module.
   */
  @Override
  public boolean
  isGwtView (
    String skin
  , String view
  )
  {
    // Only skin keys ("s_") are looked up here; digest sets, keyed "d_" by skinkey, are never
    // found through these string-based methods.
    skin = "s_" + skin;
    ViewSet set = skinSets.get (skin);
    if (set != null) {
      ViewConfig vc = set.getViewConfig (view);

      if (vc != null) {
        Configuration config = vc.getConfiguration();
        return SimpleProperties.loadBoolean(config, "gwtview", false); 
      }
    }

    return false;
  }


  /**
   * Return the gwtstate property of the view named view in the skin, if defined
   */
  @Override
  public String
  getGwtState (
    String skin
  , String view
  )
  {
    skin = "s_" + skin;
    ViewSet set = skinSets.get (skin);
    if (set != null) {
      ViewConfig vc = set.getViewConfig (view);

      if (vc != null) {
        Configuration config = vc.getConfiguration();
        return SimpleProperties.loadString(config, "gwtstate", null); 
      }
    }

    return null;
  }


  /**
   * Check if the skin parameter defines the view named type.
   */
  @Override
  public boolean
  isDefinedBySkin (
    String      skin
  , String      view
  )
  {
    skin = "s_" + skin;
    ViewSet set = skinSets.get (skin);
    if (set != null) {
      return set.isDefinedBySkin (view);
    }

    return false;
  }


  /**
   * Load the universal view sets and the view sets of every skin and digest.
   */
  @Override
  public void
  init (String configdir)
  {
    super.init (configdir);

    BootstrapConfiguration_ bootstrapConfig = BootstrapConfiguration_.
      getInternalInstance();

    PrintWriter errorStream = Debug.err;


    // Universal sets are loaded first because addViewsFromSkin merges them into every skin set as
    // defaults.
    all1 = getViewSet (configdir  + VIEWS_ALL_1_DIR, errorStream);
    all4 = getViewSet (configdir + VIEWS_ALL_4_DIR, errorStream);

    Skin[] skins = bootstrapConfig.getSkinFactory ().getAllSkins ();
    for (Skin skin : skins)
      addViewsFromSkin (skin, errorStream);

    Skin[] digests = bootstrapConfig.getDigestFactory ().getAllSkins ();
    for (Skin digest : digests)
      addViewsFromSkin (digest, errorStream);

    // Clearing the path cache must follow all skins and digests, since they share path sets loaded
    // once per path.
    cleanupAfterSkinProcessing();

    registerSearchableViewsAndAdminObjects();
  }


  /**
   * Add the view directory paths associated with this skin to the set for this skin.
   */
  private final void
  addViewsFromSkin (Skin skin, PrintWriter errorStream)
  {
    String views = skin.getViews ();
    if (views != null) {
        ViewSet skinSet = new ViewSet ();

        ArrayList<String> viewDirectories = new ArrayList<> ();
        NativeTypeConversion.string2list (
            views
          , viewDirectories);

            for (String path : viewDirectories) {
              ViewSet pathSet = getViewSet (path, errorStream);
              // Earlier directories win: addDefaults never replaces a key already present, so the
              // first path listing a view supplies its config and marks it as skin-defined.
              skinSet.addDefaults (pathSet, true);
            }

            // Universal views are added last and not marked as skin-defined; the four-level set
            // wins over the one-level set inside skin sets, unlike getUniversalViewConfig.
            skinSet.addDefaults (all4, false);
            skinSet.addDefaults (all1, false);

            skinSets.put(skinkey(skin), skinSet);
    }
  }


  /**
   * Returns the appropriate key that can be used to get the set of views associated with this skin.
   */
  private final String
  skinkey (Skin skin)
  {
    // Prefixes keep a skin and a digest with the same name from sharing one set.
    return skin.isDigest ? "d_" + skin.getName () 
                         : "s_" + skin.getName ();
  }


  /**
   * Retrieves the viewset associated with this path. If the path and its view set hasn't been processed, it will be.
   */
  private final ViewSet
  getViewSet (String path, PrintWriter errorStream)
    {
      ViewSet ret = pathSets.get (path);
      // Paths shared by several skins are parsed once; the returned set is the same object for
      // each.
      if (ret != null)
        return ret;

      ret = new ViewSet ();

      Map <String, Properties> viewsprops 
        = Engine.config.loadPropertiesFiles (path);
      
      for (Map.Entry<String, Properties> entry : viewsprops.entrySet () ) {
        String curkey = entry.getKey ();
        Properties curprops = entry.getValue ();
        String filename = path + File.separator + curkey
          + ".properties";

        ViewConfig viewconfig = createViewConfig (
            curkey
          , curprops
          , filename
          , errorStream
          , true);

        // Views that fail init are omitted from the set, and their alias below is attempted again
        // with its own error output.
        if (viewconfig != null)
          ret.setViewConfig (curkey, viewconfig);

        // also register the view under its name with
        // underscores replaced by slashes.
        String curkeyWithSlashes = curkey.replace ('_', '/');
        if (!curkeyWithSlashes.equals(curkey)) {
          ViewConfig viewconfig2 = createViewConfig (
              curkeyWithSlashes
            , curprops
            , filename
            , errorStream
            , false);
          if (viewconfig2 != null)
            ret.setViewConfig (curkeyWithSlashes, viewconfig2);
        }
      }

      pathSets.put (path, ret);
      return ret;
    }


  /**
   * Drop the path cache once all skins are processed
   */
  private final void
  cleanupAfterSkinProcessing ()
  {
    pathSets.clear ();
  }


  /**
   * Return the AdminViewPage instance with the given name.
   */
  public final AdminViewPage getAdminViewPage(String fullName){ return name2adminViewPage.get(fullName); }


  /**
   * Returns the admin page tracker instance.
   */
  public final AdminPageTracker<AdminViewPage> getAdminPageTracker () { return adminPageTracker; }


  /**
   * Create an AdminViewPage instance for all of the universal view config objects.
   */
  private final void registerSearchableViewsAndAdminObjects()
  {
    SettingContainerPropertiesProvider<AdminViewPage> containerProvider = getSettingContainerPropertiesProvider();

    // Views in both universal sets are registered from all4 first, so all1's page replaces it in
    // name2adminViewPage under the same name.
    for(final ViewConfig sumViewConfig: all4.set.values()) registerSearchableViewsAndAdminObjects(sumViewConfig, containerProvider);

    for (final ViewConfig sumViewConfig: all1.set.values()) registerSearchableViewsAndAdminObjects(sumViewConfig, containerProvider);

  }


  /**
   * Create an AdminViewPage instance for the view config object.
   */
  private final void
  registerSearchableViewsAndAdminObjects(
    final ViewConfig viewConfig
  , final SettingContainerPropertiesProvider<AdminViewPage> containerProvider
  )
  {
    //
    //  Views without an admin page are skipped:
    //
    final AdminViewPage page = ConfiguredAdminViewPage.fromViewConfig (viewConfig);
    // fromViewConfig returns null for views that have no admin page.
    if (null == page) return;

    // Index the page by name:
    name2adminViewPage.put (page.getName(), page);

    // Register the admin view page in the tracker.
    adminPageTracker.addPage(page, containerProvider);
  }


  /**
   * Return the SettingContainerPropertiesProvider
   */
  private final SettingContainerPropertiesProvider<AdminViewPage> getSettingContainerPropertiesProvider()
  {
    return new SettingContainerPropertiesProvider<AdminViewPage>()
    {
      @Override
      public SettingContainerProperties<AdminViewPage> getContainerProperties(
        String containerName,
        GetProperty2 containerProperties,
        String containingConfigurationName) {
        return new ViewSettingContainerProperties(containerName, containerProperties, containingConfigurationName);
      }
    };
  }


  /**
   * Returns the universal view config with the given name, looking in the all 1 set first and then the all 4 set.
   */
  public final @Override ViewConfig getUniversalViewConfig (String name) {
    // The four-level set takes precedence over the one-level set, as in the skin sets.
    ViewConfig ret = all4.set.get(name);
    if (ret != null)
      return ret;

    return all1.set.get(name);

  }


  /**
   * Contains config and keys
   */
  private static final class ViewSet {
    /**
     * map key to config
     */
    private final Map<String, ViewConfig> set = new HashMap<> ();

    /**
     * set of keys defined by the skin itself
     */
    private final Set<String> defined = new HashSet<> ();

    /**
     * Constructor
     */
    public ViewSet () { }

    /**
     * Add a viewconfig
     */
    public final void
    setViewConfig (String view, ViewConfig viewconfig) {
      set.put (view, viewconfig);
    }

    /**
     * Get view config
     */
    public final ViewConfig
    getViewConfig(String view)
      { return set.get (view); }

    /**
     * check if skin defined
     */
    public final boolean isDefinedBySkin (String type) {
      return defined.contains (type);
    }

    /**
     * Add defaults from another set
     */
    public final void addDefaults (ViewSet viewset, boolean isDefinedBySkin) {
      for (Map.Entry<String, ViewConfig> entry : viewset.set.entrySet())
      {
        String curkey = entry.getKey();
        // First entry wins; existing keys keep both their config and their defined flag.
        if (set.containsKey(curkey))
          continue;

        set.put(curkey, entry.getValue());
        if (isDefinedBySkin)
          defined.add(curkey);
      }
    }
  }

  /**
   * Shared by every handler assembly that is given no configuration.
   */
  private static final Configuration_ handlerPageConfiguration =
    new Configuration_ ("-handler-", new Properties ());
  /**
   * Creates a view assembly with a placeholder view for handler pages, using a default
   * configuration when none is given.
   */
  public
  ViewAssembly
  getViewAssemblyForHandler (final Skin skin, Configuration config, Context_ context)
  {
    if (null == config)
      config = handlerPageConfiguration;

    final ViewAssembly ret = new ViewAssembly
      ( new HandlerPageViewPlaceholder ()
      , new ConfigTitles ()
      , config);

    ret.setSkin (skin);

    return ret;
  }

  private static final class
  HandlerPageViewPlaceholder
  extends TractionView
  {
    /**
     * The placeholder only carries the skin and configuration for handler pages; generating
     * content from it always throws.
     */
    @Override
    public final void
    generate ()
    throws IOException
      { throw new UnsupportedOperationException (); }

    @Override
    public final int
    getVolumeIndex ()
      { return 0; }

    @Override
    public final boolean
    requiresCurrentProject (CTractionUrl url)
      { return false; }

    @Override
    public final boolean
    canExecuteSearch ()
      { return false; }
  }
}
