/*
 * Serves as the base for search results: it keeps the originating query, the backend's raw
 * response, any error and a sort order, and derives success and a SearchFailedException from that
 * error. Facet lookups filter and order whatever getAllFacetResults supplies. Subclasses expose
 * result data as string properties by supplying a QueryResultGetProperty through
 * createQueryResultGetProperty, which asGetProperty builds once and then reuses. That adapter
 * answers reserved names from count, offset, relaxation and summary, sends names under the _time
 * namespace to getTimingValueMs, and passes everything else to getRawProperty.
 */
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

import org.apache.commons.lang3.StringUtils;

/**
 * Provides implementation infrastructure to implement an {@link QueryResult}.
 */
public abstract class AbstractQueryResult<Q,T,R> implements QueryResult<Q,R> {

    /**
     * Reserved names answered directly by QueryResultGetProperty.getProperty; because the switch
     * handles them first, getRawProperty is never asked for any of these names.
     */
    private static final String PROP_NAME_COUNT   = "_count";
    private static final String PROP_NAME_OFFSET  = "_offset";
    private static final String PROP_NAME_RELAXED = "_relaxed";
    private static final String PROP_NAME_SUMMARY = "_summary";

    /**
     * Namespace for timing properties: _time followed by
     * SimplePropertyNameMapper.DEFAULT_SEPARATOR and a timing name such as search is passed to
     * getTimingProperty as search.
     */
    protected static final String PROP_NS_TIME = "_time";

    /**
     * Suffixes on a timing name select its unit: seconds as a decimal, whole milliseconds, or a
     * formatted duration; a bare timing name also yields milliseconds.
     */
    protected static final String PROP_NAME_SUFFIX_TIMING_SECONDS = "_s";
    protected static final String PROP_NAME_SUFFIX_TIMING_MILLISECONDS = "_ms";
    protected static final String PROP_NAME_SUFFIX_TIMING_FORMATTED = "_fmt";

    protected static final String TIMING_PROP_NAME_QUERY = "query";
    protected static final String TIMING_PROP_NAME_SEARCH = "search";
    protected static final String TIMING_PROP_NAME_FACET = "facet";
    protected static final String TIMING_PROP_NAME_RESULT = "result";
    protected static final String TIMING_PROP_NAME_RESPONSE = "response";
    protected static final String TIMING_PROP_NAME_TOTAL = "total";

    protected final Context context;
    protected final SearchQuery<Q,R> query;
    protected final T rawResponse;
    /**
     * Null when the search succeeded; wasSuccessful and getSearchFailedException both depend on
     * this field alone.
     */
    protected final Exception e;
    protected final int sdkSortOrder;

    protected AbstractQueryResult ( Context context , SearchQuery<Q,R> query , T rawResponse , Exception e , int sdkSortOrder ) {
        this.context = context;
        this.query = query;
        this.rawResponse = rawResponse;
        this.e = e;
        this.sdkSortOrder = sdkSortOrder;
    }

    public final SearchQuery<Q,R> getQuery() {
        return this.query;
    }

    @Override
    public final boolean wasSuccessful() {
        if ( this.e == null ) return true;
        else return false;
    }

    @Override
    public final Exception getError() {
        return this.e;
    }

    @Override
    public final SearchFailedException getSearchFailedException() {
        // An error that is already a SearchFailedException is returned as is; any other error goes
        // through the overridable searchFailedExceptionFromException, so a new wrapper is built on
        // each call.
        if ( this.e == null ) return null;
        else if ( this.e instanceof SearchFailedException ) return (SearchFailedException)this.e;
        else return searchFailedExceptionFromException(this.e);
    }

    protected SearchFailedException searchFailedExceptionFromException ( Exception wrapped ) {
        return new SearchFailedException(wrapped);
    }

    public final T getRawResponse() {
        return this.rawResponse;
    }

    @Override
    public final GetProperty asGetProperty() {
        return queryResultGetProperty();
    }

