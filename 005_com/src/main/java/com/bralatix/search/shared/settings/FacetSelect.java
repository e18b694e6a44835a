/*
 * Fills a select setting with the facets of the search engine named by its "engine" property.
 * validateConfiguration requires that property to be non-empty. getEditor looks the engine up
 * through the server's search factory and adds one option per available facet, using the field
 * name as the value and the display name as the label. When no engine is found, the editor is
 * returned without any facet options.
 */
package com.bralatix.search.shared.settings;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.search.Facet;
import com.bralatix.sdk.search.SearchEngine;
import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.sdk.settings.SettingEditor;
import com.bralatix.settings.Select;

import java.io.PrintWriter;

/** Provides a dropdown of the facets available in a search engine. */
public final class FacetSelect extends Select {

    @Override
    public final boolean validateConfiguration(final Configuration testConfig, final PrintWriter errorStream) {
        // Passes the result of requireNonEmptyProperty straight through; that check is also handed
        // the error stream.
        if (requireNonEmptyProperty("engine", testConfig, errorStream)) {
            return true;
        }
        return false;
    }

    /**
     * @return the search engine named by the "engine" property
     */
    private final SearchEngine<?, ?> getEngine() {
        return ServerConfiguration.getInstance().getSearchFactory().getSearchEngine(
            SimpleProperties.loadString(getConfiguration(), "engine", (String) null));
    }

    @Override
    public final SettingEditor getEditor(final SettingContainer container) {

        final SingleSelectEditor ret = getSelectEditor(container);

        final SearchEngine<?, ?> engine = getEngine();

        if (engine == null) {
            return ret;
        }
        for (final Facet f : engine.getAvailableFacets()) {
            ret.addOption(f.getFieldName(), f.getDisplayName());
        }

        return ret;
    }
}
