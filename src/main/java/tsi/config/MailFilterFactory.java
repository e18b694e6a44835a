/*
 * Loads mail filter objects from the mail/filters subdirectory of a configuration directory once,
 * in the constructor, into a name-keyed map. Lookups are then served from that map by a single
 * name, by a collection of names, as a list of all filters, or as the selectable subset chosen by
 * ConfigurationUtils.
 */
package tsi.config;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.mail.MailFilter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public final class MailFilterFactory extends AbstractConfiguredElementFactory {

    private static final String FILTERS_DIR = "mail" + File.separator + "filters";

    public static final MailFilterFactory createInstance(String configDirectoryPath) {
        return new MailFilterFactory(configDirectoryPath);
    }

    private static final String getMailFilterConfigurationsDirectoryPath(String configDirectoryPath) {
        return configDirectoryPath + File.separator + FILTERS_DIR;
    }

    private final Map<String, MailFilter> filters = new HashMap<>();

    private MailFilterFactory(String configDirectoryPath) {
        super(configDirectoryPath);
        initLoader().createConfiguredObjects(getMailFilterConfigurationsDirectoryPath(configDirectoryPath),
                MailFilter.class, null, filters);
    }

    public final MailFilter getFilter(String name) {
        return filters.get(name);
    }

    public final Set<MailFilter> getFilters(Collection<String> names) {
        if (names == null) {
            return ImmutableSet.of();
        }
        // Names without a filter are dropped and the set removes repeats, so the names a, b, a,
        // zz, with no zz filter, yield the two filters for a and b.
        return ImmutableSet.copyOf(names.stream()
            .map(this::getFilter)
            .filter(Objects::nonNull)
            .iterator()
        );
    }

    public final List<MailFilter> getAllFilters() {
        // A fresh list is returned, so changes to it do not alter the map.
        return new ArrayList<>(filters.values());
    }

    public final List<MailFilter> getSelectableFilters() {
        return ConfigurationUtils.getSelectable(filters.values());
    }

}