    /**
     * Get a facet result with a given name.
     * <p>
     * The default implementation will call {@link #getAllFacetResults()} and iterate through
     * that list looking for one with a matching name.
     * 
     * @param name the name of the facet to provide the value of
     * @return the facet result, or {@code null} if no facet result was available.
     */
    public FacetResult<Q,R> getFacetResult ( String name ) {
        // Linear scan that returns the first facet whose field name equals the argument; a null
        // name matches nothing and yields null.
        for ( FacetResult<Q,R> fr : getAllFacetResults() ) {
            if ( fr.getFacet().getFieldName().equals(name) ) return fr;
        }
        return null;
    }

    @Override
    public List<? extends FacetResult<Q,R>> getFacetResults ( Set<String> includeFacetNames , Set<String> excludeFacetNames ) {
        // First pass drops excluded names and keys the rest by field name in their original order;
        // a later facet with the same field name replaces the earlier one but keeps its position.
        Iterator<? extends FacetResult<Q,R>> all = getAllFacetResults().iterator();
        Map<String,FacetResult<Q,R>> field2facet = new LinkedHashMap<String,FacetResult<Q,R>>();
        while ( all.hasNext() ) {
            FacetResult<Q,R> fr = all.next();
            String name = fr.getFacet().getFieldName();
            if ( excludeFacetNames.contains(name) ) continue;
            field2facet.put(name,fr);
        }
        Debug.extsearch.println("Facets: ",field2facet);
        List<FacetResult<Q,R>> ret = new ArrayList<FacetResult<Q,R>>();
        // Second pass follows the include set's iteration order: a concrete name takes its facet
        // out of the map, while * adds, at that point, every facet still present that is not named
        // elsewhere in the include set. Unknown names add nothing. Example: include a, *, b over
        // facets b, c, a, d gives a, c, d, b.
        for ( String name : includeFacetNames ) {
            if ( name.equals("*") ) {
                for ( Map.Entry<String,FacetResult<Q,R>> e : field2facet.entrySet() ) {
                    if ( includeFacetNames.contains(e.getKey()) ) continue;
                    ret.add(e.getValue());
                }
            } else {
                FacetResult<Q,R> forName = field2facet.remove(name);
                if ( forName != null ) ret.add(forName);
            }
        }
        return ret;
    }

    /**
     * Supplies the backend value for any name that is neither reserved nor in the timing
     * namespace; getRawPropertyAsString turns it into text.
     */
    protected abstract Object getRawProperty ( String name );

    protected abstract class QueryResultGetProperty implements GetProperty {

        /**
         * A null name returns null, and the timing namespace is checked before the reserved names.
         * The substring skips the namespace length plus one character, so it relies on the
         * separator being a single character.
         */
        public final String getProperty ( String name ) {
            if ( name == null ) return null;
            else if ( name.startsWith(PROP_NS_TIME + SimplePropertyNameMapper.DEFAULT_SEPARATOR) ) return getTimingProperty(name.substring(PROP_NS_TIME.length()+1));
            else switch ( name ) {
                case PROP_NAME_COUNT: return NativeTypeConversion.longToString(getCount());
                case PROP_NAME_OFFSET: return NativeTypeConversion.longToString(getOffset());
                case PROP_NAME_RELAXED: return NativeTypeConversion.booleanToString(isRelaxed());
                // The raw response's toString, or an empty string when there is no response.
                case PROP_NAME_SUMMARY: return Objects.toString(rawResponse,"");
                default: return getRawPropertyAsString(name);
            }
        }

