package com.bralatix.sdk.view;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfiguredElement;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.config.tag.ConfiguredElementsTag;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.SDL;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.SdlEvaluator;
import com.bralatix.sdk.sdl.SdlFactory;
import com.bralatix.sdk.util.log.Debug;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * A request that something be rendered with a tab.
 */
@SDL(tag = "tab")
public class Tab extends ConfiguredElement {

  /**
   * The URL property.
   */
  public static final String PROP_NAME_URL = "url";

  public static final String PROP_NAME_JSON_SDL = "json_sdl";

  // variables set

  public static final String VAR_TAB_NAME = "tab.name";

  public static final String VAR_TAB_TITLE = "tab.title";

  public static final String VAR_TAB_URL = "tab.url";

  /**
   * Creates a new Tab instance from Configuration.
   */
  public Tab(Configuration config) {
    super(config);
    // Fails construction early when no JSON template spec is configured, so the JSON evaluation
    // methods always have a spec to load.
    getRequiredNonBlankProperty(config, PROP_NAME_JSON_SDL);
  }

  /**
   * Gets the name of the tab.
   */
  @Override
  @SDL
  public String getName() {
    return super.getName();
  }

  /**
   * Gets the Display name of the tab.
   */
  @Override
  @SDL
  public String getDisplayName() {
    return super.getDisplayName();
  }

  /**
   * Gets a localized title for the tab.
   *
   * @see #getDisplayName()
   */
  public String getTitle() {
    return getDisplayName();
  }

  /**
   * Gets a URL to present the tab in.
   */
  public String getUrl(Context c) {
    return getUrlFromConfiguration();
  }

  /**
   * Gets JSON data for the tab.
   */
  @SDL(tag = "json", newScope = true, attributesAsNewScopeVariables = true)
  public void evalJSONData(Scope scope, PrintWriter out) throws IOException {
    // Binds the evaluator to the caller's scope, so the template sees the tag's attributes as
    // variables and this tab as the current element.
    SdlEvaluator eval = getEvaluatorForJSONData(scope.getContext(), scope);
    if (!eval.isValid()) {
      // A missing or invalid template writes nothing and only logs a warning, so the surrounding
      // output still renders.
      Debug.logWarning("Could not find template for " + this.getConfiguration().getName() + " tab.");
      return;
    }

    eval.eval(out);
  }

  @SDL(ignore = true)
  public String getTabJSONData(Context context) {
    // Passing no scope leaves the evaluator in its own scope; this tab is still marked current
    // there before evaluation.
    SdlEvaluator eval = getEvaluatorForJSONData(context, null);
    if (!eval.isValid()) {
      Debug.logWarning("Could not find template for " + this.getName() + " tab.");
      // Returns an empty string rather than null when the template cannot be found.
      return "";
    }

    return eval.eval();
  }

  @SDL(ignore = true)
  public final void setCurrent(Scope scope) {
    // Registers this tab both as the current configured element and as the current Tab, so lookups
    // by either type find it.
    ConfiguredElementsTag.setCurrentConfiguredElement(scope, this);
    scope.setCurrent(Tab.class, this);
  }

  @SDL(ignore = true)
  @Override
  public String toString() {
    return getDisplayName();
  }

  public String getIconStyleName() {
    return getConfiguration().getProperty("fa-icon");
  }

  /**
   * Gets the URL String from the configured URL property.
   *
   * @return The URL String from the tag's URL property, or the tab name if none exists.
   */
  protected final String getUrlFromConfiguration() {
    // Falls back to the tab name when no url property is set.
    return SimpleProperties.loadString(getConfiguration(), PROP_NAME_URL, getName());
  }

  protected String getJSONTemplateSpec() {
    return SimpleProperties.loadString(getConfiguration(), PROP_NAME_JSON_SDL);
  }

  private final SdlEvaluator getEvaluatorForJSONData(Context context, Scope scope) {
    SdlFactory sdl = context.getSdlFactory();
    // The evaluator is built anew on each call, so template changes in configuration are picked up
    // per evaluation.
    SdlEvaluator eval = sdl.createSdlEvaluator(context, getJSONTemplateSpec());
    if (scope != null) {
      eval.setScope(scope);
    }
    // Must run after the scope is chosen, so the current tab is set on the scope that will
    // actually be evaluated.
    setCurrent(eval.getScope());

    return eval;
  }
}
