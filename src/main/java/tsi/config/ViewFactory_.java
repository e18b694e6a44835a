package tsi.config;

import com.google.common.annotations.VisibleForTesting;
import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.GenericNotFoundMessageException;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.Plugin;
import com.bralatix.sdk.config.ViewFactory;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.settings.SettingContainerProperties;
import com.bralatix.sdk.settings.SettingContainerPropertiesProvider;
import com.bralatix.sdk.skin.Skin;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.Tip;
import com.bralatix.sdk.view.TractionView;
import com.bralatix.sdk.view.ViewAction;
import com.bralatix.sdk.view.ViewActionDisplay;
import com.bralatix.sdk.view.ViewActionHandler;
import com.bralatix.sdk.view.ViewCompleteException;
import com.tractionsoftware.commons.util.CollectionsUtil;

import core.traction.sdk.view.NoMatchingDaemonException;
import core.traction.sdk.view.NoMatchingListenerException;
import core.traction.sdk.view.NoMatchingSkinException;
import core.traction.sdk.view.NoMatchingViewException;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;

import tsi.admin.ServerAdmin;
import tsi.rs.RsBatchTester;
import tsi.rs.RsProcessor;
import tsi.sdk.Context_;
import tsi.sdk.settings.AdminPageTracker;
import tsi.sdk.view.AbstractViewAssembly;
import tsi.sdk.view.HandlerPageViewAssembly;

/**
 * Instances of this class vend views and view configurations.
 * <br><br>
 * The view configurations are read from the client/language/theme/style
 * directories of the configuration's views directory, and the skins and
 * digest skins are then each given the set of views from the directories
 * they list.
 */
public final class ViewFactory_ extends AbstractViewFactory<OrdinaryViewConfig> implements ViewFactory {

    /**
     * @param	configDirectoryPath	The path of the configuration directory
     * @return	An initialized ViewFactory_
     */
    public static final ViewFactory_ createInstance(String configDirectoryPath) {
	return new ViewFactory_(configDirectoryPath);
    }


    /**
     * This is the portion of the path from the config directory to the directories containing the view configurations.
     */
    public static final String VIEWS_DIR = "views";

    /**
     * The directory of the views shared by all clients.
     */
    public static final String VIEWS_ALL_1_DIR = "/views/all";
    
    /**
     * The directory of the views shared by all clients, languages, themes and styles.
     */
    public static final String VIEWS_ALL_4_DIR = "/views/all/all/all/all";


    /**
     * Key = client.theme.lang.style.view (lower case), value = the view configuration.
     */
    private final Map<String, OrdinaryViewConfig> allViewsWithFastLookup = new HashMap<String, OrdinaryViewConfig>();
    

    /* Nested by client, language, theme, style and view name.
     * example query = getValue(getValue(getValue(getValue(getValue(clientsInThisConfig,
     * 	currentClient), currentLang), currentTheme), currentStyle), viewName);
     */
    private final Map<String, Map<String, Map<String, Map<String, Map<String, OrdinaryViewConfig>>>>> clientsInThisConfig = new HashMap<String, Map<String, Map<String, Map<String, Map<String, OrdinaryViewConfig>>>>>();

    
    /** The class used for ordinary view configurations */
    private volatile Class<? extends OrdinaryViewConfig> viewConfigClass;

	
    /**
     * @key=	View Name
     * <br> For every name in this set, there exists the "forceallprojects" property.
     */
    private final Set<String> allProjectsViews = new HashSet<String>();

    
    /**
     * @key=	Skin key (prefixed skin name)
     * @value=	The views available to the skin.
     */
    private final Map<String, ViewSet> skinSets = new ConcurrentHashMap<String, ViewSet>();
    
    
    /**
     * @key=	View directory path
     * @value=	List of views in the directory
     */
    private final Map<String, ViewSet> pathSets = new ConcurrentHashMap<String, ViewSet>();

    
    // /views/all
    private ViewSet all1 = new ViewSet();
    
    
    // /views/all/all/all/all
    private ViewSet all4 = new ViewSet();


    /**
     * @key=	The full name of the admin view page.
     */
    private final Map<String, AdminViewPage> name2adminViewPage = new HashMap<String, AdminViewPage>();
    private final AdminPageTracker<AdminViewPage> adminPageTracker = AdminPageTracker.createInstance();
    
