/*
 * Builds lists of Tip objects from the properties files in the help/tips directory under a
 * configuration directory, with one list per key that Engine.config.loadPropertiesFiles returns.
 * In each file, every key ending in "_text" becomes a tip paired with the matching key ending in
 * "_link", in sorted key order. The lists are immutable and built once at construction, and
 * getTips returns null for an unknown type.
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

final public class TipFactory extends AbstractConfiguredElementFactory {

  private static final String HELP_DIR = "help";
  private static final String TIPS_DIR = "tips";

  public static final String getTipsDir(String configdir) {
    return configdir + File.separator + HELP_DIR + File.separator + TIPS_DIR;
  }

  public static final TipFactory createInstance(String configDirectoryPath) {
    return new TipFactory(configDirectoryPath);
  }

  private final Map<String, List<Tip>> tips = new HashMap<String, List<Tip>>();

  private TipFactory(String configDirectoryPath) {
    super(configDirectoryPath);
    final Map<String, LoadedProperties> sets =
        Engine.config.loadPropertiesFiles(getTipsDir(configDirectoryPath));
    for (final Map.Entry<String, LoadedProperties> entry : sets.entrySet()) {
      final Properties props = entry.getValue().getProperties();
      final ArrayList<String> keys = new ArrayList<String>(props.stringPropertyNames());
      // Sorting gives tips a stable order, for example "a_text" before "b_text".
      Collections.sort(keys);
      final ArrayList<Tip> values = new ArrayList<Tip>();
      final Configuration_ config = new Configuration_(entry.getKey(), props);
      for (final String key : keys) {
        if (key.endsWith("_text")) {
          values.add(new Tip_(config, key, subkey(key, "link")));
        }
      }
      tips.put(entry.getKey(), ImmutableList.copyOf(values));
    }
  }

  private final String subkey(String textkey, String type) {
    // Drops the 5-character "_text" suffix, so "intro_text" becomes "intro_link". The caller has
    // already checked that suffix.
    return textkey.substring(0, textkey.length() - 5) + "_" + type;
  }

  public final List<Tip> getTips(String type) {
    return tips.get(type);
  }

}
