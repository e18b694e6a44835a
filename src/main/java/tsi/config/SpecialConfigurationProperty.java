/*
 * Names the reserved '__'-prefixed keys that carry a configuration's metadata, and provides
 * helpers to add, copy or strip three of them: the file path, the plugin root and the plugin name.
 * INHERITS and ALIASES are only declared here and are left alone by those helpers.
 */
package tsi.config;

import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.util.JavaFileUtil;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.io.File;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;

/**
 * Captures the set of special properties that store meta data about a
 * configuration.
 */
public enum SpecialConfigurationProperty {

	INHERITS("__inherits"),
	ALIASES("__aliases"),
	FILEPATH("__filepath"),
	PLUGIN_ROOT("__plugin_root"),
	PLUGIN_NAME("__plugin_name");

	public final String key;

	SpecialConfigurationProperty(String key) {
		this.key = key;
	}

	private final void copy(GetProperty source, Map<? super String,? super String> dest) {
		CollectionsUtil.putIfNotNull(this.key, source.getProperty(this.key), dest);
	}

	/**
	 * Null maps are ignored, and the inherits and aliases keys stay in place.
	 */
	public static final void removeNormalMetaDataProperties(Map<?,?> properties) {
		if (properties != null) {
			properties.remove(FILEPATH.key);
			properties.remove(PLUGIN_NAME.key);
			properties.remove(PLUGIN_ROOT.key);
		}
	}

    /**
     * Writes each value only when it is available, so a missing path, plugin, root or name leaves
     * any existing entry unchanged.
     */
    static void addNormalMetaDataProperties(PluginFolder plugin, Path filepath,
            Properties p) {
		if (filepath != null) {
			p.put(FILEPATH.key, filepath.toString());
		}
        if (plugin != null) {
            File root = plugin.getRoot();
            if (root != null) {
                p.put(PLUGIN_ROOT.key, root.getPath());
            }
            String name = plugin.getName();
            if (name != null) {
                p.put(PLUGIN_NAME.key, name);
            }
        }

		
	}
    
	private static final void addNormalMetaDataProperties(String pluginName, File root, File file, Map<? super String,? super String> dest) {
	    if (dest != null) {
            dest.put("__filepath", JavaFileUtil.platformIndependentPath(file.getPath()));
            if (root != null) {
                dest.put("__plugin_root", root.getPath());
            }
            if (pluginName != null) {
                dest.put("__plugin_name", pluginName);
            }
        }
	}
	
	/**
	 * Copies the same three keys that removeNormalMetaDataProperties strips, passing each key with
	 * the source's value to CollectionsUtil.putIfNotNull.
	 */
	public static final void copyNormalMetaDataProperties(GetProperty source, Map<? super String,? super String> dest) {
		FILEPATH.copy(source, dest);
		PLUGIN_ROOT.copy(source, dest);
		PLUGIN_NAME.copy(source, dest);
	}
}
