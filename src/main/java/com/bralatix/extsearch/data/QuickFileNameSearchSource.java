/*
 * Turns one posted file-name value into a search-results URL that is stored on the form, instead
 * of loading or saving records. setValues picks an engine from the form's "engine" property or the
 * user's preferences, builds FileNameQueryParameters from the posted text and the form's "query"
 * namespace, asks the engine for a query, and writes its results URL to the form property
 * "new_url". The parameter object matches either the whole name literally or every text part as a
 * substring, limits hits to types "p" and "a", and reads date limits through LocalDateRangeParams
 * only when asked. Problems are reported by writing a message to "_search" and returning early.
 */
package com.bralatix.extsearch.data;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.DateRange;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.form.StandardDateRange;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.search.QueryHelper;
import com.bralatix.sdk.search.SearchEngine;
import com.bralatix.sdk.search.SearchFilter;
import com.bralatix.sdk.search.SearchQuery;
import com.bralatix.sdk.util.StringEscapeUtil;
import com.bralatix.search.shared.tag.QueryDateRangeUtil;
import com.bralatix.search.shared.tag.SearchEngineTag;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import tsi.sdk.data.AbstractDataSource;

/**
 * This is a fake data source that provides a way to do a "plain" search for just the file name in a simple page.
 */
public final class QuickFileNameSearchSource extends AbstractDataSource {

    public QuickFileNameSearchSource(Context ctx, Configuration factoryConfig, FormDefinition definition) {
        super(ctx, factoryConfig, definition);
    }

    /**
     * Nothing is read into data here, so this source only acts on submit through setValues.
     */
    @Override
    public final void getValues(Map<String, String> referenceFields, GetPutProperty data) {
        // Do nothing.
    }

    @Override
    public final void setValues(GetProperty postData, GetPutProperty data) {
        // The computed URL goes onto the definition's form properties, not into data; data only
        // ever receives the "_search" error messages.
        final GetPutProperty formProps = definition.getFormProperties();

        // Look at properties of new form to get search engine.
        final SearchEngineTag.SelectedSearchEngine selectedEngine = getSelectedSearchEngine();
        // The lookup by name in getSelectedSearchEngine can yield a null engine, so this check
        // covers both sources of the engine and runs before the input is read.
        if (selectedEngine.getEngine() == null) {
            data.putProperty("_search", "No search engine.");
            return;
        }

        // Get the query string from the parameters.
        String query = postData.getProperty("field_value");
        // isBlank treats null, empty and whitespace-only input alike, so "   " gets the prompt and
        // no "new_url" is set.
        if (StringUtils.isBlank(query)) {
            data.putProperty("_search", "Please enter a value.");
            return;
        }

        // Create the query with the selected search engine.
        SearchQuery<?, ?> searchQuery = createQuery(selectedEngine.getEngine(), query);

        // The base URL targets the read-only form action with adv=true; getResultsURL adds the
        // query to it, and the flag tells it whether the engine was named by the form rather than
        // taken from preferences.
        final TractionUrl url = ctx.getSdkFactory().createUrl(TractionUrlGenerator.getReadOnlyFormAction());
        url.putBooleanProperty("adv", true);
        String calcURL = searchQuery.getResultsURL(url, selectedEngine.wasSpecificallyRequested());
        formProps.putProperty("new_url", calcURL);
    }

    /**
     * This source has no fields that depend on other fields, so nothing is ever recalculated.
     */
    @Override
    public final Map<String, String> getUpdatedDependentValues(GetProperty parent, String fieldName) {
        return Collections.emptyMap();
    }

    /**
     * A non-blank "engine" form property wins and is marked as specifically requested (true);
     * otherwise the user's preferred engine is used and marked false.
     */
    private final SearchEngineTag.SelectedSearchEngine getSelectedSearchEngine() {
        final String searchEngineName = definition.getFormProperties().getProperty("engine");
        return StringUtils.isNotBlank(searchEngineName)
                ? new SearchEngineTag.SelectedSearchEngine(ServerConfiguration.getInstance().getSearchFactory().getSearchEngine(
                        searchEngineName), true)
                : new SearchEngineTag.SelectedSearchEngine(ctx.getUser().getUserPreferences(ctx).getSearchEngine(), false);
    }

