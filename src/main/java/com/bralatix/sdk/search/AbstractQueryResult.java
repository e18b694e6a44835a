package com.bralatix.sdk.search;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimplePropertyNameMapper;
import com.bralatix.sdk.util.DurationFormats;
import com.bralatix.sdk.util.log.Debug;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.Strings;

/**
 * Abstract implementation of {@link QueryResult} that supports
 * either generating property values from the {@link #rawResponse} or
 * overriding {@link #createQueryResultGetProperty()} to directly implement {@link GetProperty}.
 *
 * @param <Q> the query parameter type
 * @param <T> the raw response type
 * @param <R> the result record type
 */
public abstract class AbstractQueryResult<Q, T, R> implements QueryResult<Q, R> {

    //
    // CONSTANTS
    //

    /** Property name - result count */
    private static final String PROP_NAME_COUNT = "_count";

    /** Property name - current result offset from the search results */
    private static final String PROP_NAME_OFFSET = "_offset";

    /** Property name - true if the search was relaxed */
    private static final String PROP_NAME_RELAXED = "_relaxed";

    /** Property name - the string representation of the raw result */
    private static final String PROP_NAME_SUMMARY = "_summary";

    /**
     * Property Namespace for timing properties: will be treated as a
     * map when present.
     *
     * @see #getTimingValueMs(String)
     */
    protected static final String PROP_NS_TIME = "_time";

    /** Timing property name suffix indicates value in seconds */
    protected static final String PROP_NAME_SUFFIX_TIMING_SECONDS = "_s";

    /** Timing property name suffix indicates value in milliseconds (the default) */
    protected static final String PROP_NAME_SUFFIX_TIMING_MILLISECONDS = "_ms";

    /** Timing property name suffix indicated the value is formatted (eg. "1m 4s") */
    protected static final String PROP_NAME_SUFFIX_TIMING_FORMATTED = "_fmt";

    /** Timing key: total query time */
    protected static final String TIMING_PROP_NAME_QUERY = "query";

    /** Timing key: total time in search engine */
    protected static final String TIMING_PROP_NAME_SEARCH = "search";

    /** Timing key: total time in search engine calculating facets */
    protected static final String TIMING_PROP_NAME_FACET = "facet";

    /** Timing key: time for SDK to process result into {@link SearchResult} record */
    protected static final String TIMING_PROP_NAME_RESULT = "result";

    /** Timing key: time to gather up raw response */
    protected static final String TIMING_PROP_NAME_RESPONSE = "response";

    /** Timing key: total search time */
    protected static final String TIMING_PROP_NAME_TOTAL = "total";

    //
    // INSTANCE DATA
    //

    /**
     * Contains a reference to the {@link Context} with the search system being used.
     */
    protected final Context context;

    /**
     * Contains a reference to the {@link SearchQuery} that originated the request
     * that produced this query result.
     */
    protected final SearchQuery<Q, R> query;

    /**
     * Contains the raw search result response (may be <code>null</code>).
     */
    protected final T rawResponse;

    /**
     * Contains the exception that characterized a failed search or <code>null</code>
     * if the search succeeded.
     *
     * Normally when this is not null, some flavor of {@link SearchFailedException}
     * can be returned from {@link #getSearchFailedException()} which may be useful
     * in some implementations.
     */
    protected final Exception e;

    /**
     * Contains the original sort order.
     */
    protected final int sdkSortOrder;

    //
    // INTERNAL TYPES
    //

    /**
     * Internal abstract implementation of {@link GetProperty} that handles
     * {@link #PROP_NS_TIME timing} properties.
     */
    protected abstract class QueryResultGetProperty implements GetProperty {

        @Override
        public final String getProperty(String name) {
            // Names under the timing namespace drop the prefix and its separator, e.g.
            // "_time_search_s" becomes "search_s"; other names go to the fixed properties or the
            // raw result.
            if (name == null) {
                return null;

            } else if (name.startsWith(PROP_NS_TIME + SimplePropertyNameMapper.DEFAULT_SEPARATOR)) {
                return getTimingProperty(name.substring(PROP_NS_TIME.length() + 1));

            } else {
                String s;
                switch (name) {
                case PROP_NAME_COUNT:
                    s = NativeTypeConversion.longToString(getCount());
                    break;
                case PROP_NAME_OFFSET:
                    s = NativeTypeConversion.longToString(getOffset());
                    break;
                case PROP_NAME_RELAXED:
                    s = NativeTypeConversion.booleanToString(isRelaxed());
                    break;
                case PROP_NAME_SUMMARY:
                    s = Objects.toString(rawResponse, "");
                    break;
                default:
                    s = getRawPropertyAsString(name);
                    break;
                }
                return s;
            }
        }