        /**
         * Lists _count, _offset, the subclass's result properties and, for each timing name, the
         * bare name plus its _s, _ms and _fmt forms under the _time namespace; the LinkedHashSet
         * keeps this order and drops duplicates.
         */
        public final String[] getPropertyNames() {
            Set<String> fieldNames = new LinkedHashSet<String>();
            fieldNames.add(PROP_NAME_COUNT);
            fieldNames.add(PROP_NAME_OFFSET);
            fieldNames.addAll(getResultPropertyNames());
            for ( String timing : getTimingPropertyNames() ) {
                fieldNames.add(SimplePropertyNameMapper.ns(PROP_NS_TIME,timing));
                fieldNames.add(SimplePropertyNameMapper.ns(PROP_NS_TIME,timing+PROP_NAME_SUFFIX_TIMING_SECONDS));
                fieldNames.add(SimplePropertyNameMapper.ns(PROP_NS_TIME,timing+PROP_NAME_SUFFIX_TIMING_MILLISECONDS));
                fieldNames.add(SimplePropertyNameMapper.ns(PROP_NS_TIME,timing+PROP_NAME_SUFFIX_TIMING_FORMATTED));
            }
            String[] ret = new String[fieldNames.size()];
            fieldNames.toArray(ret);
            return ret;
        }

        protected abstract Set<String> getTimingPropertyNames();

        public final String getRawPropertyAsString ( String name ) {
            Object value = getRawProperty(name);
            // dates are given as epoch milliseconds
            if ( value instanceof Date ) return String.valueOf(((Date)value).getTime());
            else return Objects.toString(value,null);
        }

        public abstract Set<String> getResultPropertyNames();

        /**
         * Each branch strips its suffix before calling getTimingValueMs, so search_s, search_ms,
         * search_fmt and search all read the same millisecond value.
         */
        public final String getTimingProperty ( String name ) {
            if ( name.endsWith(PROP_NAME_SUFFIX_TIMING_SECONDS) ) {
                // Converted in floating point, so 1500 ms yields 1.5 rather than 1.
                return NativeTypeConversion.doubleToString(1.0*getTimingValueMs(StringUtils.removeEnd(name,PROP_NAME_SUFFIX_TIMING_SECONDS)) / 1000.0);
            } else if ( name.endsWith(PROP_NAME_SUFFIX_TIMING_FORMATTED) ) {
                return DurationFormats.getFormattedDuration(getTimingValueMs(StringUtils.removeEnd(name,PROP_NAME_SUFFIX_TIMING_FORMATTED)));
            } else {
                if ( name.endsWith(PROP_NAME_SUFFIX_TIMING_MILLISECONDS) ) name = StringUtils.removeEnd(name,PROP_NAME_SUFFIX_TIMING_MILLISECONDS);
                return NativeTypeConversion.longToString(getTimingValueMs(name));
            }
        }

        @Override
        public String toString() {
            return "GetProperty for "+AbstractQueryResult.this.getClass().getName();
        }
    }

    /**
     * Created on the first call and the same instance is returned afterwards.
     */
    private final QueryResultGetProperty queryResultGetProperty () {
        if ( this.cachedGetProp == null ) this.cachedGetProp = createQueryResultGetProperty();
        return this.cachedGetProp;
    }

    protected abstract QueryResultGetProperty createQueryResultGetProperty ();

    private QueryResultGetProperty cachedGetProp;

    /**
     * Receives a timing name with the _time namespace and any unit suffix already removed, and
     * returns its duration in milliseconds.
     */
    protected abstract long getTimingValueMs ( String name );

    /**
     * As an inner class each facet result is bound to its owning query result, which
     * getQueryResult returns; the raw facet is kept for subclasses and toString.
     */
    protected abstract class AbstractFacetResult<F> implements FacetResult<Q,R> {

        protected final F rawFacet;

        protected AbstractFacetResult ( F rawFacet ) {
            this.rawFacet = rawFacet;
        }

        @Override
        public final QueryResult<Q,R> getQueryResult() {
            return AbstractQueryResult.this;
        }

        @Override
        public String toString() {
            return "FacetResult["+getFacet()+":"+this.rawFacet+"]";
        }
    }

    @Override
    public String toString() {
        return getClass().getName()+":"+this.rawResponse;
    }

    @Override
    public final int getSdkSortOrder() {
        return this.sdkSortOrder;
    }

}
