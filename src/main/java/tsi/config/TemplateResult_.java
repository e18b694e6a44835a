/*
 * Describes a template whose result is a single generated file, identified by the path given at
 * construction. Its name comes from that path. Its display names are looked up in the generated
 * file's own properties first, then in the setting values, then fall back to the name.
 */
package tsi.config;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.util.JavaFileUtil;

import core.traction.Engine;

import java.io.File;
import java.util.Properties;

/**
 * A template tied to one generated file; its directory becomes the generated file directory.
 */
public class TemplateResult_ extends FileTemplate_ {

  private final String generatedFilePath;

  public TemplateResult_(Configuration config, String generatedFilePath) {
    super(config);
    this.generatedFilePath = generatedFilePath;
    // The directory is derived once, here, from the path, with any trailing separator removed.
    setGeneratedFileDirectoryPath(
        JavaFileUtil.removeTrailingSeparator(
            JavaFileUtil.stripLastPathComponent(generatedFilePath)));
  }

  @Override
  public boolean isEditable() {
    // Editability depends only on whether a configuration is present.
    return getConfiguration() != null;
  }

  @Override
  public String getName() {
    return JavaFileUtil.stripPath(generatedFilePath);
  }

  @Override
  public String getDisplayName() {
    // Lookup order: display_name from the generated file's own properties, then the setting
    // values, then the file name.
    String ret = null;
    final Properties p = Engine.config.loadSpecificProperties(new File(generatedFilePath));
    if (p != null) {
      ret = p.getProperty("display_name");
    }
    if (ret == null) {
      ret = getSettingValues().get("display_name");
    }
    if (ret == null) {
      ret = getName();
    }
    return ret;
  }

  @Override
  public String getShortDisplayName() {
    // Uses the same fallback order as getDisplayName, but with the display_name_short key; the
    // file's properties are loaded again on every call rather than cached.
    String ret = null;
    final Properties p = Engine.config.loadSpecificProperties(new File(generatedFilePath));
    if (p != null) {
      ret = p.getProperty("display_name_short");
    }
    if (ret == null) {
      ret = getSettingValues().get("display_name_short");
    }
    if (ret == null) {
      ret = getName();
    }
    return ret;
  }

  public String getResultFilepath() {
    return generatedFilePath;
  }

}
