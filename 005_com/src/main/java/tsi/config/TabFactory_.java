/*
 * Loads tab definitions from the configuration's tabs directory, one subdirectory per area, and
 * answers lookups by area name. init must run before the getters: for each area subdirectory it
 * has the inherited loader build a map from tab name to Tab and stores it under that
 * subdirectory's name. Both getTabs methods read this map and hand back a new list on each call,
 * returning null for an area that had no subdirectory.
 */
package tsi.config;

import com.bralatix.sdk.config.TabFactory;
import com.bralatix.sdk.view.Tab;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A factory class for the tabs configuration.
 */
public final class TabFactory_ extends AbstractConfiguredElementFactory implements TabFactory {
    private static final String TABS_DIR = "tabs";

    private final Map<String, Map<String, Tab>> area2tabs = new HashMap<>();

    public final void init(final String configurationDirectoryPath) {
        final String tabsBaseDirectoryPath =
                configurationDirectoryPath + File.separator + TABS_DIR;

        for (final File areaDir : ConfigurationUtils.getDirectoryChildren(
                new File(tabsBaseDirectoryPath))) {
            final String areaName = areaDir.getName();
            final String areaDirName = tabsBaseDirectoryPath + File.separator + areaName;

            final Map<String, Tab> name2tab = new HashMap<>();
            loader().createConfiguredElements(
                    areaDirName, Tab.class, Tab.class, name2tab);
            area2tabs.put(areaName, name2tab);
        }
    }

    @Override
    public final List<Tab> getTabs(final String area) {
        final Map<String, Tab> tabs4area = area2tabs.get(area);
        if (tabs4area == null) {
            // Null marks an area with no loaded subdirectory, so callers can tell it apart from an
            // area whose tab map is empty.
            return null;
        } else {
            return new ArrayList<>(tabs4area.values());
        }
    }

    @Override
    public final List<Tab> getTabs(
            final String area, final List<String> tabNames) {
        final Map<String, Tab> tabs4area = area2tabs.get(area);
        if (tabs4area == null) {
            return null;
        } else {
            if (tabNames == null || tabNames.isEmpty()) {
                return new ArrayList<>(0);
            } else {
                final List<Tab> ret = new ArrayList<>(tabNames.size());
                // Result order follows tabNames, not the map; unknown names are skipped and
                // repeated names add the tab again, so [b, x, b] with only b known yields [b, b].
                for (final String tabName : tabNames) {
                    final Tab tab = tabs4area.get(tabName);
                    if (tab != null) {
                        ret.add(tab);
                    }
                }
                return ret;
            }
        }
    }
}