    public ViewFactory_(String configDirectoryPath) {
	super(configDirectoryPath);

	BootstrapConfiguration_ bootstrapConfig = BootstrapConfiguration_.getInternalInstance();
	// The view config class has to be set before any directory is read, because
	// getDefaultViewConfigClass returns it while the configurations are being created.
	setViewConfigClass(bootstrapConfig);
	
	// get all of the client directories within this configuration's views directory.
	ConfigDir clientdirs[] = ConfigurationUtils.getDirectories(configDirectoryPath + File.separator + VIEWS_DIR);
	for(ConfigDir curclient: clientdirs) { //Client iteration loop
	    // create a store for the languages inside this client
	    Map<String, Map<String, Map<String, Map<String, OrdinaryViewConfig>>>> langsInThisClient = new HashMap<String, Map<String, Map<String, Map<String, OrdinaryViewConfig>>>>();

	    ConfigDir langdirs[] = ConfigurationUtils.getDirectories(curclient);
	    for(ConfigDir curlang: langdirs) { //Lang iteration loop
		// create a store for the themes that will be in this language
		Map<String, Map<String, Map<String, OrdinaryViewConfig>>> themesInThisLang = new HashMap<String, Map<String, Map<String, OrdinaryViewConfig>>>();

		ConfigDir themedirs[] = ConfigurationUtils.getDirectories(curlang);
		for(ConfigDir curtheme: themedirs) { //Theme iteration loop
		    // create a store for the styles that will be in this theme
		    Map<String, Map<String, OrdinaryViewConfig>> stylesInThisTheme = new HashMap<String, Map<String, OrdinaryViewConfig>>();

		    ConfigDir styledirs[] = ConfigurationUtils.getDirectories(curtheme);
		    for(ConfigDir curstyle: styledirs) { //Style iteration loop
			// create a store for the views we will find in this style
			Map<String, OrdinaryViewConfig> viewsInThisStyle = new HashMap<String, OrdinaryViewConfig>();
			
			// Create the view configurations for this directory
			createOrdinaryViewConfigs(curstyle.path, viewsInThisStyle);
			
			// If this style has any views!
			if(!viewsInThisStyle.isEmpty()) {
			    
			    // Add the named style to this theme.
			    stylesInThisTheme.put(curstyle.getName(), viewsInThisStyle);
			    
			    // Register each view for fast lookup
			    for(OrdinaryViewConfig vc: viewsInThisStyle.values()) {
	    		    storeView(curclient.getName(), curtheme.getName(), curlang.getName(), curstyle.getName(), vc.getName(), vc);
			    }
			}
		    } //Style iteration loop
		    
		    // If this theme has any styles
		    if(!stylesInThisTheme.isEmpty()) {
			// Add in that theme's styles to the list of themes in this language
			themesInThisLang.put(curtheme.getName(), stylesInThisTheme);
		    }
		} //Theme iteration loop
		
		// If this language has any themes
		if(!themesInThisLang.isEmpty()) {
		    // Add in that language's themes to the list of languages in this client.
		    langsInThisClient.put(curlang.getName(), themesInThisLang);
		}
	    } //Lang iteration loop
	    
	    // If this client has any languages
	    if(!langsInThisClient.isEmpty()) {
		// Put all the languages for this client into the grouping of all the clients for this configuration
		clientsInThisConfig.put(curclient.getName(), langsInThisClient);
	    }
	} //Client iteration loop
	
	// The universal sets have to exist before the skin loops, because addViewsFromSkin merges all4
	// and all1 into every skin's set. Loading them through getViewSet also places them in
	// pathSets, so a skin that lists the same path shares the same objects.
	all1 = getViewSet(configDirectoryPath + "/" + VIEWS_DIR + "/all", Debug.err);
	all4 = getViewSet(configDirectoryPath + VIEWS_ALL_4_DIR, Debug.err);
	

	// The normal skins and the digest skins are returned by two separate calls.
	List<Skin> skins = initSkinFactory().getAllSkins();
	
	for(Skin skin: skins) {
    	    addViewsFromSkin(skin, Debug.err);
	}
	
	// digesters, too!
	List<Skin> digests = initDigestFactory().getAllSkins();

	for(Skin digest: digests) {
    	    addViewsFromSkin(digest, Debug.err);
	}
	
	// This must come after both skin loops; see cleanupAfterSkinProcessing.
	cleanupAfterSkinProcessing();
	
	// This runs last because it reads the finished all4 and all1 sets. Only views from those two
	// directories become admin pages.
	registerSearchableViewsAndAdminObjects();
	}
    
	@Override
	public final TractionView getView(Context context, Skin skin, String viewType) {
	    return getViewAssembly((Context_)context, skin, viewType).getView();
	}
	@Override
	public final Configuration getViewConfiguration(Skin skin, String viewType) {
	    return getOrdinaryViewConfig(skin, viewType).getConfiguration();
	}
    @Override
    public final ViewActionDisplay getViewActionDisplay(Context context, String actionName) {
        ActionFactory actionFactory = ConfigurationManager.getActionFactory();
        ViewAction action = actionFactory.getAction(actionName);
        // An unknown action name gives null here instead of an exception.
        if(action == null) {
            return null;
        }
        return actionFactory.createAndInitActionDisplay(action, context, null);
    }
	@Override
	public final ViewActionHandler getViewActionHandler(Context context, String actionName) {
	    return ConfigurationManager.getActionFactory().createActionHandler(context, actionName);
	}
    @Override
    public final List<Tip> getTips(String type) {
        return ConfigurationManager.getTipFactory().getTips(type);
    }
	

