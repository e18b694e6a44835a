/*
 * Loads Tab objects once at construction, one group per subdirectory of the "tabs" directory
 * inside the configuration directory, and serves them by area name. Each group maps tab names to
 * tabs as filled by the loader. The getTabs methods return new lists, so callers can change them
 * without touching the stored maps. An unknown area gives null, while a known area asked for no
 * names gives an empty list.
 */
package tsi.config;

import com.bralatix.sdk.config.TabFactory;
import com.bralatix.sdk.view.Tab;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final public class TabFactory_ extends AbstractConfiguredElementFactory implements TabFactory {

  private static final String TABS_DIR = "tabs";
  
  public static final TabFactory_ createInstance(String configDirectoryPath) {
    return new TabFactory_(configDirectoryPath);
  }

  /**
   * Keyed by the area subdirectory's name; never changed after construction.
   */
  private final Map<String, Map<String, Tab>> area2tabs = new HashMap<String, Map<String, Tab>>();

  private TabFactory_(String configDirectoryPath) {
    super(configDirectoryPath);

    final String tabsBaseDirectoryPath = configDirectoryPath + File.separator + TABS_DIR;
    for (final File areaDir : ConfigurationUtils.getDirectoryChildren(new File(tabsBaseDirectoryPath))) {
      final String areaName = areaDir.getName();
      final String areaDirName = tabsBaseDirectoryPath + File.separator + areaName;
      final Map<String, Tab> name2tab = new HashMap<String, Tab>();
      initLoader().createConfiguredObjects(areaDirName, Tab.class, Tab.class, name2tab);
      area2tabs.put(areaName, name2tab);
    }

  }

  @Override
  public final List<Tab> getTabs(String area) {
    final Map<String, Tab> tabs4area = area2tabs.get(area);
    if (tabs4area == null) {
      return null;
    }
    // The order follows HashMap iteration, not any defined tab order.
    return new ArrayList<Tab>(tabs4area.values());
  }

  @Override
  public final List<Tab> getTabs(String area, List<String> tabNames) {
    final Map<String, Tab> tabs4area = area2tabs.get(area);
    if (tabs4area == null) {
      return null;
    }

    if (tabNames == null || tabNames.isEmpty()) {
      return new ArrayList<Tab>(0);
    }

    // The result follows the order of tabNames and skips names the area lacks. A name listed twice
    // appears twice.
    final List<Tab> ret = new ArrayList<Tab>(tabNames.size());
    for (final String tabName : tabNames) {
      final Tab tab = tabs4area.get(tabName);
      if (tab != null) {
        ret.add(tab);
      }
    }
    return ret;
  }
}
