/*
 * Supplies user-agent settings from a Configuration: the skin, platform flags and new-entry window
 * specs are all read as configuration properties. The JavaScript URL is computed once in the
 * constructor from the agent name.
 */
package tsi.sdk;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.UserAgent;
import com.bralatix.sdk.util.JavaFileUtil;
import com.bralatix.sdk.view.ViewActionDisplay;

import java.util.Set;

import tsi.config.ConfigurationManager;

public class UserAgent_ extends UserAgent {

  /**
   * Property keys read from the configuration; the three flag keys hold text parsed as booleans.
   */
  private static final String IS_MAC                    = "is_mac";
  private static final String IS_WINDOWS                = "is_windows";
  private static final String IS_PALM                   = "is_palm";
  private static final String NEWENTRY_WINDOW_FEATURES  = "modern_newentry_window_features";
  private static final String NEWENTRY_WINDOW_WIDTH     = "modern_newentry_window_width";
  private static final String NEWENTRY_WINDOW_HEIGHT    = "modern_newentry_window_height";

  private final String javascriptUrl;

  public UserAgent_(Configuration config) {
    super(config);
    // Fixed at construction, so a later change to the configuration directory does not change this
    // URL.
    this.javascriptUrl = getJavascriptUrl(getName());
  }

  public static final String getNameFromPropertiesFileName(String propFile) {
    return JavaFileUtil.stripExtension(propFile);
  }

  private static final String getJavascriptUrl(String name) {
    // For name "x" with config directory path "conf", this yields "/conf/useragents/x.js".
    return "/"+ConfigurationManager.getConfigDirectoryPath()+"/useragents/"+name+".js";
  }

  @Override
  public final String getSkin() {
    return getProperty("skin");
  }

  @Override
  public String getNewEntrySpecs() {
    // Window features and size are looked up under the modern new-entry keys above.
    return ViewActionDisplay.findWindowFeatures(this, NEWENTRY_WINDOW_FEATURES, NEWENTRY_WINDOW_WIDTH, NEWENTRY_WINDOW_HEIGHT);
  }

  @Override
  public boolean isMac() {
    // Boolean.valueOf gives true only for "true" in any case; a missing property (null) or any
    // other text gives false, and the same holds for the two flags below.
    return Boolean.valueOf(getProperty(IS_MAC));
  }

  @Override
  public boolean isWindows() {
    return Boolean.valueOf(getProperty(IS_WINDOWS));
  }

  @Override
  public boolean isPalm() {
    return Boolean.valueOf(getProperty(IS_PALM));
  }

  @Override
  public String getJavaScriptURL() {
    return javascriptUrl;
  }

  @Override
  public String getProperty(String name) {
    // Every property getter in this class reads through here, so the configuration is the only
    // source of values.
    return getConfiguration().getProperty(name);
  }

  @Override
  public Set<String> getPropertyNames() {
    return getConfiguration().getPropertyNames();
  }
}