	@Override
	public boolean isGwtView(String skin, String type) {
	    skin = "s_" + skin;
	    ViewSet set = skinSets.get(skin);
	    if(set != null) {
		OrdinaryViewConfig vc = set.getViewConfig(type);
		if(vc != null) {
		    Configuration config = vc.getConfiguration();
		    // A view the skin lacks, or a skin with no set, gives false here and null in
		    // getGwtState.
		    return SimpleProperties.loadBoolean(config, "gwtview", false);
		}
	    }
		
	    return false;
	}
	
	@Override
	public String getGwtState(String skin, String type) {
	    skin = "s_" + skin;
	    ViewSet set = skinSets.get(skin);
	    if(set != null) {
		OrdinaryViewConfig vc = set.getViewConfig(type);
		if(vc != null) {
		    Configuration config = vc.getConfiguration();
		    return SimpleProperties.loadString(config, "gwtstate", null);
		}
	    }
		
	    return null;
	}
	@Override
	public boolean isDefinedBySkin(String skin, String type) {
	    skin = "s_" + skin;
	    ViewSet set = skinSets.get(skin);
	    if(set != null) {
		return set.isDefinedBySkin(type);
	    }	
	    return false;
	}

    /**
     * Tells if the named view type is treated specially as a 
     * "All Projects" view.  This method differentiates these 
     * views according to the presence or absence of the 
     * "forceallprojects" property. 
     * 
     * @param viewtype
     *                Name of the view type in question.
     *                
     * @return true if this view type is flagged as a 
     * "forced all projects" view.
     */
    public final boolean isAllProjectsView(String viewtype) {
	// A null view type is never an All Projects view.
	if(viewtype == null) {
	    return false;
	}
	return allProjectsViews.contains(viewtype);
    }
    
	/**
	 * Gets the view assembly for the given skin and view type.
	 * 
	 * @return The view assembly.
	 * 
	 * @exception core.traction.sdk.view.NoMatchingViewException
	 *                If no such configuration exists.
	 *                
	 * @param	ctx		The context of the request
	 */
	public final AbstractViewAssembly<?> getViewAssembly(Context_ ctx, Skin skin, String viewType) {
	    AbstractViewAssembly<?> ret = null;
	    CTractionUrl url = ctx.getUrl();
	    String listener = url.getParameter("listener");
	    String daemon = url.getParameter("daemon");
	    // A listener or daemon parameter skips the skin's view set entirely and goes straight to
	    // the listener or daemon lookup.
	    if(listener == null && daemon == null) {
		ViewSet set = skinSets.get(skinkey(skin));
		if(set != null) {
		    OrdinaryViewConfig vc = set.getViewConfig(viewType);
		    if(vc != null) {
			ret = createViewAssembly(ctx, skin, vc);
		    }
		} else {
		    // When the skin has no view set, the lookup goes by the skin's client, theme, language
		    // and style, which URL parameters may override. If that lookup fails it throws, so the
		    // universal fallback below is not reached on this path.
		    ret = getViewAssemblyOld(ctx, skin, viewType);
		}
		if(ret == null) {
		    OrdinaryViewConfig vc = getUniversalViewConfig(viewType);
		    if(vc != null) {
			ret = createViewAssembly(ctx, skin, vc);
		    }
		}
		// If this skin doesn't have the view type, and the view is a gwt view
		// then default to the home view assembly
		if(ret == null && skin.isGwtView(viewType) && !"home".equals(viewType)) {
		    ret = getViewAssembly(ctx, skin, "home");
		}
		
		if(ret == null) {
		    throw new NoMatchingViewException(viewType, skin.getName());
		}
	    } else {
		ret = getViewAssemblyOld(ctx, skin, viewType);
	    }
	    return ret;	
	}