        @Override
        public final Set<String> getPropertyNames() {
            // Insertion order keeps count and offset first; the relaxed and summary names are
            // readable but not listed.
            Set<String> names = new LinkedHashSet<>();
            names.add(PROP_NAME_COUNT);
            names.add(PROP_NAME_OFFSET);

            names.addAll(getResultPropertyNames());

            Set<String> timingNames = getTimingPropertyNames();
            // Each timing key is listed in four forms: plain milliseconds, _s, _ms and _fmt.
            for (String timing : timingNames) {
                names.add(SimplePropertyNameMapper.ns(PROP_NS_TIME, timing));
                names.add(SimplePropertyNameMapper.ns(PROP_NS_TIME, timing + PROP_NAME_SUFFIX_TIMING_SECONDS));
                names.add(SimplePropertyNameMapper.ns(PROP_NS_TIME, timing + PROP_NAME_SUFFIX_TIMING_MILLISECONDS));
                names.add(SimplePropertyNameMapper.ns(PROP_NS_TIME, timing + PROP_NAME_SUFFIX_TIMING_FORMATTED));
            }
            return names;
        }

        /** returns {@link QueryResult} specific property names */
        public abstract Set<String> getResultPropertyNames();

        /** returns timing property names (eg. search, query, result, total) */
        protected abstract Set<String> getTimingPropertyNames();

        /**
         * Gets the raw property and converts it to a string (dates as epoch milliseconds).
         *
         * @param name the property name to get
         * @return the result or <code>null</code> if not found.
         */
        public final String getRawPropertyAsString(String name) {
            Object value = getRawProperty(name);
            // Dates become epoch milliseconds so they convert like numbers; other nulls stay null.
            if (value instanceof Date) {
                return String.valueOf(((Date)value).getTime());
            } else {
                return Objects.toString(value, null);
            }
        }

        public final String getTimingProperty(String name) {
            // Suffix picks the unit, e.g. "search_s" with 1500 ms gives 1.5; "search_ms" and a
            // bare "search" both give 1500.
            if (name.endsWith(PROP_NAME_SUFFIX_TIMING_SECONDS)) {
                return NativeTypeConversion.doubleToString(
                        getTimingValueMs(Strings.CS.removeEnd(name, PROP_NAME_SUFFIX_TIMING_SECONDS)) / 1000.0d);
            }

            if (name.endsWith(PROP_NAME_SUFFIX_TIMING_FORMATTED)) {
                return DurationFormats.getFormattedDuration(
                        getTimingValueMs(Strings.CS.removeEnd(name, PROP_NAME_SUFFIX_TIMING_FORMATTED)));
            } else {
                if (name.endsWith(PROP_NAME_SUFFIX_TIMING_MILLISECONDS)) {
                    name = Strings.CS.removeEnd(name, PROP_NAME_SUFFIX_TIMING_MILLISECONDS);
                }
                return NativeTypeConversion.longToString(getTimingValueMs(name));
            }
        }

        @Override
        public String toString() {
            return "GetProperty for " + AbstractQueryResult.this.getClass().getName();
        }
    }

    /**
     * Internal abstract implementation of {@link FacetResult}.
     *
     * @param <F> the raw facet result for this facet result.
     */
    protected abstract class AbstractFacetResult<F> implements FacetResult<Q, R> {

        //
        // INSTANCE DATA
        //

        /** save a reference to the raw facet result */
        protected final F rawFacet;

        //
        // CTOR
        //

        protected AbstractFacetResult(F rawFacet) {
            this.rawFacet = rawFacet;
        }

        //
        // FacetResult
        //

        @Override
        public final QueryResult<Q, R> getQueryResult() {
            return AbstractQueryResult.this;
        }

        //
        // Object API
        //

        @Override
        public String toString() {
            return "FacetResult[" + getFacet() + ":" + rawFacet + "]";
        }
    }

    //
    // CTOR
    //

    protected AbstractQueryResult(Context context, SearchQuery<Q, R> query, T rawResponse, Exception e, int sdkSortOrder) {
        this.context = context;
        this.query = query;
        this.rawResponse = rawResponse;
        this.e = e;
        this.sdkSortOrder = sdkSortOrder;
    }

    //
    // QueryResult
    //

