/*
 * Describes a generated file as a template result whose name and display names come from the
 * generated file's path and its properties. The constructor derives the result directory from the
 * path; setBaseTemplate copies another template's configuration, and that copied configuration is
 * what makes isEditable return true.
 */
package tsi.config;

import com.bralatix.sdk.util.JavaFileUtil;

import core.traction.Engine;

import java.io.File;
import java.util.Properties;

public class TemplateResult_ extends FileTemplate_ {
	private final String generatedFilePath;

	public TemplateResult_(final String generatedFilePath) {
		this.generatedFilePath = generatedFilePath;
		this.setGeneratedFileDirectoryPath(
				JavaFileUtil.removeTrailingSeparator(JavaFileUtil.stripFile(
						generatedFilePath)));
	}

	public void setBaseTemplate(final FileTemplate_ base) {
		this.setConfiguration(base.getConfiguration());
	}

	@Override
	public boolean isEditable() {
		return this.getConfiguration() != null;
	}

	@Override
	public String getName() {
		return JavaFileUtil.stripPath(generatedFilePath);
	}

	@Override
	public String getDisplayName() {
		String ret = null;
		// The display name is resolved in three steps: the display_name entry in the properties
		// loaded for the generated file, then the display_name setting value, then the file name
		// from getName.
		final Properties p = Engine.config.loadSpecificProperties(new File(generatedFilePath));
		if (p != null) {
			ret = p.getProperty("display_name");
		}
		if (ret == null) {
			ret = (String)getSettingValues().get("display_name");
		}
		if (ret == null) {
			ret = getName();
		}
		return ret;
	}

	@Override
	public String getShortDisplayName() {
		String ret = null;
		// Same fallback chain as getDisplayName, using the display_name_short key.
		final Properties p = Engine.config.loadSpecificProperties(new File(generatedFilePath));
		if (p != null) {
			ret = p.getProperty("display_name_short");
		}
		if (ret == null) {
			ret = (String)getSettingValues().get("display_name_short");
		}
		if (ret == null) {
			ret = getName();
		}
		return ret;
	}

	public String getResultFilepath() {
		return this.generatedFilePath;
	}
}