	public final OrdinaryViewConfig getOrdinaryViewConfig(Skin skin, String viewType)
	throws NoMatchingViewException {
	OrdinaryViewConfig ret = null;
	ViewSet set = skinSets.get(skinkey(skin));
	if(set != null) {
	    ret = set.getViewConfig(viewType);
	}
	if(ret == null) {
	    ret = getUniversalViewConfig(viewType);
	}
	// If this skin doesn't have the view type, and the view is a gwt view
	// then fall back to the "home" view config
	if(ret == null && skin.isGwtView(viewType) && !"home".equals(viewType)) {
	    ret = getOrdinaryViewConfig(skin, "home");
	}
	if(ret == null) {
	    throw new NoMatchingViewException(viewType, skin.getName());
	}
	return ret;
	}
	/**
	 * <p>Returns the view assembly for the listener, the daemon, or the view
	 * type, using the skin's client, theme, language and style unless the URL
	 * overrides them.
	 * 
	 * @param	ctx	The context can contain a listener name and possible overrides
	 * @param	skin	The skin to use as the basis for the view to use
	 * @param	view	The view type name that we're looking for in the skin
	 */
	private final AbstractViewAssembly<?> getViewAssemblyOld(Context_ ctx, Skin skin, String view) {
	    String client = skin.getClient();
	    String theme = skin.getTheme();
	    String lang = skin.getLanguage();
	    String style = skin.getStyle();
	    
	    CTractionUrl url = ctx.getUrl();
	    String listener = url.getParameter("listener");
	    String daemon = url.getParameter("daemon");
	    // URL parameters override the skin's settings for ordinary views
	    if(listener == null && daemon == null) {
		String client_param = url.getParameter("client");
		if(client_param != null) {
		    client = client_param;
		}

		String theme_param = url.getParameter("theme");
		if(theme_param != null) {
		    theme = theme_param;
		}

		String lang_param = url.getParameter("lang");
		if(lang_param != null) {
		    lang = lang_param;
		}
		
		String style_param = url.getParameter("style");
		if(style_param != null) {
		    style = style_param;
		}
	    }

	    // Now go on to locate the ViewConfig
	    try {
		return getViewAssembly(ctx, skin, listener, daemon, view, client, theme, lang, style);
	    } catch(NoMatchingViewException e) {
		// When the skin is the "none" skin, a missing view is reported as a missing skin instead.
		if(skin.isNone()) {
		    throw new NoMatchingSkinException(skin.getName());
		} else {
		    throw e;
		}
	    }
	}

	@VisibleForTesting
	AbstractViewAssembly<?> getViewAssembly(Context_ ctx, Skin skin,
		String listener, String daemon, String view, String client,
		String theme, String lang, String style)
		{
	    return getViewAssembly(ctx, skin, listener, daemon, view, client, theme, lang, style, false);
		}
	@VisibleForTesting
	AbstractViewAssembly<?> getViewAssembly(Context_ ctx, Skin skin,
		String listener, String daemon, String view, String client,
		String theme, String lang, String style, boolean allowLookupForTesting)
		{
	    Debug.view.println("Looking up view: listener=" + listener + " view=" + view, " client=", client, " theme=", theme, " lang=", lang, " style=", style);
	    
	    return createViewAssembly(ctx, skin, getViewConfig(ctx, listener, daemon, view, client, theme, lang, style, allowLookupForTesting));
		}

	private final ViewConfig getViewConfig(Context_ ctx, String listener, String daemon, String view, String client, String theme, String lang, String style, boolean allowLookupForTesting) {
	    if(listener != null) {
		checkAllowListenerLookupX(ctx, allowLookupForTesting);
		
		return getListenerViewConfig(listener, ctx);
	    } else if(daemon != null) {
		checkAllowDaemonLookupX(ctx, allowLookupForTesting);
		
		return getDaemonViewConfig(daemon, ctx);
	    } else {
		return getOrdinaryViewConfig(view, client, theme, lang, style, ctx);
	    }
	}
	
	private final void checkAllowListenerLookupX(Context_ ctx, boolean allowLookupForTesting) {
	    // Passing true skips the debugging and self-induced checks. Only the test-visible overload
	    // passes true; getViewAssemblyOld always passes false.
	    if(allowLookupForTesting) {
		// Tests can run event listeners without self-induced requests or event debugging enabled
		return;
	    }
	    
	    // Listeners may only be invoked from URLs when event debugging is enabled
	    if(!ctx.req.isSelfInduced() && !Debug.event.enabled()) {
		// Server admins get an explanation. Everyone else gets a plain not-found response, so that
		// the listener is not revealed to them.
		if(ctx.getSecurityManager().checkServerAdminQ()) {
		    throw new MessageException(
			"Listeners may only be invoked via URLs when event "+ 
			"debugging is enabled. This can be done from the server settings > Server Files page.");
		} else {
		    throw new GenericNotFoundMessageException(i18n.core("HTTP_NOT_FOUND"));
		}
	    }
	}
	
