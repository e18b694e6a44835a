/*
 * Loads help tips from the help/tips configuration directory and serves them by set key. init
 * reads every properties file there through Engine.config, turns each key ending in _text into a
 * Tip paired with the matching _link key, and stores each file's tips as an immutable list.
 */
package tsi.config;

import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.view.Tip;

import core.traction.Engine;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public final class TipFactory {
	private static final String HELP_DIR = "help";
	private static final String TIPS_DIR = "tips";
	
	public static final String getTipsDir(final String configdir) {
		return configdir + File.separator + HELP_DIR + File.separator
				+ TIPS_DIR;
	}
	
	private final Map<String, List<Tip>> tips = new HashMap<>();
	
	public final void init(final String configdir) {
		final Map<String, LoadedProperties> sets =
				Engine.config.loadPropertiesFiles(getTipsDir(configdir));
		for (final Map.Entry<String, LoadedProperties> entry : 
				sets.entrySet()) {
			final Properties props = entry.getValue().getProperties();
			final ArrayList<String> keys = new ArrayList<>(
					props.stringPropertyNames());
			// Sorting the keys fixes tip order, so a file with b_text and a_text lists the a tip
			// first.
			Collections.sort(keys);
			final ArrayList<Tip> values = new ArrayList<>();
			final Configuration_ config =
					new Configuration_(entry.getKey(), props);
			for (final String key : keys) {
				if (key.endsWith("_text")) {
					values.add(new Tip_(config, key, subkey(key, "link")));
				}
			}
			tips.put(entry.getKey(), ImmutableList.copyOf(values));
		}
	}
	
	private final String subkey(final String textkey, final String type) {
		// Drops the five-character _text suffix and appends the type: welcome_text with link gives
		// welcome_link.
		return textkey.substring(0, textkey.length() - 5) + "_" + type;
	}

	public final List<Tip> getTips(final String type) {
		// Returns null for a key that had no loaded properties file.
		return tips.get(type);
	}
}