    /**
     * The "query" namespace holds the filter, sort, type, status, project and date settings; a
     * read-only view is handed out so the parameter objects cannot change the form.
     */
    private final GetProperty getQueryFormProperties() {
        return formProperties().getNamespace("query").toReadOnly();
    }

    private final SearchQuery<?, ?> createQuery(SearchEngine engine, String query) {
        return engine.createQuery(ctx, createFileNameQueryParameters(engine, query));
    }

    /**
     * Each setting is passed through as stored, so any of them may be null when the form does not
     * define it.
     */
    private final FileNameQueryParameters createFileNameQueryParameters(
            SearchEngine engine, String simpleFileNameTextQuery) {
        final GetProperty queryProperties = getQueryFormProperties();

        return new FileNameQueryParameters(engine, simpleFileNameTextQuery,
                queryProperties.getProperty("filter"),
                queryProperties.getProperty("sortby"),
                queryProperties.getProperty("types"),
                queryProperties.getProperty("statuses"),
                queryProperties.getProperty("proj"),
                getQueryDateRangeParams(queryProperties));
    }

    /**
     * The same read-only properties are wrapped, and the date keys are only read when
     * QueryDateRangeUtil asks for them.
     */
    private final QueryDateRangeUtil.Params getQueryDateRangeParams(GetProperty queryProperties) {
        return new LocalDateRangeParams(queryProperties);
    }

    /**
     * Immutable holder whose getters are read by the engine inside engine.createQuery; the query
     * string and filters are built on demand from the stored values.
     */
    private static final class FileNameQueryParameters implements SearchQuery.Parameters {
        private final SearchEngine engine;
        private final String fileNameSearch;
        private final String filterSpec;
        private final String sortBySpec;
        private final String typesSpec;
        private final String statusesSpec;
        private final String proj;
        private final QueryDateRangeUtil.Params dateRangeParams;

        private FileNameQueryParameters(SearchEngine engine, String fileNameSearch, String filterSpec,
                                        String sortBySpec, String typesSpec, String statusesSpec, String proj,
                                        QueryDateRangeUtil.Params dateRangeParams) {
            this.engine = engine;
            this.fileNameSearch = fileNameSearch;
            this.filterSpec = filterSpec;
            this.sortBySpec = sortBySpec;
            this.typesSpec = typesSpec;
            this.statusesSpec = statusesSpec;
            this.proj = proj;
            this.dateRangeParams = dateRangeParams;
        }

        /**
         * Two clauses are ORed: the whole input as one literal filename term, or all of its parts
         * as substrings; the added parentheses keep each clause grouped inside the disjunction.
         */
        @Override
        public final String getQuery() {
            final QueryHelper helper = engine.getQueryHelper();
            return helper.getDisjunctionQuery(ImmutableList.of(
                    "(" + getExactMatchQuery() + ")",
                    "(" + getPartsQuery() + ")"
            ));
        }

        @Override
        public final String getQueryType() {
            return "adv";
        }

        @Override
        public final List<? extends SearchFilter> getFilters() {
            // Restrict results to projects and artifacts.
            final String defaultFilterSpec = SearchFilter.createAnyEncoding(
                    "type",
                    ImmutableSet.of("p", "a")
            );
            // A null, empty or whitespace-only filter spec leaves only the type restriction.
            if (StringUtils.isBlank(filterSpec)) {
                return ImmutableList.of(new SearchQuery.Filter(engine, defaultFilterSpec));
            }

            // Joined with " AND " and parenthesized, so a filter spec containing a top-level OR
            // still stays within the type restriction.
            return ImmutableList.of(new SearchQuery.Filter(engine, defaultFilterSpec + " AND (" + filterSpec + ")"));
        }

        @Override
        public final String getSortBy() {
            return sortBySpec;
        }

        @Override
        public final String getTypes() {
            return typesSpec;
        }

        @Override
        public final String getStatuses() {
            return statusesSpec;
        }

        /**
         * No facets, similar-to or similar-type search is requested, and templates are excluded
         * below.
         */
        @Override
        public final String getFacets() {
            return null;
        }

        @Override
        public final String getProj() {
            return proj;
        }