	private final void checkAllowDaemonLookupX(Context_ ctx, boolean allowLookupForTesting) {
	    if(allowLookupForTesting) {
		// Tests can run daemons without self-induced requests or daemon debugging enabled
		return;
	    }
	    
	    // Daemons may only be invoked from URLs when daemon debugging is enabled
	    if(!ctx.req.isSelfInduced() && !Debug.daemon.enabled()) {
		// Server admins get an explanation. Everyone else gets a plain not-found response, so that
		// the daemon is not revealed to them.
		if(ctx.getSecurityManager().checkServerAdminQ()) {
		    throw new MessageException(
			"Listeners may only be invoked via URLs when daemon "+ 
			"debugging is enabled. This can be done from the server settings > Server Files page.");
		} else {
		    throw new GenericNotFoundMessageException(i18n.core("HTTP_NOT_FOUND"));
		}
	    }
	}

	private final ListenerConfig getListenerViewConfig(String listener, Context_ ctx) {
	    ListenerConfig lc = ConfigurationManager.getEventListenerFactory().getListenerConfig(listener);
	    
	    if(lc != null) {
		// ViewCompleteException ends the request without rendering the listener when the journal
		// or license it requires is missing.
		if(lc.requiresCurrentJournal() && !ServerAdmin.hasCurrentJournal()) {
		    Debug.event.println("Short-circuiting generation of the event listener for ", lc, " because there is no current journal.");
		    throw new ViewCompleteException();
		}
		
		if(lc.requiresCurrentLicense() && !ServerAdmin.getLicenseInfo().isOK()) {
		    Debug.logWarning("The " + listener + " event listener requires a valid, non-expired license. This server's license is missing, invalid or expired.");
		    
		    throw new ViewCompleteException();
		}
		
		// If this request was not self-induced then add a synthetic event context
		if(!ctx.req.isSelfInduced()) {
		    ctx.req.fakeEventContext(ctx);
		}
	    } else {
		//If we were unable to look that up, chuck a wobbly
		Debug.logWarning("Failed to find listener named '" + listener + "'.");
		throw new NoMatchingListenerException(listener);
	    }
	    return lc;
	}
	
	private final DaemonConfig getDaemonViewConfig(String daemon, Context_ ctx) {
	    DaemonConfig dc = ConfigurationManager.getDaemonFactory().getDaemonConfig(daemon);
	    
	    if(dc != null) {
		return dc;
	    }
	    
	    // If we were unable to look that up, blow an error:
	    Debug.logWarning("Failed to find daemon named '" + daemon + "'.");

	    throw new NoMatchingDaemonException(daemon);
	}
	

	/**
	 * Looks up the ordinary view configuration for the view type, client,
	 * theme, language and style, falling back to the universal view
	 * configurations.
	 */
	private final OrdinaryViewConfig getOrdinaryViewConfig(String view, String client, String theme, String lang, String style, Context_ ctx) {
	    // A null view type means "home". Other names are lower-cased so they match keys that were
	    // stored in lower case.
	    if(view == null) {
		Debug.logWarning("No view type name requested from getNormalViewConfig. Using default view type home.");
		view = "home";
	    } else {
		view = view.toLowerCase();
	    }
	    
	    // StringUtils.lowerCase returns null for null input, so a missing client, theme, language
	    // or style becomes the text "null" in the key and fails the lookup instead of throwing
	    // here.
	    client = StringUtils.lowerCase(client);
	    theme = StringUtils.lowerCase(theme);
	    lang = StringUtils.lowerCase(lang);
	    style = StringUtils.lowerCase(style);
	    
	    OrdinaryViewConfig vc = null;
	    
	    try {
		// The flat map is tried first because it answers in one lookup. slowResolve walks the same
		// data, so it only finds a view the flat map lacks if the two structures disagree.
		vc = fastLookup(view, client, theme, lang, style);

		if(vc == null) {
		    vc = slowResolve(view, client, theme, lang, style);
		}
	    } catch(Exception e) {
		Debug.config.printStackTrace(e);
	    }
	    
	    // look for a universal view configuration
	    if(vc == null) {
		vc = getUniversalViewConfig(view);
	    }
	    if(vc != null) {
		return vc;
	    } else {
		throw new NoMatchingViewException(view, client, theme, lang, style);  
	    }
	}

	public final OrdinaryViewConfig getUniversalViewConfig(String name) {
	    // check through all the universal view definitions:
	    OrdinaryViewConfig ret = all4.set.get(name);
	    if(ret != null) {
		return ret;
	    }
	    return all1.set.get(name);
	}
	
	
	private final AbstractViewAssembly<?> createViewAssembly(Context_ ctx, Skin skin, ViewConfig vc) {
	    // A null config fails here with a clear message, instead of failing on the method call
	    // below.
	    Objects.requireNonNull(vc, "ViewConfig");
	    return vc.createViewAssembly(ctx, skin);
	}
	
