/*
 * Loads view configuration files from a views directory tree nested as client, language, theme and
 * style, turning each properties file into a ViewConfig through createViewConfig and registering
 * it both under a flat dotted key and in nested per-level maps. Requests enter through
 * getViewAssembly, which takes skin parts from the Skin or the URL, picks a listener, daemon or
 * normal view configuration, and builds the assembly from either an SDL template or a view class.
 * Normal views are tried by flat key, then by walking the nested maps, then through the subclass's
 * universal fallback. init must run first, since it picks the ViewConfig class and fills every
 * lookup map.
 */
package tsi.config;

import com.google.common.annotations.VisibleForTesting;
import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Plugin;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.config.ViewFactory;
import com.bralatix.sdk.props.GetProperty2;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.CompiledTemplate;
import com.bralatix.sdk.skin.Skin;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.TractionView;
import com.bralatix.sdk.view.ViewAction;
import com.bralatix.sdk.view.ViewAssembly;
import com.bralatix.sdk.view.ViewCompleteException;

import core.traction.Engine;
import core.traction.sdk.view.NoMatchingDaemonException;
import core.traction.sdk.view.NoMatchingListenerException;
import core.traction.sdk.view.NoMatchingSkinException;
import core.traction.sdk.view.NoMatchingViewException;

import java.io.File;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import tsi.admin.ServerAdmin;
import tsi.rs.RsBatchTester;
import tsi.rs.RsProcessor;
import tsi.sdk.Context_;
import tsi.sdk.props.PropertiesGetPutProperty;
import tsi.sdk.sdl.SdlView;

/**
 * Reads the views configuration directory for view configuration files, and implements ViewFactory to return ViewConfig and ViewAssembly objects as requested.
 */
public abstract class ViewFactory_ implements ViewFactory {
	/**
	 * Subdirectory of the configuration directory that init scans; its child directories are
	 * treated as clients.
	 */
	public static final String VIEWS_DIR = "views";

	public static final String DEFAULT_TITLES = "com.bralatix.sdk.view.StandardTitles";

	public static final String TRACTION_VIEW = "tractionview";
	public static final String SDL = "sdl";
	public static final String TITLE_PROVIDER = "titleprovider";
	public static final String RS_KEYWORDS = "rskeywords";

	/**
	 * Parse the specified properties file into a ViewConfig object if appropriate.
	 * @return null upon a configuration error
	 */
	public static final <V extends ViewConfig> V parseViewPropertiesFile(Properties curprops, GetProperty2 rw, String filename, PrintWriter errorStream, Class<V> viewconfig_class) {
		// Returns null in three cases: no properties, the ViewConfig's own init returning false,
		// or any exception while creating or initializing it. Only the exception case writes to
		// errorStream; missing properties log a warning instead.
		if (curprops == null) {
			Debug.logWarning("No properties could be loaded for the view configuration file "+filename+".");
			return null;
		}
		V viewConfig = null;
		try {
			// viewconfig_class needs an accessible no-argument constructor; if it has none, the
			// failure lands in the catch below and the method yields null.
			viewConfig = viewconfig_class.newInstance();
			if (!viewConfig.init(curprops, rw, filename, errorStream))
				return null;
			return viewConfig;
		} catch (Exception e) {
			errorStream.println(filename+": There was an unexpected error attempting to create and initialize the ViewConfig for this view:");
			e.printStackTrace(errorStream);
			return null;
		}
	}
	