        @Override
        public final String getSimilarTo() {
            return null;
        }

        @Override
        public final String getSimilarType() {
            return null;
        }

        @Override
        public final QueryDateRangeUtil.QueryDateRange getDateRange() {
            return QueryDateRangeUtil.getQueryDateRange(dateRangeParams);
        }

        @Override
        public final SearchQuery.Attributes getAttributes() {
            return ATTRIBUTES;
        }

        @Override
        public final boolean includeTemplates() {
            return false;
        }

        @Override
        public final GetProperty getOtherProperties() {
            return SimpleProperties.emptyGetProperty();
        }

        /**
         * Matches the full typed value as a single literal in the filename field, covering names
         * with spaces or punctuation that splitting would break apart.
         */
        private final String getExactMatchQuery() {
            return engine.getQueryHelper().createLiteralFieldScopedQueryTerm(
                    "filename", getLiteralFieldValue());
        }

        /**
         * Each part from splitSimpleTextQuery becomes a filename term with wildcards on both
         * sides, and all terms are ANDed, so every part must appear somewhere in the name.
         */
        private final String getPartsQuery() {
            final QueryHelper helper = engine.getQueryHelper();
            return helper.getConjunctionQuery(helper.splitSimpleTextQuery(fileNameSearch).stream()
                    .map(textQueryPart -> helper.createTextQuery(
                            "filename",
                            textQueryPart,
                            SearchQuery.WildcardMode.PREFIX_AND_SUFFIX,
                            false
                    ))
                    .collect(Collectors.toList())
            );
        }

        /**
         * Wildcard handling is turned off with WildcardMode.NONE, then double quotes are escaped
         * so a quote typed in the name stays part of the literal value.
         */
        private final String getLiteralFieldValue() {
            final String noWildcardsFileNameSearch = SearchQuery.WildcardMode.NONE.apply(fileNameSearch, true, true);
            return StringEscapeUtil.escapeChars(noWildcardsFileNameSearch, '\"');
        }

        /**
         * Shared across all instances; "showDuplicates" is the only property name and always
         * answers "true", while blank or other names give null, so getProperty and
         * getPropertyNames must be changed together.
         */
        private static final SearchQuery.Attributes ATTRIBUTES = new SearchQuery.Attributes() {
            @Override
            public final void foreachCompleteValue(String name, Consumer<String> valueProcessor) {
                // No complete values.
            }

            @Override
            public final String getProperty(String name) {
                if (StringUtils.isBlank(name)) {
                    return null;
                }

                if ("showDuplicates".equals(name)) {
                    return "true";
                }

                return null;
            }

            @Override
            public final Set<String> getPropertyNames() {
                return ImmutableSet.of("showDuplicates");
            }
        };
    }

    /**
     * Maps the "query" namespace keys onto date-range parameters for QueryDateRangeUtil.
     */
    private static class LocalDateRangeParams implements QueryDateRangeUtil.Params {
        private final GetProperty queryProperties;

        public LocalDateRangeParams(GetProperty queryProperties) {
            this.queryProperties = queryProperties;
        }

        @Override
        public final DateRange getSpecificRange() {
            // Only the end date is checked; a blank or missing start date is still passed to
            // StandardDateRange, and a false or absent "daterange" flag gives null.
            if (queryProperties.getBooleanProperty("daterange")) {
                // If the specific range is enabled but the end date is blank, the specific range is thrown out and the
                // search will be unfiltered by date.
                final String startDate = queryProperties.getProperty("sdate");
                final String endDate = queryProperties.getProperty("edate");
                if (StringUtils.isNotBlank(endDate)) {
                    return new StandardDateRange(startDate, endDate);
                }
            }
            return null;
        }

        /**
         * The relative-range keys "datetype", "sd", "ed" and "ld" are returned as stored and may
         * be null.
         */
        @Override
        public final String getType() {
            return queryProperties.getProperty("datetype");
        }

        @Override
        public final String getStartDateSpec() {
            return queryProperties.getProperty("sd");
        }

        @Override
        public final String getEndDateSpec() {
            return queryProperties.getProperty("ed");
        }

        @Override
        public final String getLastDateSpec() {
            return queryProperties.getProperty("ld");
        }
    }
}