	private final OrdinaryViewConfig fastLookup(String view, String client, String theme, String lang, String style) {
	    String key = hashKey(view, client, theme, lang, style);
	    
	    return allViewsWithFastLookup.get(key);
	}
	
	private final String hashKey(String view, String client, String theme, String lang, String style) {
	    // The key is lower-cased as a whole, so storing and looking up agree even when the
	    // directory names differ in case. The order is client, theme, lang, style, view, for
	    // example "c.t.l.s.home"; fastLookup and storeView both build keys only through this
	    // method.
	    return (client + "." + theme + "." + lang + "." + style + "." + view).toLowerCase();
	}
	
	private final OrdinaryViewConfig slowResolve(String view, String client, String theme, String lang, String style) {
	    // The maps are nested client, language, theme, style, view, which is not the
	    // client.theme.lang.style order of the flat key. Any level that is missing makes getValue
	    // throw a ConfigurationException, which the caller catches before falling back to the
	    // universal views.
	    Map<String, Map<String, Map<String, Map<String, OrdinaryViewConfig>>>> langsInThisClient = getValue(clientsInThisConfig, client);
	    
	    Map<String, Map<String, Map<String, OrdinaryViewConfig>>> themesInThisLang = getValue(langsInThisClient, lang);
	    
	    Map<String, Map<String, OrdinaryViewConfig>> stylesInThisTheme = getValue(themesInThisLang, theme);

	    Map<String, OrdinaryViewConfig> viewsInThisStyle = getValue(stylesInThisTheme, style);

	    return getValue(viewsInThisStyle, view);
	}
	
	private final <T> T getValue(Map<String, T> map, String key) {
	    T ret = map.get(key);
	    
	    if(ret == null) {
		throw new ConfigurationException("The view configuration " +
			"'" + key + "' could not be located.");
	    }
	    
	    return ret;
	}

	/**
	 * @return The view configuration class defined for this factory:
	 * 	OrdinaryViewConfig.class
	 */
	@Override
	protected final Class<OrdinaryViewConfig> getViewConfigSuperClass() {
	    return OrdinaryViewConfig.class;
	}
	@Override
	protected final Class<? extends OrdinaryViewConfig> getDefaultViewConfigClass() {
	    return viewConfigClass;
	}
	
	private final void setViewConfigClass(BootstrapConfiguration_ bootstrapConfig) {
	    // try to figure out the view config class, but be okay with just the 
	    // base OrdinaryViewConfig if we can't
	    Plugin classic = bootstrapConfig.getPluginFactory().getPlugin("com.bralatix.classic");
	    if (classic != null && bootstrapConfig.getPluginFactory().isEnabled(classic)) {
		// check that this plugin can be resolved
		try {
		    // Throwable is caught so that a missing or broken plug-in class, which raises a
		    // LinkageError rather than an Exception, still falls back to the base class.
		    viewConfigClass = Class.forName("tsi.config.ClassicViewConfig").asSubclass(OrdinaryViewConfig.class);
		} catch (Throwable e) {
	        	Debug.logSevere(e, "Unable to resolve ClassicViewConfig from com.bralatix.classic plug-in");
		}
	    }
	    
	    // if the config class has not been set yet, use the base class
	    if (viewConfigClass == null) {
		viewConfigClass = OrdinaryViewConfig.class;
	    }
	}
	
	/**
	 * Registers the view configuration for fast lookup.
	 * 
	 * @param	curclient
	 * @param	curtheme
	 * @param	curlang
	 * @param	curstyle
	 * @param	curview
	 * @param	viewconfig
	 */
	private final void storeView(String curclient, String curtheme, String curlang, String curstyle, String curview, OrdinaryViewConfig viewconfig) {
		String key;

		// Parameters are passed in hashKey's order (view first), not in this method's order, so
		// that the key matches what fastLookup builds.
		key = hashKey(curview, curclient, curtheme, curlang, curstyle);
		
		allViewsWithFastLookup.put(key, viewconfig);
	}
	
	
	/**
	 * Gets the skin factory.
	 * 
	 * @return The skin factory.
	 */
	private static final NormalSkinFactory initSkinFactory() {
	    return BootstrapConfiguration_.getInternalInstance().getNormalSkinFactory();
	}
	