	/**
	 * Resolves each action name through the action factory and appends the found actions to
	 * actionrefs. It returns the index in actionrefs of the last name marked as default with a
	 * leading or trailing '*'. Names the factory cannot resolve are skipped and take no index. For
	 * ["edit", "*view", "save"], with all of them found and actionrefs empty at the start, view
	 * lands at index 1 and 1 is returned; with no marker, 0 is returned.
	 */
	public static int parseActionList(List<String> actionnames, List<ViewAction> actionrefs, PrintWriter errorStream, String filename) {
		int ret = 0; // the default action number if none was specified
		int sz = actionnames != null ? actionnames.size() : 0;
		for (int i=0; i<sz; i++) {
			String curactionname = actionnames.get(i);
			boolean isDefaultAction = false;
			// A lone "*" is kept as is because its length is not above one, while "*x*" loses both
			// stars through the two checks and becomes "x".
			if (curactionname.startsWith("*") && curactionname.length() > 1) {
				isDefaultAction = true;
				curactionname = curactionname.substring(1);
			}
			if (curactionname.endsWith("*") && curactionname.length() > 1) {
				isDefaultAction = true;
				curactionname = curactionname.substring(0, curactionname.length()-1);
			}
			ViewAction curaction = BootstrapConfiguration_.getInternalInstance().getActionFactory().getAction(curactionname);
			if (curaction != null) {
				actionrefs.add(curaction);
				// The index counts any entries already in actionrefs before the call, and a later
				// default marker overrides an earlier one.
				if (isDefaultAction)
					ret = actionrefs.size()-1;
			}
		}
		return ret;
	}

	/**
	 * Keyed by client.theme.lang.style.view, lowercased by hashKey; for example client default,
	 * theme blue, lang en, style plain and view home give "default.blue.en.plain.home".
	 */
	private final Map<String, ViewConfig> allViewsWithFastLookup = new HashMap();

	/**
	 * Nested as client, then lang, theme, style and view name, keyed by directory and file names
	 * as read; init leaves out any level that holds no usable views.
	 */
	private final Map<String,Map<String,Map<String,Map<String,Map<String,ViewConfig>>>>> clientsInThisConfig = new HashMap();
	/**
	 * Set by setViewConfigClass at the start of init, before any file is parsed;
	 * parseViewPropertiesFile instantiates this class for each view file.
	 */
	private volatile Class<? extends ViewConfig > viewConfigClass;
	/**
	 * Filled by createViewConfig with the keys of view files whose forceallprojects property is
	 * true.
	 */
	protected final Set<String> allProjectsViews = new HashSet<String>();
	/**
	 * Walks four directory levels below configdir/views and parses every properties file at the
	 * style level. Errors go to Debug.err, and a file that fails is skipped without stopping the
	 * scan.
	 */
	public void init(String configdir) {
		BootstrapConfiguration_ bootstrapConfig = BootstrapConfiguration_.getInternalInstance();
		PrintWriter errorStream = Debug.err;
		setViewConfigClass(bootstrapConfig, errorStream);

		// Read each client/lang/theme/style directory below the views directory.
		ConfigDir[] clientdirs = ConfigurationUtils.getDirectories(configdir+File.separator+VIEWS_DIR);
		for (ConfigDir curclient : clientdirs) {
			Map<String,Map<String,Map<String,Map<String,ViewConfig>>>> langsInThisClient = new HashMap();
			ConfigDir[] langdirs = ConfigurationUtils.getDirectories(curclient);
			for (ConfigDir curlang : langdirs) {
				Map<String,Map<String,Map<String,ViewConfig>>> themesInThisLang = new HashMap();
				ConfigDir[] themedirs = ConfigurationUtils.getDirectories(curlang);
				for (ConfigDir curtheme : themedirs) {
					Map<String,Map<String,ViewConfig>> stylesInThisTheme = new HashMap();
					ConfigDir[] styledirs = ConfigurationUtils.getDirectories(curtheme);
					for (ConfigDir curstyle : styledirs) {
						Map<String,ViewConfig> viewsInThisStyle = new HashMap();
						// Load the view properties files of this style
						Map<String,Properties> viewsprops = Engine.config.loadPropertiesFiles(curstyle.path);

						for (Map.Entry<String,Properties> entry : viewsprops.entrySet()) {
							String curkey = entry.getKey();
							Properties curprops = entry.getValue();

							// File name used in error messages.
							String filename = curstyle.path+File.separator+curkey+".properties";

							ViewConfig viewconfig = createViewConfig(curkey, curprops, filename, errorStream);
							// Skip views that could not be configured.
							if (viewconfig == null)
								continue;

							// Register the view for fast lookup and in the nested maps.
							storeView(curclient.getName(), curtheme.getName(), curlang.getName(), curstyle.getName(),
								curkey, viewconfig);
							// The nested map holds the same object as the flat map, so both
							// lookups return the identical ViewConfig.
							viewsInThisStyle.put(curkey, viewconfig);
						}
						// Empty maps are dropped at every level, so slowResolve fails at the first
						// missing level instead of reaching an empty one deeper down.
						if (!viewsInThisStyle.isEmpty())
							stylesInThisTheme.put(curstyle.getName(), viewsInThisStyle);
					}
					if (!stylesInThisTheme.isEmpty())
						themesInThisLang.put(curtheme.getName(), stylesInThisTheme);
				}
				if (!themesInThisLang.isEmpty())
					langsInThisClient.put(curlang.getName(), themesInThisLang);
			}
			if (!langsInThisClient.isEmpty())
				clientsInThisConfig.put(curclient.getName(), langsInThisClient);
		}
	}

