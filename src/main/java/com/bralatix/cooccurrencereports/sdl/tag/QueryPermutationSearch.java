/*
 * Search tag that builds its query from the current query permutation. Most search settings (sort,
 * title, filters, types, statuses, facets, similarity, dates, volume) are first looked up among
 * the original URL parameters of the permutation found through
 * QueryPermutations.getCurrentQueryPermutation. Only when that lookup yields null does the setting
 * fall back to the superclass default. The query text is the conjunction of the permutation's
 * terms, built by the engine's query helper, and the search type is fixed to advanced. The only
 * state held is the scope captured by the nested property view.
 */
package com.bralatix.cooccurrencereports.sdl.tag;

import com.bralatix.cooccurrencereports.QueryPermutation;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.search.SearchFilter;
import com.bralatix.search.shared.tag.SearchEngineTag;
import com.bralatix.sdk.search.SearchEngine;
import com.bralatix.sdk.search.SearchQuery;
import com.bralatix.search.shared.tag.SearchEngineSearchTag;

import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * To be used inside {@link Report} and {@link QueryPermutation} loops.</br>
 * See {@link QueryPermutations} and {@link EntryReports}.</br>
 * </p>
 * Provide the default defaults, AND first look for defaults from the original query of the current {@link QueryPermutation}.
 */
public class QueryPermutationSearch extends SearchEngineSearchTag {
    public QueryPermutationSearch(Configuration config) {
        super(config);
    }

    @Override
    protected String getSortBy(Scope scope) {
        // Any non-null value from the original URL wins; null means no permutation is current or
        // the lookup found nothing, and the superclass value is used instead.
        final String fromOriginalUrl = getOriginalUrlParameterValueFromCurrentQueryPermutation(scope, "sortby");
        if (fromOriginalUrl != null) {
            return fromOriginalUrl;
        }
        return super.getSortBy(scope);
    }

    /**
     * Unlike the neighbouring getters, no original-URL lookup is done here and the superclass is
     * not consulted.
     */
    protected String getSearchType(Scope scope) {
        // Always use the advanced query structure.
        return "adv";
    }

    @Override
    protected String getTitle(Scope scope) {
        final String fromOriginalUrl = getOriginalUrlParameterValueFromCurrentQueryPermutation(scope, "title");
        if (fromOriginalUrl != null) {
            return fromOriginalUrl;
        }
        return super.getTitle(scope);
    }

    /**
     * Returns null after logging a warning when either the engine or the current permutation is
     * missing. An empty property set is passed, so no engine name is supplied and the lookup
     * depends on a current engine, such as the one EntryReports installs.
     */
    protected String getQueryString(Scope scope) {
        final SearchEngine engine = SearchEngineTag.getNamedOrCurrentSearchEngine(scope, SimpleProperties.emptyGetProperty(), null);
        if (engine == null) {
            logMissingObjectWarning(scope, SearchEngine.class);
            return null;
        }
        final QueryPermutation currentQueryPermutation = QueryPermutations.getCurrentQueryPermutation(scope);
        if (currentQueryPermutation == null) {
            logMissingObjectWarning(scope, QueryPermutation.class);
            return null;
        }
        // All terms must match together: terms [a, b] become the engine's conjunction query of a
        // and b, whose exact syntax is left to the query helper.
        return engine.getQueryHelper().getConjunctionQuery(currentQueryPermutation.getTerms());
    }

    @Override
    protected GetProperty getOtherQueryProperties(Scope scope) {
        // The original-URL view is the primary source, with the superclass properties supplied as
        // its defaults.
        return new QueryPermutationOriginalUrlParameterValue(scope).withDefaults(super.getOtherQueryProperties(scope));
    }

    @Override
    protected List<? extends SearchFilter> getFilters(Scope scope, SearchEngine engine) {
        // The raw filter string from the original URL is turned into filter objects by the
        // engine's query helper, using the current context.
        final String fromOriginalUrl = getOriginalUrlParameterValueFromCurrentQueryPermutation(scope, "filter");
        if (fromOriginalUrl != null) {
            return engine.getQueryHelper().getSearchFilters(scope.getContext(), fromOriginalUrl);
        }
        return super.getFilters(scope, engine);
    }

    @Override
    protected String getTypes(Scope scope) {
        final String fromOriginalUrl = getOriginalUrlParameterValueFromCurrentQueryPermutation(scope, "types");
        if (fromOriginalUrl != null) {
            return fromOriginalUrl;
        }
        return super.getTypes(scope);
    }

    /**
     * Unlike most getters there is no superclass fallback: without a 'proj' parameter this returns
     * null. A given value is resolved as project ids or names, and the resulting projects are
     * expanded into the query's project form.
     */
    protected String getProj(Scope scope) {
        final String fromOriginalUrl = getOriginalUrlParameterValueFromCurrentQueryPermutation(scope, "proj");
        if (fromOriginalUrl != null) {
            final Set<? extends Project> projs = scope.getContext().getSdkFactory().createProjectsFromIdsOrNames(fromOriginalUrl);
            return SearchQuery.expandProjectsForQuery(projs);
        }
        return null;
    }