	/**
	 * Gets the skin factory for use with digests.
	 * @return The skinfactory.
	 */
	private static final DigestSkinFactory initDigestFactory() {
	    return BootstrapConfiguration_.getInternalInstance().getDigestSkinFactory();
	}
	
	
	public HandlerPageViewAssembly getViewAssemblyForHandler(Context_ ctx,
		Configuration handlerPageViewConfig)
	{
		// The handler page always uses the skin the chooser selects for "home".
		return HandlerPageViewAssembly.createInstance(ctx, handlerPageViewConfig, ctx.getSkinChooser().getSkin(ctx, "home"));
	}	

	
	/**
	 * This method takes a skin (normal or digest skin) and resolves the set
	 * of its views from the view directories it lists, followed by the
	 * universal views.
	 * 
	 * @param	skin	A skin
	 * @param	errorStream	The stream for errors
	 */
	private final void addViewsFromSkin(Skin skin, PrintWriter errorStream) {
		String views = skin.getViews();
		
		// Skins that list no view directories get no entry in skinSets. getViewAssembly then takes
		// the client/theme/lang/style path through getViewAssemblyOld.
		if(views != null) { // Only if Skin needs to define view sets, 
			ViewSet skinSet = new ViewSet();
			ArrayList<String> viewDirectories = new ArrayList<String>();
			NativeTypeConversion.string2list(views, viewDirectories);

			for(String path: viewDirectories) {
				ViewSet pathSet = getViewSet(path, errorStream);
				// Directories are applied in the order the skin lists them. addDefaults never
				// replaces a name, so the first directory that defines a view wins, and those
				// views are marked as defined by the skin.
				skinSet.addDefaults(pathSet,true);
			}
			// The universal sets are added last with insert=false, so they only fill gaps and are
			// never reported by isDefinedBySkin. all4 is added before all1, so all4 wins when both
			// define a name.
			skinSet.addDefaults(all4, false);
			skinSet.addDefaults(all1, false);
			skinSets.put(skinkey(skin), skinSet);
		}
	}
	
	private final String skinkey(Skin skin) {
	    // Normal and digest skins are keyed with different prefixes so that a digest and a normal
	    // skin with the same name do not overwrite each other. The isGwtView, getGwtState and
	    // isDefinedBySkin lookups add the "s_" prefix themselves, so they only ever see normal
	    // skins.
	    return skin.isDigest() ? "d_" + skin.getName() : "s_" + skin.getName();
	}
	
	/**
	 * @param	path			Path of the view directory
	 * @param	errorStream	The stream for errors
	 *
	 * @effects	pathSets will get values added to it when we run into new directories.
	 * @return	The views of the directory
	 */
	private final ViewSet getViewSet(String path, PrintWriter errorStream) {
		// Parsed directories are cached here so that skins sharing a directory share one ViewSet.
		// The cache is emptied after all skins have been processed.
		ViewSet ret = pathSets.get(path);
		
		if(ret == null) {
			ret = new ViewSet();
			createOrdinaryViewConfigs(path, ret.set);
			
			// Also register each view whose name contains '_' under the
			// name with the underscores replaced by slashes.
			for(OrdinaryViewConfig viewConfig: new ArrayList<OrdinaryViewConfig>(ret.set.values())) {
				String name = viewConfig.getName();
				String nameWithSlashes = name.replace('_','/');
				if(nameWithSlashes.equals(name)) {
					continue;
				}
				
				ret.set.put(nameWithSlashes, viewConfig);
			}
			
			pathSets.put(path, ret);
		}
		return ret;
	}
	/**
	 * This method creates all the view configuration objects for a directory
	 * of views, notes the "forceallprojects" views and adds their search keywords.
	 * 
	 * @param	directoryPath	The directory of view files
	 * @param	results		Receives the view configurations by name
	 */
	private final void createOrdinaryViewConfigs(String directoryPath, Map<String, OrdinaryViewConfig> results) {
		createViewConfigs(directoryPath, results);
		
		for(OrdinaryViewConfig vc: results.values()) {
			// allProjectsViews only ever grows, so a name flagged in any directory counts for
			// every view of that name.
			if(SimpleProperties.loadBoolean(vc.getConfiguration(), "forceallprojects", false)) {
				allProjectsViews.add(vc.getName());
			}
			
			addRsKeywordsForViewConfiguration(vc);
		}
	}
	
	/**
	 * <p>Reads the "rskeywords" property from the view configuration (a list of
	 * strings) and adds a keyword search for the terms with the field "type" and
	 * the name of the view configuration.
	 * <br><b>note: not during batch testing!</b>
	 *  
	 * @param	vc	A view configuration
	 */
	private final void addRsKeywordsForViewConfiguration(OrdinaryViewConfig vc) {
	    // Search keywords are not registered while batch testing runs.
	    if(RsBatchTester.RUNNING){
		return;
	    }
	    
	    List<String>  rskeywords= SimpleProperties.loadList(vc.getConfiguration(), "rskeywords");
	    if(CollectionsUtil.isNullOrEmpty(rskeywords)) {
		return;
	    }
	    
		RsProcessor.insertSimpleKeyword(rskeywords.toArray(new String[rskeywords.size()]), "type", vc.getName());
	}
	
