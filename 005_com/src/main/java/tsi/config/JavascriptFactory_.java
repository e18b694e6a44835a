/*
 * Loads compiled Javascript and stylesheet module states from the js and css configuration folders
 * and answers lookups by module name. init must run first: it compiles each .properties file into
 * a State, stores it by target path in one map shared by both kinds, and records name-to-target in
 * a separate map for each kind. Lookups go from name to target to State. registerJavascript and
 * includeStylesheet then pass that State's URLs to consumers supplied by the caller, and
 * includeStylesheet picks one of three URL layouts for each request.
 */
package tsi.config;

import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Plugin;
import com.bralatix.sdk.config.BootstrapConfiguration;
import com.bralatix.sdk.config.JavascriptFactory;
import com.bralatix.sdk.config.PluginFactory;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.tools.codegen.js.JavascriptCompiler.Input;
import com.bralatix.tools.codegen.js.JavascriptCompiler.Mode;
import com.bralatix.tools.codegen.js.JavascriptCompiler.Options;
import com.bralatix.tools.codegen.js.JavascriptCompiler.State;

import core.traction.Engine;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Javascript-related configurations.
 * 
 */
public class JavascriptFactory_ implements JavascriptFactory
{
	private static final String	JS_DIR	= "js";

	private static final String CSS_DIR = "css";

	/**
	 * Keyed by target path and shared by Javascript and stylesheet states, so a script and a
	 * stylesheet with the same target would replace one another; getState reads it directly.
	 */
	private final Map<String, State> files = new HashMap<String, State>();

	private final Map<String, String> javascriptName2target = new HashMap<String, String>();

	private final Map<String, String> stylesheetName2target = new HashMap<String, String>();

	public final String javascriptNameToTarget(final String name)
	{
		if (name == null)
			return null;
		return javascriptName2target.get(name);
	}

	public final String stylesheetNameToTarget(final String name)
	{
		if (name == null)
			return null;
		return stylesheetName2target.get(name);
	}

	/**
	 * Returns null both for an unknown name and for a name whose target has no State.
	 */
	public final State stylesheetNameToState(final String name)
	{
		final String target = stylesheetNameToTarget(name);
		if (target == null)
			return null;
		return getState(target);
	}

	/**
	 * Each explicit input's relative URL goes to the registrar, and the compiled target path is
	 * returned. An unknown name, null included, finds no State and ends in a
	 * ConfigurationException.
	 */
	@Override
	public final String registerJavascript(final String name, final Consumer<String> registrar)
	{
		final String target = javascriptNameToTarget(name);
		final State state = getState(target);
		if (state == null)
			throw new ConfigurationException("No such Javascript module '" + name + "'.");
		for (final Input input : state.getExplictFileInputs()){
			registrar.accept(input.getRelativeUrl());
		}
		return target;
	}

	@Override
	public final void includeStylesheet(final Context context, final String name, final Consumer<String> registrar, final Consumer<String> includer)
	{
		// Unknown stylesheet names are silently ignored here, whereas registerJavascript throws
		// for an unknown name.
		final State state = stylesheetNameToState(name);
		if (state == null)
			return;
		
		final StylesheetIncludeType type = getStyleshsetIncludeType(context,state);
		switch (type)
		{
			case SPLIT_TOO_LARGE:
				includeStylesheetSplit(context, registrar, includer, state);
				break;
				
			case SOURCE_PARTS:
				includeStylesheetSourceParts(context, registrar, includer, state);
				break;
				
			case NORMAL:
			default:
				includeStylesheetNormal(context, registrar, includer, state);
				break;
		}
	}

	private enum StylesheetIncludeType
	{
		NORMAL,
		SPLIT_TOO_LARGE,
		SOURCE_PARTS;
	}
	
