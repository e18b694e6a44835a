/*
 * Supplies the titles for a search page: an HTML title, a section title and a page title. Each one
 * is branded with the engine's display name or logo unless the view's "branded" setting is false,
 * and is otherwise generic. The engine comes from the view's "engine" setting, or from the user's
 * preferred search engine when that setting is blank. The HTML title also adds the query text and
 * a count of the filters parsed from the URL.
 */
package com.bralatix.search.shared.view;

import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.search.SearchEngine;
import com.bralatix.sdk.search.SearchQuery;
import com.bralatix.sdk.util.HtmlUtil;
import com.bralatix.sdk.view.TitleProvider;
import com.bralatix.sdk.view.ViewAssembly;
import com.tractionsoftware.commons.util.CollectionsUtil;

import org.apache.commons.lang3.StringUtils;

public final class ExtSearchTitles extends TitleProvider {
    public ExtSearchTitles(ViewAssembly assembly) {
        super(assembly);
    }

    /**
     * A blank setting falls back to the user's preference and fails with MessageException if there
     * is none. A name that matches no engine fails with ConfigurationException instead.
     */
    private final SearchEngine getEngine() {
        final String engineName = SimpleProperties.loadString(viewConfig(), "engine", null);
        if (StringUtils.isBlank(engineName)) {
            final SearchEngine ret = this.context.getUser().getUserPreferences(this.context).getSearchEngine();
            if (ret == null) {
                throw new MessageException("No preferred search engine.");
            }
            return ret;
        }

        final SearchEngine ret = ServerConfiguration.getInstance().getSearchFactory().getSearchEngine(engineName);
        if (ret == null) {
            throw new ConfigurationException("Invalid search engine name \"" + engineName + "\".");
        }
        return ret;
    }

    @Override
    public final String getHtmlTitle() {
        final StringBuilder sb = new StringBuilder();

        final CTractionUrl url = this.context.getUrl();
        final String query = url.getParameter("query");
        final String filter = url.getParameter("filter");

        final SearchEngine engine = getEngine();
        sb.append(HtmlUtil.getLiteralText(getDisplayNameOrGenericSearchDisplayName()));

        // The query object is built only so the engine can parse the "filter" parameter into
        // separate filters, which are then counted.
        final SearchQuery<?,?> q = engine.createDefaultBaseQuery(context);
        q.setQuery(query);
        q.setFilter(filter);

        if (! StringUtils.isBlank(query)) {
            sb.append(": ");
            sb.append(HtmlUtil.getLiteralText(query));
        }

        // The count picks the suffix, for example 0 adds nothing, 1 adds " (1 filter)", and 3 adds
        // " (3 filters)".
        final int filterCount = CollectionsUtil.size(q.getFilters());
        switch (filterCount) {
        case 0:
            // none
            break;
        case 1:
            sb.append(" (1 filter)");
            break;
        default:
            sb.append(" (");
            sb.append(filterCount);
            sb.append(" filters)");
        }

        return sb.toString();
    }

    @Override
    public final String getSectionTitle() {
        // Unlike getHtmlTitle, this returns the name without HTML escaping.
        return getDisplayNameOrGenericSearchDisplayName();
    }

    private final String getDisplayNameOrGenericSearchDisplayName() {
        if (useBranded()) {
            return getEngine().getDisplayName();
        }
        return i18n.core("Search");
    }

    @Override
    public final String getPageTitle() {
        final StringBuilder ret = new StringBuilder();

        // The logo and its trailing space are added only when branding is on and the engine
        // returns a non-blank logo URL. The page title always ends with the localized "Search".
        if (useBranded()) {
            final String logoUrl = getLogoUrl();
            if (!StringUtils.isBlank(logoUrl)) {
                ret.append("<img src=\"");
                ret.append(logoUrl);
                ret.append("\">");
                ret.append(" ");
            }
        }
        ret.append(i18n.core("Search"));
        return ret.toString();
    }

    private final String getLogoUrl() {
        return getEngine().getLogoUrl(this.context);
    }

    private final boolean useBranded() {
        // Branding is on when the key is absent.
        return SimpleProperties.loadBoolean(this.context.getViewAssembly().getConfiguration(), "branded", true);
    }
}