	private final void cleanupAfterSkinProcessing() {
		// This runs only after every skin and digest has been processed. Clearing it earlier would
		// make later skins parse the same directories again into separate objects.
		pathSets.clear();
	}
	
	/** Gets the admin view page with the given full name */
	public final AdminViewPage getAdminViewPage(String fullName) {
	    return name2adminViewPage.get(fullName);
	}	
	
	/** Tracks admin pages by the setting container type they provide settings
	 containers for. */
    public final AdminPageTracker<AdminViewPage> getAdminPageTracker() {
	return adminPageTracker;
    }
	
	/**
	 * Registers the admin view pages of the view configurations from the
	 * /views/all/all/all/all and /views/all directories.
	 */
	private final void registerSearchableViewsAndAdminObjects() {
	    SettingContainerPropertiesProvider<AdminViewPage> containerProvider = getSettingContainerPropertiesProvider();
	    
	    for(OrdinaryViewConfig viewConfig: all4.set.values()) {
		registerSearchableViewsAndAdminObjects(viewConfig, containerProvider);
	    }
	    for(OrdinaryViewConfig viewConfig: all1.set.values()) {
		registerSearchableViewsAndAdminObjects(viewConfig, containerProvider);
	    }
	}
	
	private final void registerSearchableViewsAndAdminObjects(OrdinaryViewConfig viewConfig, SettingContainerPropertiesProvider<AdminViewPage> containerProvider) {
	    AdminViewPage page = ConfiguredAdminViewPage.fromViewConfig(viewConfig);
	    // A view config that yields no admin page is skipped and is not registered anywhere.
	    if(page == null) {
		return;
	    }
	    
	    // first we keep a map that lets us get this page by name
	    name2adminViewPage.put(page.getName(), page);
	    
	    adminPageTracker.addPage(page, containerProvider);
	}

	/**
	 * @return A provider that delivers setting container properties for
	 * setting containers provided by the views themselves.
	 */
	private final SettingContainerPropertiesProvider<AdminViewPage> getSettingContainerPropertiesProvider() {
	    return new SettingContainerPropertiesProvider<AdminViewPage>() {

		@Override
		public SettingContainerProperties<AdminViewPage> getContainerProperties(String containerName,
			GetProperty containerProperties, String containingConfigurationName) {
		    return new ViewSettingContainerProperties(containerName, containerProperties, containingConfigurationName);
		}
	    };
	}
	private final class ViewSettingContainerProperties extends SettingContainerProperties<AdminViewPage> {
	    
	    private ViewSettingContainerProperties(String alias,
		    GetProperty containerProperties, String configName) {
		super(alias, containerProperties, configName);
	    }
	    
	    /** Gets this object's containing page */
	    @Override
	    public AdminViewPage getContainingPage() {
		// The owning page is found by the configuration name, through the map that
		// registerSearchableViewsAndAdminObjects fills.
		return ViewFactory_.this.getAdminViewPage(getContainingConfigurationName());
	    }
	    
	}
		/**
		 * Representation of a set of views, by view type name.
		 */
		private static final class ViewSet {
			
			/**
			 * @key(String)	The view type name
			 * @value(OrdinaryViewConfig)	The view configuration
			 */
			private final Map<String, OrdinaryViewConfig> set = new HashMap<String, OrdinaryViewConfig>();

			/**
			 * @key(String)	View Name
			 * The names of the views defined by the skin itself.
			 */
			private final Set<String> defined = new HashSet<String>();

			/**
			 * Creates an empty view set
			 */
			public ViewSet() {
				super();
			}
			
			/**
			 * Gets the configuration for the specified view 
			 * @param	view		View configuration name
			 * @return	The configuration object, else null
			 */
			public final OrdinaryViewConfig getViewConfig(String view) {
				return set.get(view);
			}
			
			/**
			 * Checks whether the view was defined by the skin
			 * @param	type	The view name
			 */
			public final boolean isDefinedBySkin(String type) {
				return defined.contains(type);
			}
			
			/**
			 * Adds the views of the given set that this set does not
			 * have yet.
			 * 
			 * @param	possible	The view set to take the views from
			 * @param	insert	Whether the added views count as defined by the skin
			 */
			public final void addDefaults(ViewSet possible, boolean insert) {
				for(Map.Entry<String, OrdinaryViewConfig> entry: possible.set.entrySet()) {
					String curkey = entry.getKey();
					
					// Entries already present are kept, so whichever set is added first takes
					// precedence.
					if(set.containsKey(curkey)) {
						continue;
					}
					else{
						set.put(curkey, entry.getValue());
						// The insert flag separates the skin's own directories from the universal
						// defaults.
						if(insert) { // Don't mark views from the default configuration as defined by the skin.
								defined.add(curkey);
							}
					}
				}
			}
		}
	}