    @Override
    public final SearchQuery<Q, R> getQuery() {
        return query;
    }

    @Override
    public final boolean wasSuccessful() {
        return e == null;
    }

    @Override
    public final Exception getError() {
        return e;
    }

    /**
     * The error is wrapped in a new SearchFailedException on every call unless it already is one.
     */
    @Override
    public final SearchFailedException getSearchFailedException() {
        if (e == null) {
            return null;
        } else if (e instanceof SearchFailedException) {
            return (SearchFailedException) e;
        } else {
            return searchFailedExceptionFromException(e);
        }
    }

    protected SearchFailedException searchFailedExceptionFromException(Exception wrapped) {
        return new SearchFailedException(wrapped);
    }

    public final T getRawResponse() {
        return rawResponse;
    }

    @Override
    public final GetProperty asGetProperty() {
        return queryResultGetProperty();
    }

    public FacetResult<Q, R> getFacetResult(String name) {
        // Returns the first facet whose field name matches, or null.
        for (FacetResult<Q, R> fr : getAllFacetResults()) {
            if (fr.getFacet().getFieldName().equals(name)) {
                return fr;
            }
        }
        return null;
    }

    @Override
    public List<? extends FacetResult<Q, R>> getFacetResults(Set<String> includeFacetNames, Set<String> excludeFacetNames) {
        Iterator<? extends FacetResult<Q, R>> all = getAllFacetResults().iterator();
        Map<String, FacetResult<Q, R>> field2facet = new LinkedHashMap<>();

        // Later facets with the same field name replace earlier ones; excluded names are dropped
        // before the include list is applied.
        while (all.hasNext()) {
            FacetResult<Q, R> fr = all.next();
            String name = fr.getFacet().getFieldName();

            // facet not wanted: skip it
            if (excludeFacetNames.contains(name)) {
                continue;

            } else {
                field2facet.put(name, fr);
            }
        }

        Debug.extsearch.println("Facets: ", field2facet);

        // assemble the result from the include facet names
        List<FacetResult<Q, R>> ret = new ArrayList<>();
        // The result follows the order of includeFacetNames; "*" adds every remaining facet not
        // named explicitly, so a facet named after "*" is not added twice.
        for (String name : includeFacetNames) {
            // gobble up anything remaining
            if (name.equals("*")) {
                Iterator<Map.Entry<String, FacetResult<Q, R>>> entries = field2facet.entrySet().iterator();
                while (entries.hasNext()) {
                    Map.Entry<String, FacetResult<Q, R>> entry = entries.next();
                    // don't return anything that's directly mentioned in the include set
                    if (!includeFacetNames.contains(entry.getKey())) {
                        ret.add(entry.getValue());
                    }
                }

            } else {
                // take the named facet if present
                FacetResult<Q, R> forName = field2facet.remove(name);
                if (forName != null) {
                    ret.add(forName);
                }
            }
        }
        return ret;
    }

    //
    // ABSTRACT
    //

    /**
     * Returns the raw property for the specified name.
     *
     * @param name a non-<code>null</code> name
     * @return an object which may be additionally interpreted as a generic {@link Date} or one of
     * the supported {@link NativeTypeConversion native types}
     */
    protected abstract Object getRawProperty(String name);

    /**
     * Created lazily and cached without synchronization, so concurrent first calls may each create
     * one.
     */
    private final AbstractQueryResult<Q, T, R>.QueryResultGetProperty queryResultGetProperty() {
        if (cachedGetProp == null) {
            cachedGetProp = createQueryResultGetProperty();
        }
        return cachedGetProp;
    }

    /**
     * Creates the {@link GetProperty} implementation for this result; it is
     * created once and cached.
     *
     * @return the property map which handles the timing
     */
    protected abstract AbstractQueryResult<Q, T, R>.QueryResultGetProperty createQueryResultGetProperty();

    /** cache the query result property implementation */
    private AbstractQueryResult<Q, T, R>.QueryResultGetProperty cachedGetProp;

    /**
     * Convenience method for getting timing values for a timing type as defined.
     *
     * @param timingType the timing type defined above as {@code TIMING_PROP_NAME_*}
     * @return the timing value in milliseconds
     */
    protected abstract long getTimingValueMs(String timingType);

    //
    // ACCESSORS
    //

    @Override
    public String toString() {
        return getClass().getName() + ":" + rawResponse;
    }

    /**
     * Returns the original sort order.
     */
    @Override
    public final int getSdkSortOrder() {
        return sdkSortOrder;
    }
}