	/**
	 * Null never matches; otherwise the result is true only for views registered with
	 * forceallprojects during init.
	 */
	public final boolean isAllProjectsView(String viewtype) {
		if (viewtype == null)
			return false;
		return allProjectsViews.contains(viewtype);
	}

	/**
	 * Resolves the skin from the Skin object, letting the URL parameters client, theme, lang and
	 * style replace its parts only when neither listener nor daemon is given. The returned
	 * assembly receives the original Skin even when URL parameters selected a different
	 * configuration. A missing normal view under the none skin is reported as
	 * NoMatchingSkinException instead.
	 */
	@Override
	public ViewAssembly getViewAssembly(String view, Skin skin, Context context) {
		Context_ ctx = (Context_)context;

		// Which skin was requested?
		String client = skin.getClient();
		String theme = skin.getTheme();
		String lang = skin.getLanguage();
		String style = skin.getStyle();

		// Possible overrides: listener/daemon
		CTractionUrl url = ctx.getUrl();
		String listener = url.getParameter("listener");
		String daemon = url.getParameter("daemon");
		if (listener == null && daemon == null) {
			// Client, theme, style and lang can be specified as URL parameters regardless of the view being requested.
			String client_param = url.getParameter("client");
			if (client_param != null)
				client = client_param;
			String theme_param = url.getParameter("theme");
			if (theme_param != null)
				theme = theme_param;
			String lang_param = url.getParameter("lang");
			if (lang_param != null)
				lang = lang_param;
			String style_param = url.getParameter("style");
			if (style_param != null)
				style = style_param;
		}

		try {
			ViewAssembly va = getViewAssembly(listener, daemon, view, client, theme, lang, style, ctx);
			// A null result from the inner lookup is passed straight through without setting a
			// skin.
			if (va == null)
				return null;
			va.setSkin(skin);
			return va;
		} catch (NoMatchingViewException e) {
			if (skin.isNone())
				throw new NoMatchingSkinException(skin.getName());
			throw e;
		}
	}

	/**
	 * Test entry point that keeps the listener and daemon permission checks active.
	 */
	@VisibleForTesting
	protected ViewAssembly getViewAssembly(String listener, String daemon, String view, String client, String theme, String lang, String style, Context_ ctx) {
		return getViewAssembly(listener, daemon, view, client, theme, lang, style, ctx, false);
	}

	/*
	 * If view is null, "home" is used as the default.
	 */
	@VisibleForTesting
	protected ViewAssembly getViewAssembly(String listener, String daemon, String view, String client, String theme, String lang, String style, Context_ ctx, boolean allowLookupForTesting) {
		// Passing allowLookupForTesting as true skips the URL permission checks for listeners and
		// daemons; everything else follows the normal path.
		Debug.view.println("Looking up view: listener="+listener+" view="+view," client=",client," theme=",theme, " lang=",lang, " style=",style);
		ViewConfig vc = getViewConfig(listener, daemon, view,client,theme,lang,style, ctx, allowLookupForTesting);
		return createViewAssembly(vc, ctx);
	}

