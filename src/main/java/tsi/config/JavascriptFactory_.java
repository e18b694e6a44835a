/*
 * Compiles the JavaScript and CSS bundles described by .properties files in the js and css
 * subfolders of the configuration directory, and answers lookups from bundle name to target path
 * and compiled state. The constructor runs init once per mode. Each state goes into one shared
 * target-to-state map, while names go into a separate map per mode, so every lookup goes from name
 * to target to state. registerJavascript and includeStylesheet pass URLs to caller-supplied
 * consumers rather than writing markup, and includeStylesheet picks one of three ways to emit a
 * stylesheet, based on the request's user agent and debug settings.
 */
package tsi.config;

import com.bralatix.sdk.CannotInitializeException;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Plugin;
import com.bralatix.sdk.config.BootstrapConfiguration;
import com.bralatix.sdk.config.JavascriptFactory;
import com.bralatix.sdk.config.PluginFactory;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.tools.codegen.js.JavascriptCompiler;

import core.traction.Engine;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

public class JavascriptFactory_ extends AbstractConfiguredElementFactory implements JavascriptFactory {
  /**
   * Any IOException from compiling a bundle aborts construction; it is logged as fatal and
   * rethrown unchecked, so callers never receive a partly loaded factory.
   */
  public static final JavascriptFactory_ createInstance(String configDirectoryPath) {
    try {
      return new JavascriptFactory_(configDirectoryPath);
    } catch (IOException e) {
      // Log the underlying exception, then rethrow rather than returning null.
      Debug.logFatal(e, "Failed to initialize JavascriptFactory");
      throw new CannotInitializeException(e);
    }
  }

  private static final String JS_DIR = "js";
  private static final String CSS_DIR = "css";

  /**
   * Compiled states for both modes, keyed by target path; init fills this map during construction
   * and getState reads it.
   */
  private final Map<String, JavascriptCompiler.State> files = new HashMap<String, JavascriptCompiler.State>();
  /**
   * Maps each JavaScript bundle name to its target path; stylesheet names have their own map, so
   * the same name can exist in both modes.
   */
  private final Map<String, String> javascriptName2target = new HashMap<String, String>();
  private final Map<String, String> stylesheetName2target = new HashMap<String, String>();

  private JavascriptFactory_(String configDirectoryPath) throws IOException {
    super(configDirectoryPath);
    // JS bundles are loaded before CSS bundles; a failure in either propagates out of the
    // constructor.
    init(configDirectoryPath + File.separator + JS_DIR, JavascriptCompiler.Mode.JS, javascriptName2target);
    init(configDirectoryPath + File.separator + CSS_DIR, JavascriptCompiler.Mode.CSS, stylesheetName2target);
  }

  public final String javascriptNameToTarget(String name) {
    if (name == null) {
      return null;
    }
    return javascriptName2target.get(name);
  }

  public final String stylesheetNameToTarget(String name) {
    if (name == null) {
      return null;
    }
    return stylesheetName2target.get(name);
  }

  public final JavascriptCompiler.State stylesheetNameToState(String name) {
    final String target = stylesheetNameToTarget(name);
    if (target == null) {
      return null;
    }

    return getState(target);
  }

  @Override
  public final String registerJavascript(String name, Consumer<String> registrar) {
    // A null or unknown name gives a null target, getState(null) then finds nothing in the
    // HashMap, and the ConfigurationException below reports the name.
    final String target = javascriptNameToTarget(name);
    final JavascriptCompiler.State state = getState(target);
    if (state == null) {
      throw new ConfigurationException("No such Javascript module '" + name + "'.");
    }
    // Every explicitly listed input is registered by its relative URL before the target is
    // returned for the caller to include.
    for (final JavascriptCompiler.Input input : state.getExplictFileInputs()) {
      registrar.accept(input.getRelativeUrl());
    }
    return target;
  }

  private static enum StylesheetIncludeType {
    NORMAL, //
    SPLIT_TOO_LARGE, //
    SOURCE_PARTS //
  }

  @Override
  public final void includeStylesheet(Context context, String name, Consumer<String> registrar, Consumer<String> includer) {
    final JavascriptCompiler.State state = stylesheetNameToState(name);
    // Unknown or null stylesheet names are ignored without error, unlike registerJavascript, which
    // throws.
    if (state == null) {
      return;
    }

    switch (getStyleshsetIncludeType(context, state)) {
    case NORMAL:
      includeStylesheetNormal(context, registrar, includer, state);
      break;
    case SPLIT_TOO_LARGE:
      includeStylesheetSplit(context, registrar, includer, state);
      break;
    case SOURCE_PARTS:
      includeStylesheetSourceParts(context, registrar, includer, state);
      break;
    }
  }

