/*
 * Turns a submitted single-field search form into a search results URL. setValues validates the
 * configured field name, the chosen engine and the entered value, then bundles them with settings
 * from the form properties' "query" namespace into a SingleFieldValueParameters and asks the
 * engine for a query. The query's results URL is written back into the definition's form
 * properties under "new_url". The nested parameter class answers the engine's
 * SearchQuery.Parameters calls on demand, and LocalQueryDateRangeParams serves the date settings
 * from the same namespace.
 */
package com.bralatix.search.shared.data;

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
import com.bralatix.sdk.search.SearchEngine;
import com.bralatix.sdk.search.SearchFilter;
import com.bralatix.sdk.search.SearchQuery;
import com.bralatix.search.shared.tag.QueryDateRangeUtil;
import com.bralatix.search.shared.tag.SearchEngineTag;
import com.tractionsoftware.commons.util.ObjectsUtil;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;

import tsi.sdk.data.AbstractDataSource;

/**
 * 
 * Data source implementation for queries restricted by a single field
 * 
 **/ 
public final class ExtSearchSingleFieldValueDataSource
    extends AbstractDataSource
{
    public ExtSearchSingleFieldValueDataSource(final Context ctx,
                                               final Configuration srcFactoryConfig,
                                               final FormDefinition defintion)
    {
        super(ctx, srcFactoryConfig, defintion);
    }

    /**
     * No fields are prefilled, so the default values and form store are left untouched.
     */
    @Override
    @SuppressWarnings("unused")
    public final void getValues(Map<String, String> $defaultValues, GetPutProperty $formStore)
    {
        // nothing to prefill
    }
    
    /**
     * Each check below writes its message under "_search" and returns at once, so at most one
     * error is reported and "new_url" is not written after a failure.
     */
    @Override
    public final void setValues(GetProperty formValues, GetPutProperty errors)
    {
        final GetPutProperty properties = definition.getFormProperties();
        // The field to search comes from the form definition's configuration, not from user input;
        // blank covers null and whitespace-only names.
        String fieldName = properties.getProperty("field");
        if (StringUtils.isBlank(fieldName)) { errors.putProperty("_search","No field name supplied."); return; }

        final SearchEngineTag.SelectedSearchEngine selectedEngine = getSelectedSearchEngine();
        // An engine name that resolves to nothing, or a user without a preferred engine, ends up
        // here.
        if ( selectedEngine.getEngine() == null ) { errors.putProperty("_search","No search engine."); return; }

        final String fieldValue = formValues.getProperty("field_value");
        if (StringUtils.isBlank(fieldValue)) { errors.putProperty("_search","Please enter a value."); return; }

        // The separate-terms flag and wildcard mode come from the submitted values, falling back
        // to the "query" namespace defaults.
        final SearchQuery<?,?> query = createQuery(ctx, selectedEngine.getEngine(), fieldName, fieldValue, separateTerms(formValues), getRequestedWildcardMode(formValues));
        
        // Get a URL out of the query results and store it as the redirect target
        final TractionUrl url = ctx.getSdkFactory().createUrl(TractionUrlGenerator.getReadOnlyFormAction());
        // Marks the URL as an advanced search, matching the "adv" query type reported by the
        // parameters.
        url.putBooleanProperty("adv", true);
        // The flag tells the query whether the engine was named in the definition (true) or taken
        // from the user's preferences (false).
        final String queryUrl = query.getResultsURL(url, selectedEngine.wasSpecificallyRequested());
        properties.putProperty("new_url", queryUrl);
    }

    @Override
    public final Map<String, String> getUpdatedDependentValues(GetProperty formValues, String modifiedFieldName)
    {
        // no dependent values
        return Collections.emptyMap();
    }
        
    /**
     * A non-blank "engine" property names the engine explicitly; otherwise the current user's
     * preferred engine is used and flagged as not specifically requested.
     */
    private final SearchEngineTag.SelectedSearchEngine getSelectedSearchEngine()
    {
        final String engineName = definition.getFormProperties().getProperty("engine");
        if ( StringUtils.isNotBlank(engineName) )
            return new SearchEngineTag.SelectedSearchEngine(ServerConfiguration.getInstance().getSearchFactory().getSearchEngine(engineName),true);
        else
            return new SearchEngineTag.SelectedSearchEngine(ctx.getUser().getUserPreferences(ctx).getSearchEngine(),false);
    }

    /**
     * Looks up "wildcard" in the submitted values, then in the "query" namespace; NONE is passed
     * as the fallback mode.
     */
    private final SearchQuery.WildcardMode getRequestedWildcardMode(final GetProperty formValues)
    {
        return ObjectsUtil.enumFromString(SearchQuery.WildcardMode.class,formValues.withDefaults(getQueryFormProperties()).getProperty("wildcard"),SearchQuery.WildcardMode.NONE);
    }

    /**
     * Same lookup order as the wildcard mode; with "separate_terms" absent from both, the value is
     * treated as one literal term.
     */
    private final boolean separateTerms(final GetProperty formValues)
    {
        return formValues.withDefaults(getQueryFormProperties()).getBooleanProperty("separate_terms",false);
    }

    /**
     * Builds a fresh read-only view on each call, so callers never write into the query settings.
     */
    private final GetProperty getQueryFormProperties()
    {
        return formProperties().getNamespace("query").toReadOnly();
    }
    
    private final SearchQuery<?,?> createQuery(final Context ctx,
                                               final SearchEngine engine,
                                               final String fieldName,
                                               final String fieldValue,
                                               final boolean separateTerms,
                                               final SearchQuery.WildcardMode wildcardMode)
    {
        return engine.createQuery(ctx, createSingleFieldValueParameters(ctx, engine, fieldName, fieldValue, separateTerms, wildcardMode));
    }

    private final SingleFieldValueParameters createSingleFieldValueParameters(final Context ctx,
                                                                             final SearchEngine engine,
                                                                             final String fieldName,
                                                                             final String fieldValue,
                                                                             final boolean separateTerms,
                                                                             final SearchQuery.WildcardMode wildcardMode)
    {
        // All remaining query settings, including the filter spec that the engine's query helper
        // turns into SearchFilter objects, come from the "query" namespace.
        final GetProperty queryProperties = getQueryFormProperties();

        return new SingleFieldValueParameters(engine,
            fieldName,
            fieldValue,
            separateTerms,
            wildcardMode,
            engine.getQueryHelper().getSearchFilters(ctx, queryProperties.getProperty("filter")),
            queryProperties.getProperty("sortby"),
            queryProperties.getProperty("types"),
            queryProperties.getProperty("statuses"),
            queryProperties.getProperty("proj"),
            queryProperties.getBooleanProperty("templates",false),
            getQueryDateRangeParams(queryProperties),
            queryProperties.getNamespace("attributes"));
    }

    /**
     * Immutable snapshot of one request's search settings, handed to the engine when it creates
     * the query.
     */
    private static final class SingleFieldValueParameters
        implements SearchQuery.Parameters
    {
        private final SearchEngine engine;
        private final String fieldName;
        private final String fieldValue;
        private final boolean separateTerms;
        private final SearchQuery.WildcardMode requestedWildcardMode;
        private final List<? extends SearchFilter> filters;
        private final String sortBySpec;
        private final String typesSpec;
        private final String statusesSpec;
        private final String proj;
        private final boolean includeTemplates;
        private final QueryDateRangeUtil.Params dateRangeParams;
        private final GetProperty queryAttrProperties;
        
        private SingleFieldValueParameters(final SearchEngine engine,
            final String fieldName,
            final String fieldValue,
            final boolean separateTerms,
            final SearchQuery.WildcardMode requestedWildcardMode,
            final List<? extends SearchFilter> filters,
            final String sortBySpec,
            final String typesSpec,
            final String statusesSpec,
            final String proj,
            final boolean includeTemplates,
            final QueryDateRangeUtil.Params dateRangeParams,
            final GetProperty queryAttrProperties)
        {
            this.engine = engine;
            this.fieldName = fieldName;
            this.fieldValue = fieldValue;
            this.separateTerms = separateTerms;
            this.requestedWildcardMode = requestedWildcardMode;
            this.filters = filters;
            this.sortBySpec = sortBySpec;
            this.typesSpec = typesSpec;
            this.statusesSpec = statusesSpec;
            this.proj = proj;
            this.includeTemplates = includeTemplates;
            this.dateRangeParams = dateRangeParams;
            this.queryAttrProperties = queryAttrProperties;
        }

        @Override
        public final String getQuery()
        {
            // With separate terms, the helper builds a text query from the value and applies the
            // wildcard mode and case sensitivity itself; otherwise the wildcard mode is applied to
            // the whole value first and it becomes a single literal term scoped to the field.
            if ( separateTerms )
                return engine.getQueryHelper().createTextQuery(fieldName,fieldValue,this.requestedWildcardMode,useCaseSensitiveQuery());
            else
                return engine.getQueryHelper().createLiteralFieldScopedQueryTerm(fieldName,this.requestedWildcardMode.apply(this.fieldValue,true,true));
        }

        @Override
        public final String getQueryType() {
            // Matches the "adv" flag put on the results URL in setValues.
            return "adv";
        }

        @Override
        public final List<? extends SearchFilter> getFilters() {
            return filters;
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
         * Facets and similarity searches are not supported by this form, so these report no value.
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
            // The date range is resolved again on every call from the stored parameters.
            return QueryDateRangeUtil.getQueryDateRange(dateRangeParams);
        }

        @Override
        public final SearchQuery.Attributes getAttributes() {
            return attributes;
        }
        
        /**
         * This field initializer runs before the constructor body assigns queryAttrProperties,
         * which is safe only because the anonymous class reads that field through the enclosing
         * instance at call time, not at construction.
         */
        private final SearchQuery.Attributes attributes = 
            new SearchQuery.Attributes() {
                @Override
                public final void foreachCompleteValue(String fieldName, Consumer<String> valueFn)
                {
                    // Treats the stored property as a list, so one attribute name can yield
                    // several values, each passed to the callback in turn.
                    for ( String value : SimpleProperties.loadList(queryAttrProperties, fieldName) )
                        valueFn.accept(value);
                }
    
                @Override
                public final String getProperty(String key)
                {
                    return queryAttrProperties.getProperty(key);
                }
    
                @Override
                public final Set<String> getPropertyNames()
                {
                    return queryAttrProperties.getPropertyNames();
                }
        };

        @Override
        public final boolean includeTemplates()
        {
            return includeTemplates;
        }

        /**
         * Every setting this query uses is exposed through the dedicated getters, so no extra
         * properties are passed.
         */
        @Override
        public final GetProperty getOtherProperties()
        {
            return SimpleProperties.emptyGetProperty();
        }

    }
    
    private final QueryDateRangeUtil.Params getQueryDateRangeParams(final GetProperty queryProperties)
    {
        return new LocalQueryDateRangeParams(queryProperties);
    }

    /**
     * Adapts the "query" namespace to the date-range parameters, returning raw property values
     * without parsing them.
     */
    private static class LocalQueryDateRangeParams
        implements QueryDateRangeUtil.Params
    {
        private final GetProperty queryProperties;

        public LocalQueryDateRangeParams(GetProperty queryProperties) {
            this.queryProperties = queryProperties;
        }

        @Override
        public final DateRange getSpecificRange() {
            // A specific range is built only when "daterange" is true and an end date is present;
            // the start date may be blank. For example, daterange=true with only "edate" set still
            // yields a range, while a blank "edate" returns null.
            if (queryProperties.getBooleanProperty("daterange")) {
                final String sdate = queryProperties.getProperty("sdate");
                final String edate = queryProperties.getProperty("edate");

                if (StringUtils.isNotBlank(edate)) {
                    return new StandardDateRange(sdate, edate);
                }
            }

            return null;
        }

        @Override
        public final String getType() {
            // The date type and the three date specs below are returned as stored, null when
            // absent.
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