    @Override
    protected String getStatuses(Scope scope) {
        final String fromOriginalUrl = getOriginalUrlParameterValueFromCurrentQueryPermutation(scope, "statuses");
        if (fromOriginalUrl != null) {
            return fromOriginalUrl;
        }
        return super.getStatuses(scope);
    }

    @Override
    protected String getFacets(Scope scope) {
        final String fromOriginalUrl = getOriginalUrlParameterValueFromCurrentQueryPermutation(scope, "facets");
        if (fromOriginalUrl != null) {
            return fromOriginalUrl;
        }
        return super.getFacets(scope);
    }

    @Override
    protected String getSimilarTo(Scope scope) {
        final String fromOriginalUrl = getOriginalUrlParameterValueFromCurrentQueryPermutation(scope, "similarTo");
        if (fromOriginalUrl != null) {
            return fromOriginalUrl;
        }
        return super.getSimilarTo(scope);
    }

    @Override
    protected String getSimilarType(Scope scope) {
        final String fromOriginalUrl = getOriginalUrlParameterValueFromCurrentQueryPermutation(scope, "similarType");
        if (fromOriginalUrl != null) {
            return fromOriginalUrl;
        }
        return super.getSimilarType(scope);
    }

    @Override
    protected boolean getUseDateRange(Scope scope) {
        final String fromOriginalUrl = getOriginalUrlParameterValueFromCurrentQueryPermutation(scope, "daterange");
        if (fromOriginalUrl != null) {
            // The 'daterange' text is converted to a boolean, with false passed as the
            // conversion's default.
            return NativeTypeConversion.string2boolean(fromOriginalUrl, false);
        }
        return super.getUseDateRange(scope);
    }

    @Override
    protected String getDateType(Scope scope) {
        final String fromOriginalUrl = getOriginalUrlParameterValueFromCurrentQueryPermutation(scope, "datetype");
        if (fromOriginalUrl != null) {
            return fromOriginalUrl;
        }
        return super.getDateType(scope);
    }

    @Override
    protected String getStartDate(Scope scope) {
        final String fromOriginalUrl = getOriginalUrlParameterValueFromCurrentQueryPermutation(scope, "sd");
        if (fromOriginalUrl != null) {
            return fromOriginalUrl;
        }
        return super.getStartDate(scope);
    }

    @Override
    protected String getEndDate(Scope scope) {
        final String fromOriginalUrl = getOriginalUrlParameterValueFromCurrentQueryPermutation(scope, "ed");
        if (fromOriginalUrl != null) {
            return fromOriginalUrl;
        }
        return super.getEndDate(scope);
    }

    @Override
    protected String getLastDate(Scope scope) {
        final String fromOriginalUrl = getOriginalUrlParameterValueFromCurrentQueryPermutation(scope, "ld");
        if (fromOriginalUrl != null) {
            return fromOriginalUrl;
        }
        return super.getLastDate(scope);
    }

    @Override
    protected String getVolume(Scope scope) {
        final String fromOriginalUrl = getOriginalUrlParameterValueFromCurrentQueryPermutation(scope, "brief");// the URL parameter "brief" maps to the volume
        if (fromOriginalUrl != null) {
            return fromOriginalUrl;
        }
        return super.getVolume(scope);
    }

    /**
     * Shared lookup for every original-URL getter and for the nested property view. It returns
     * null when no permutation is in scope; otherwise it returns the named parameter with null as
     * the default, so callers treat null as 'not given'.
     */
    private static final String getOriginalUrlParameterValueFromCurrentQueryPermutation(Scope scope, String urlParamName) {
        final QueryPermutation currentQueryPermutation = QueryPermutations.getCurrentQueryPermutation(scope);
        if (currentQueryPermutation != null) {
            return SimpleProperties.loadString(currentQueryPermutation.getOriginalUrlParameters(), urlParamName, null);
        }
        return null;
    }

    /**
     * View over the current permutation's original URL parameters. It stores only the scope and
     * looks the permutation up again on each call, so it reflects whichever permutation is current
     * when read.
     */
    private static final class QueryPermutationOriginalUrlParameterValue implements GetProperty {
        private final Scope scope;

        private QueryPermutationOriginalUrlParameterValue(Scope scope) {
            this.scope = scope;
        }

        /**
         * Returns an empty set rather than null when no permutation is current.
         */
        @Override
        public final Set<String> getPropertyNames() {
            final QueryPermutation currentQueryPermutation = QueryPermutations.getCurrentQueryPermutation(scope);
            if (currentQueryPermutation == null) {
                return Collections.emptySet();
            }
            return currentQueryPermutation.getOriginalUrlParameters().getPropertyNames();
        }

        @Override
        public final String getProperty(String name) {
            // Yields null both for a name the original URL lacks and when no permutation is
            // current.
            return getOriginalUrlParameterValueFromCurrentQueryPermutation(scope, name);
        }
    }
}