	/*
	 * Listeners and daemons take precedence over normal views.  Looking them up by URL is only allowed
	 * for self-induced requests or when the matching debugging is enabled.
	 */
	private final ViewConfig getViewConfig(String listener, String daemon, String view, String client, String theme, String lang, String style, Context_ ctx, boolean allowLookupForTesting) {
		// A listener takes precedence over a daemon, and either one takes precedence over the view
		// name, which is ignored whenever one of them is set.
		if (listener != null) {
			checkAllowListenerLookupX(ctx, allowLookupForTesting);
			return getListenerViewConfig(listener, ctx);
		} else if (daemon != null) {
			checkAllowDaemonLookupX(ctx, allowLookupForTesting);
			return getDaemonViewConfig(daemon, ctx);
		} else {
			return getNormalViewConfig(view,client,theme,lang,style, ctx);
		}
	}

	private final void checkAllowListenerLookupX(Context_ ctx, boolean allowLookupForTesting) {
		// The lookup passes when the testing flag is set, the request is self-induced, or
		// Debug.event is enabled. Otherwise it throws, giving server administrators a message that
		// links to the setup page and everyone else a plain message.
		if (!allowLookupForTesting && !ctx.req.isSelfInduced() && !Debug.event.enabled()) {
			if (ctx.getSecurityManager().checkServerAdminQ())
				throw new TractionRuntimeException("Listeners may only be invoked via URLs when event debugging is enabled. " +
						"<p>To enable Debug.event, go to the <a href=\"" +
						ctx.urlspec.getUrlgen().serverAdmin("files") +
						"\">Server Setup | Files page</a> and check <b>log debugging information</b> and check the box for <b>event</b>.</p>",
						 3);
			else
				throw new TractionRuntimeException("Listeners may only be invoked via URLs when event debugging is enabled.");
		}
	}

	private final void checkAllowDaemonLookupX(Context_ ctx, boolean allowLookupForTesting) {
		// Follows the same rule as checkAllowListenerLookupX, but is gated on Debug.daemon.
		if (!allowLookupForTesting && !ctx.req.isSelfInduced() && !Debug.daemon.enabled()) {
			if (ctx.getSecurityManager().checkServerAdminQ())
				throw new TractionRuntimeException("Daemons may only be invoked via URLs when daemon debugging is enabled. " +
						"<p>To enable Debug.deamon, go to the <a href=\"" +
						ctx.urlspec.getUrlgen().serverAdmin("files") +
						"\">Server Setup | Files page</a> and check <b>log debugging information</b> and check the box for <b>daemon</b>.</p>",
						 3);
			else
				throw new TractionRuntimeException("Daemons may only be invoked via URLs when daemon debugging is enabled.");
		}
	}

	private final ListenerConfig getListenerViewConfig(String listener, Context_ ctx) {
		ListenerConfig lc = ConfigurationManager.getEventListenerFactory().getListenerConfig(listener);
		if (lc != null) {
			// Check preconditions.
			if (lc.requiresCurrentJournal() && !ServerAdmin.hasCurrentJournal()) {
				Debug.event.println("Short-circuiting generation of the event listener for ",lc," because there is no current journal.");
				throw new ViewCompleteException();
			}
			if (lc.requiresCurrentLicense() && !ServerAdmin.getLicenseInfo().isOK()) {
				Debug.logWarning("The "+listener+" event listener requires a valid, non-expired license. This server's license is missing, invalid or expired.");
				throw new ViewCompleteException();
			}
			boolean selfInduced = ctx.req.isSelfInduced();
			// A listener invoked by URL gets a faked event context before its config is returned;
			// self-induced requests keep their own context.
			if (!selfInduced)
				ctx.req.fakeEventContext(ctx);
			return lc;
		} else {
			Debug.logWarning("Failed to find listener named '"+listener+"'.");
			throw new NoMatchingListenerException(listener);
		}
	}

