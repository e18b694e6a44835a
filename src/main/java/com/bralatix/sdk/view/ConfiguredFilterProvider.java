package com.bralatix.sdk.view;

import com.bralatix.sdk.props.GetProperty;

/**
 * Supplies the entry-type filter settings from view properties, with defaults that depend on the
 * view type.
 */
public final class ConfiguredFilterProvider implements GenericFilterProvider.EntryTypeFilterProvider {
    private final GetProperty properties;
    private final String viewType;

    /**
     * Creates a new instance of this class
     * @param properties a properties object to get the filter config from
     * @param viewType the current view type
     */
    public ConfiguredFilterProvider(GetProperty properties, String viewType) {
        this.properties = properties;
        this.viewType = viewType;
    }

    @Override
    public final String getSpecificTypes() {
        return properties.getProperty("entry_type_filter_default");
    }

    @Override
    public final String getFamily() {
        // First check for explicit config
        final String fromViewConfig = properties.getProperty("entry_type_filters_family");
        if (fromViewConfig != null) {
            return fromViewConfig;
        }

        // Without explicit config only the "rchron" view type gets a family. Every other type
        // returns null.
        if ("rchron".equals(viewType)) {
            return "normal";
        }

        // No family for other view types
        return null;
    }

    @Override
    public final boolean getIncludeSystem() {
        // System types are excluded and normal types included unless properties say otherwise.
        return properties.getBooleanProperty("entry_type_filters_family_include_system", false);
    }

    @Override
    public final boolean getIncludeNormal() {
        return properties.getBooleanProperty("entry_type_filters_family_include_normal", true);
    }
}