  private final StylesheetIncludeType getStyleshsetIncludeType(Context context, JavascriptCompiler.State state) {
    // Debug file logging or the dev startup argument forces the individual source files to be
    // served, taking precedence over the user agent check.
    if (Debug.file.enabled() || Engine.startup.getArguments().dev) {
      return StylesheetIncludeType.SOURCE_PARTS;
    }

    // A user agent that declares it cannot handle large CSS files gets split parts, but only when
    // the compiled state can be split; otherwise it falls through to NORMAL. The property defaults
    // to true, so agents that do not set it get NORMAL.
    if (!SimpleProperties.loadBoolean(context.getUserAgent(), "supports_large_css_files", true)) {
      if (state.canBeSplit()) {
        return StylesheetIncludeType.SPLIT_TOO_LARGE;
      }
    }

    return StylesheetIncludeType.NORMAL;
  }

  private final int includeStylesheetNormal(Context context, Consumer<String> registrar, Consumer<String> includer, final JavascriptCompiler.State state) {
    // Inputs are only registered here; the single compiled target is what goes to the includer.
    for (final JavascriptCompiler.Input input : state.getExplictFileInputs()) {
      registrar.accept(input.getRelativeUrl());
    }

    includer.accept(state.getTarget());
    
    return 1;
  }

  private final void includeStylesheetSourceParts(Context context, Consumer<String> registrar, Consumer<String> includer, final JavascriptCompiler.State state) {
    // Each source input is included directly, and nothing is passed to the registrar.
    for (final JavascriptCompiler.Input input : state.getExplictFileInputs()) {
      includer.accept(input.getRelativeUrl());
    }
  }

  private final void includeStylesheetSplit(Context context, Consumer<String> registrar, Consumer<String> includer, final JavascriptCompiler.State state) {
    // The split parts are included in the order getSplitRelativeUrls returns them, and the whole
    // target is registered rather than included.
    for (final String splitPartUrl : state.getSplitRelativeUrls()) {
      includer.accept(splitPartUrl);
    }

    registrar.accept(state.getTarget());
  }

  @Override
  public final String widgetToTarget(String widgetName) {
    // Widget JavaScript comes from the GWT widget configuration rather than from this factory's
    // maps; an unknown widget yields null.
    final GwtWidgetConfig gwt = ConfigurationManager.getGwtFactory().getWidget(widgetName);
    if (gwt == null) {
      return null;
    }
    return gwt.getJavascriptUrl();
  }

  private final void init(String dirname, JavascriptCompiler.Mode mode, Map<String, String> name2target) throws IOException {
    // The LinkedHashSet keeps the directory listing order and drops any file that is found twice.
    final Set<File> propsFiles = new LinkedHashSet<File>(Arrays.asList(ConfigurationUtils.getFileChildren(new File(dirname), ".properties")));

    // Also include files from the test framework plugin when it is enabled.
    final PluginFactory plugins = BootstrapConfiguration.getInstance().getPluginFactory();
    final Plugin testFramework = plugins.getPlugin("com.bralatix.testframework");
    if (testFramework != null && plugins.isEnabled(testFramework)) {
      // The same dirname path is resolved as a child of the plugin's root directory; if that
      // directory is missing, it is skipped without error.
      final File dirInPlugin = new File(testFramework.getRootDirectory(), dirname);
      if (dirInPlugin.exists()) {
        propsFiles.addAll(Arrays.asList(ConfigurationUtils.getFileChildren(dirInPlugin, ".properties")));
      }
    }

    for (final File file : propsFiles) {
      try {
        // Building the State compiles the bundle; a later file with the same target or name
        // replaces the earlier map entry.
        final JavascriptCompiler.State state = new JavascriptCompiler.State(file, mode, new JavascriptCompiler.Options());
        files.put(state.getTarget(), state);
        name2target.put(state.getName(), state.getTarget());
      } catch (IOException e) {
        // The failing file and mode are written to the error stream before the exception is
        // rethrown to abort construction.
        Debug.err.println("Unable to compile " + mode.typename + " for " + file);
        throw e;
      }
    }
  }

  public final JavascriptCompiler.State getState(String path) {
    return files.get(path);
  }

}