	private final DaemonConfig getDaemonViewConfig(String daemon, Context_ ctx) {
		DaemonConfig dc = ConfigurationManager.getDaemonFactory().getDaemonConfig(daemon);
		if (dc != null)
			return dc;
		else {
			// An unknown daemon name throws NoMatchingDaemonException rather than returning null,
			// just as an unknown listener name does above.
			Debug.logWarning("Failed to find daemon named '"+daemon+"'.");
			throw new NoMatchingDaemonException(daemon);
		}
	}

	/**
	 * The view name defaults to "home" and every part is lowercased; null skin parts stay null
	 * because StringUtils.lowerCase returns null for null.
	 */
	private final ViewConfig getNormalViewConfig(String view, String client, String theme, String lang, String style, Context_ ctx) {
		if (view == null)
			view = "home";
		else
			view = view.toLowerCase();
		client = StringUtils.lowerCase(client);
		theme = StringUtils.lowerCase(theme);
		lang = StringUtils.lowerCase(lang);
		style = StringUtils.lowerCase(style);

		ViewConfig vc = null;
		// Any exception from either lookup, including the ConfigurationException that getValue
		// throws for a missing level, is logged to Debug.config and leaves vc null, so the
		// universal fallback still runs.
		try {
			vc = fastLookup(view, client, theme, lang, style);
			if (vc == null)
				vc = slowResolve(view, client, theme, lang, style);
		} catch (Exception e) {
			Debug.config.printStackTrace(e);
		}

		if (vc == null)
			vc = getUniversalViewConfig(view);

		if (vc != null)
			return vc;

		// Thrown only when the flat, nested and universal lookups all fail; getViewAssembly may
		// turn it into NoMatchingSkinException.
		throw new NoMatchingViewException(view,client,theme,lang,style);
	}

	/**
	 * Fallback view configuration used when no skin-specific one is found.
	 */
	public abstract ViewConfig getUniversalViewConfig(String view);

	/**
	 * An SDL template named by vc.sdl takes precedence over vc.viewcls. A template the factory
	 * cannot create is a runtime error that names both the template and the config path. The
	 * config then wraps the chosen view into the assembly.
	 */
	protected ViewAssembly createViewAssembly(ViewConfig vc, Context_ ctx) {
		if (vc == null)
			throw new NullPointerException("Cannot create ViewAssembly without a ViewConfig.");
		TractionView curView;
		if (vc.sdl != null) {
			final CompiledTemplate template = ConfigurationManager.getSdlFactory().createTemplate(vc.sdl);
			if (template == null)
				throw new TractionRuntimeException("The template " + vc.sdl + " referred to by "
						+ vc.getPath() + " cannot be found.");
			curView = new SdlView(template);
		} else {
			curView = ConfigurationUtils.createInstance(vc.viewcls, Debug.err);
		}
		return vc.createViewAssembly(ctx, curView);
	}

	private final ViewConfig fastLookup(String view, String client, String theme, String lang, String style) {
		String key = hashKey(view, client, theme, lang, style);
		return allViewsWithFastLookup.get(key);
	}

	private final String hashKey(String view, String client, String theme, String lang, String style) {
		// Null parts become the text "null" through concatenation rather than failing.
		return (client+"."+theme+"."+lang+"."+style+"."+view).toLowerCase();
	}