	/**
	 * The debug/dev check comes first, so in dev mode source parts are used even for user agents
	 * that cannot take large files.
	 */
	private final StylesheetIncludeType getStyleshsetIncludeType(final Context context, final State state) {
		if (Debug.file.enabled() || Engine.startup.getArguments().dev)
		{
			return StylesheetIncludeType.SOURCE_PARTS;
		}
		
		/* Use the split parts if the user agent does not support
		 * large css files and the stylesheet can be split.
		 */
		if (!SimpleProperties.loadBoolean(context.getUserAgent(), "supports_large_css_files", true) && state.canBeSplit())
		{
			return StylesheetIncludeType.SPLIT_TOO_LARGE;
		}
		
		return StylesheetIncludeType.NORMAL;
	}
	
	/**
	 * The registrar receives every source input URL, while the includer receives only the single
	 * compiled target.
	 */
	private final int includeStylesheetNormal(final Context context,
			  final Consumer<String> registrar,
			  final Consumer<String> includer,
			  final State state){
		for (final Input input : state.getExplictFileInputs())
			registrar.accept(input.getRelativeUrl());
		includer.accept(state.getTarget());
		return 1;
	}
	
	/**
	 * Each source input is included directly and nothing is registered, so the uncompiled files
	 * are loaded one by one.
	 */
	private final void includeStylesheetSourceParts(final Context context,
			  				  final Consumer<String> registrar,
							  final Consumer<String> includer,
							  final State state) {
		for (Input input : state.getExplictFileInputs()) {
			includer.accept(input.getRelativeUrl());
		}
	}
	
	/**
	 * Split parts are included in their listed order, and the full compiled target is only
	 * registered, not included.
	 */
	private final void includeStylesheetSplit(final Context context, final Consumer<String> registrar,final Consumer<String> includer, final State state)
	{
		for (String splitPartUrl : state.getSplitRelativeUrls())
		{
			includer.accept(splitPartUrl);
		}
		registrar.accept(state.getTarget());
	}

	@Override
	public final String widgetToTarget(final String widgetName)
	{
		final GwtWidgetConfig gwt = ConfigurationManager.getGwtFactory().getWidget(widgetName);
		if (gwt == null)
			return null;
		return gwt.getJavascriptUrl();
	}

	public final void init(final String configdir) throws IOException{
		init(configdir + File.separator + JS_DIR, Mode.JS, javascriptName2target);
		init(configdir + File.separator + CSS_DIR, Mode.CSS, stylesheetName2target);
	}

	private final void init(final String dirname,final Mode mode,final Map<String, String> name2target) throws IOException{
		// For example, configdir/js yields every .properties file in that folder, and each file
		// defines one module.
		final File[] dirs = ConfigurationUtils.getFileChildren(new File(dirname), ".properties");

		// LinkedHashSet keeps the standard files first and drops any plugin file equal to one
		// already listed, so the remaining plugin files are processed afterwards and override
		// standard states.
		final Set<File> propsFiles = new LinkedHashSet<File>(Arrays.asList(dirs));
		// Merge any files from the testframework plugin's matching dir with the standard list.
		final PluginFactory plugins = BootstrapConfiguration.getInstance().getPluginFactory();
		final Plugin testFramework = plugins.getPlugin("com.bralatix.testframework");
		if ((testFramework != null) && plugins.isEnabled(testFramework)) {
			// The plugin copy is looked up under the same dirname, resolved against the plugin
			// root.
			final File dirInPlugin = new File(testFramework.getRoot(),dirname);
			if (dirInPlugin.exists()) {
				propsFiles.addAll(Arrays.asList(ConfigurationUtils.getFileChildren(dirInPlugin,".properties")));
			}
		}

		// Later states with the same target or name replace earlier ones.
		for (final File file : propsFiles)
		{
			try
			{
				// A failing file is logged and its IOException rethrown, so init stops and later
				// files are not loaded; states already put remain in the maps.
				final State state = new State(file,mode,new Options());
				files.put(state.getTarget(),state);
				name2target.put(state.getName(),state.getTarget());
			}
			catch (final IOException e)
			{
				Debug.err.println("Unable to compile " + mode.typename + " for " + file);
				throw e;
			}
		}
	}

	public final State getState(final String path)
	{
		return files.get(path);
	}
}
