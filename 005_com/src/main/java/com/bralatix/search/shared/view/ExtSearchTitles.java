/*
 * Builds the HTML, section and page titles for a search page. getEngine picks the engine named by
 * the view's "engine" configuration, or the user's preferred engine when that is blank. It
 * resolves the engine again on every call rather than caching it. The "branded" setting, true by
 * default, decides whether titles use the engine's display name and logo or the generic localized
 * "Search" text. getHtmlTitle appends the "query" URL parameter and a count of the filters the
 * engine's base query derives from the "filter" parameter.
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
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;

public final class ExtSearchTitles extends TitleProvider {
    private final SearchEngine<?, ?> getEngine() {
        final String engineName = SimpleProperties.loadString(context.getViewAssembly().getConfiguration(), "engine", null);
        if (StringUtils.isBlank(engineName)) {
            final SearchEngine<?, ?> engineFromPrefs = context.getUser().getUserPreferences(context).getSearchEngine();
            if (engineFromPrefs == null) {
                // A blank configured name with no preferred engine ends here, so no title can be
                // produced without some engine.
                throw new MessageException("No preferred search engine.");
            } else {
                return engineFromPrefs;
            }
        } else {
            final SearchEngine<?, ?> ret = ServerConfiguration.getInstance().getSearchFactory().getSearchEngine(engineName);
            if (ret == null) {
                // A name that is set but unknown is reported as a configuration problem rather
                // than as a user message.
                throw new ConfigurationException("Invalid search engine name \"" + engineName + "\".");
            } else {
                return ret;
            }
        }
    }

    @Override
    public final String getHtmlTitle() throws IOException {
        final StringBuilder sb = new StringBuilder();
        
        final CTractionUrl url = context.getUrl();
        final String query = url.getParameter("query");
        final String filter = url.getParameter("filter");
        
        // Resolved even when titles are unbranded, because the base query below needs an engine.
        final SearchEngine<?, ?> engine = getEngine();
        sb.append(HtmlUtil.getLiteralText(getDisplayNameOrGenericSearchDisplayName()));
        
        // The filter count is read from this query after setFilter, so it reflects how the engine
        // splits the "filter" text rather than the raw parameter.
        final SearchQuery<?, ?> q = engine.createDefaultBaseQuery(context);
        q.setQuery(query);
        q.setFilter(filter);
        // form base/title: query (x filters)
        
        if (!StringUtils.isBlank(query)) {
            sb.append(": ");
            sb.append(HtmlUtil.getLiteralText(query));
        }
        // For example, an unbranded page with query "budget" and two filters yields the localized
        // Search text followed by ": budget (2 filters)". A blank query omits the colon part, and
        // zero filters adds nothing.
        int filterCount = CollectionsUtil.size(q.getFilters());
        switch (filterCount) {
            case 0:
                break;
            case 1:
                sb.append(" (1 filter)");
                break;
            default:
                sb.append(" (");
                    sb.append(filterCount);
                sb.append(" filters)");
                break;
        }
        
        return sb.toString();
    }

    @Override
    public final String getSectionTitle() throws IOException {
        return getDisplayNameOrGenericSearchDisplayName();
    }
    
    private final String getDisplayNameOrGenericSearchDisplayName() {
        if (useBranded()) {
            return getEngine().getDisplayName();
        } else {
            return i18n.core("Search");
        }
    }

    @Override
    public final String getPageTitle() throws IOException {
        final StringBuilder ret = new StringBuilder();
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
        return getEngine().getLogoUrl(context);
    }
    
    private final boolean useBranded() {
        // Defaults to true, so titles are branded unless the view configuration sets "branded" to
        // false.
        return SimpleProperties.loadBoolean(context.getViewAssembly().getConfiguration(), "branded", true);
    }
}