	private final ViewConfig slowResolve(String view, String client, String theme, String lang, String style) {
		// Walks client, lang, theme, style and view in the nesting order init built; getValue
		// throws at the first missing level. These maps are keyed by names as read from disk,
		// while the arguments arrive lowercased.
		Map<String,Map<String,Map<String,Map<String,ViewConfig>>>> langsInThisClient = getValue(clientsInThisConfig, client);
		Map<String,Map<String,Map<String,ViewConfig>>> themesInThisLang = getValue(langsInThisClient, lang);
		Map<String,Map<String,ViewConfig>> stylesInThisTheme = getValue(themesInThisLang, theme);
		Map<String,ViewConfig> viewsInThisStyle = getValue(stylesInThisTheme, style);
		return getValue(viewsInThisStyle, view);
	}

	private final <T> T getValue(Map<String,T> map, String key) {
		// map is never null here, because each earlier getValue throws instead of returning null.
		T ret = map.get(key);
		if (ret == null) {
			throw new ConfigurationException("The view configuration '"+key+"' could not be located.");
		}
		return ret;
	}

	/**
	 * Uses ClassicViewConfig only when the com.bralatix.classic plugin is present and enabled.
	 * Otherwise it uses ViewConfig.
	 */
	private final void setViewConfigClass(BootstrapConfiguration_ bootstrapConfig, PrintWriter errorStream) {
		// Falls back to ViewConfig whenever the classic plugin is absent or disabled, or setting
		// the class fails; the final check assigns only when the field is still null.
		Plugin classic = bootstrapConfig.getPluginFactory().getPlugin("com.bralatix.classic");
		if (classic != null && bootstrapConfig.getPluginFactory().isEnabled(classic)) {
			try {
				this.viewConfigClass = ClassicViewConfig.class;
			} catch (Throwable e) {
				errorStream.println("Unable to resolve ClassicViewConfig from com.bralatix.classic plug-in:");
				e.printStackTrace(errorStream);
			}
		}
		if (viewConfigClass == null)
			viewConfigClass = ViewConfig.class;
	}

	protected final ViewConfig createViewConfig(String curkey, Properties curprops, String filename, PrintWriter errorStream) {
		return createViewConfig(curkey, curprops, filename, errorStream, true);
	}

	/**
	 * Passing false for doRsKeywords skips keyword registration; the four-argument overload always
	 * passes true. When parsing fails, null is returned and neither forceallprojects nor keywords
	 * are recorded.
	 */
	protected final ViewConfig createViewConfig(String curkey, Properties curprops, String filename, PrintWriter errorStream, boolean doRsKeywords) {
		GetProperty2 get = PropertiesGetPutProperty.createInstance(curprops);
		ViewConfig viewconfig = parseViewPropertiesFile(curprops, get, filename, errorStream, viewConfigClass);
		if (viewconfig == null) {
			// The configuration could not be loaded or the view declined to initialize.
			return null;
		}
		// Views flagged with forceallprojects are remembered as all-projects views.
		if (NativeTypeConversion.string2boolean( curprops.getProperty("forceallprojects"), false))
			allProjectsViews.add(curkey);
		if (doRsKeywords)
			addRsKeywordsForViewConfiguration(curkey, get);
		return viewconfig;
	}

	private final void addRsKeywordsForViewConfiguration(String curkey, GetProperty2 rw) {
		// Each rskeywords entry is registered with RsProcessor as a simple keyword mapping to
		// type=curkey. Nothing is registered while RsBatchTester.RUNNING is set, or when the list
		// is null or empty.
		List<String> rskeywords = SimpleProperties.loadList(rw, RS_KEYWORDS);
		// skip all this in batch test mode
		if (RsBatchTester.RUNNING)
			return;
		if (rskeywords != null && !rskeywords.isEmpty())
			RsProcessor.insertSimpleKeyword(rskeywords.toArray(new String[rskeywords.size()]), "type", curkey);
	}

	private final void storeView(String curclient, String curtheme, String curlang, String curstyle, String curview, ViewConfig viewconfig) {
		// Only the flat map is filled here, since init adds the nested entry itself. A later file
		// with the same key replaces the earlier entry.
		String key = hashKey(curview, curclient, curtheme, curlang, curstyle);
		allViewsWithFastLookup.put(key, viewconfig);
	}
}
