package com.bralatix.sdk.query.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.search.SearchEngine;
import com.bralatix.sdk.search.SearchQuery;
import com.bralatix.sdk.util.NativeFulltextSearchUtil;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Tag that prints a query expression String.
 * 
 * The expression is created either by the query helper of the current search engine, or as a native fulltext search expression.
 */
public final class QueryFormat extends Tag
{
    /**
     * Attribute for the query string
     */
    private static final String ATTR_QUERY = "query";

    /**
     * 
     * Optional Attribute for the query mode, which can be
     * <ul>
     * <li>"extsearch" or "searchengine" - the query should be created using the current search engine
     * <li>any other value, e.g. "native" - the query should be created for native fulltext search.
     * </ul>
     * Defaults to "extsearch" if a search engine is in scope, otherwise "native".
     */
    private static final String ATTR_MODE = "mode";

    /**
     * Optional Attribute for the wildcardMode used for the query, default NONE
     */
    private static final String ATTR_WILDCARD_MODE = "wildcardMode";

    /**
     * Optional field attribute used for the query
     */
    private static final String ATTR_FIELD = "field";

    /**
     * The external search engine should be used for creating the query.
     */
    private static final String MODE_EXTSEARCH = "extsearch";

    /**
     * The external search engine should be used for creating the query.
     */
    private static final String MODE_SEARCH_ENGINE = "searchengine";

    /**
     * A native fulltext search expression should be created.
     */
    private static final String MODE_NATIVE = "native";

    /**
     * A native fulltext search expression should be created.
     */
    private static final String MODE_FULLTEXT = "fulltext";

    /**
     * Attribute for case sensitivity - boolean
     */
    private static final String ATTR_CASE_SENSITIVE = "caseSensitive";

    /**
     * @param config
     *            the Traction configuration of the view that did instantiate this tag
     */
    public QueryFormat(Configuration config)
    {
        super(config);
    }


    /**
     * evaluate the tag and print the query String, if not empty
     * 
     * @param scope
     *            the tags current view/ page scope to lookup attributes
     * @param out
     *            the writer to write to
     * @throws IOException
     *             if writing fails
     */
    @Override
    public final void eval(Scope scope, PrintWriter out) throws IOException
    {

        // Nothing is printed when the query is null or empty, for example in search-engine mode
        // with no engine in scope.
        printIfNotEmpty(out, getFormattedQuery(scope));

    }


    /**
     * @param scope
     * @return the query expression, or null if the search engine mode is used without a search engine in scope
     */
    private final String getFormattedQuery(Scope scope)
    {
        final String queryText = getAttributeValue(ATTR_QUERY, scope);
        String queryString = null;
        // Whether an engine is present decides the default mode, so it is looked up before the
        // mode is read.
        SearchEngine engine = scope.getCurrent(SearchEngine.class);
        String searchMode = getMode(scope, engine);

        switch (searchMode)
        {
            case MODE_EXTSEARCH, MODE_SEARCH_ENGINE -> {
                // An explicit search-engine mode without an engine only logs a warning and
                // produces null; it does not fall back to native mode.
                if (engine == null)
                {
                    // mode is search engine, but no engine in scope
                    logMissingObjectWarning(scope, SearchEngine.class);
                } else
                {
                    var queryHelper = engine.getQueryHelper();
                    queryString = queryHelper.createTextQuery(getField(scope), queryText, getWildcardMode(scope), useCaseSensitiveQuery(scope));
                }
            }
            // Any mode other than the two engine values, including "native" and "fulltext", builds
            // a native expression; the argument order here differs from createTextQuery.
            default -> queryString = NativeFulltextSearchUtil.createContentSearchExpressionString(queryText, // query
                getWildcardMode(scope), // wildcardMode
                getField(scope), // field
                useCaseSensitiveQuery(scope));
        }
        return queryString;
    }


    private final String getMode(Scope scope, SearchEngine engine)
    {
        // The mode is trimmed and lowercased, so " ExtSearch " matches MODE_EXTSEARCH.
        return getAttributeValue(ATTR_MODE, scope, engine == null ? MODE_NATIVE : MODE_EXTSEARCH).trim().toLowerCase();
    }


    private final SearchQuery.WildcardMode getWildcardMode(Scope scope)
    {
        // A missing or unrecognised wildcardMode falls back to NONE.
        return SearchQuery.WildcardMode.get(getAttributeValue(ATTR_WILDCARD_MODE, scope), SearchQuery.WildcardMode.NONE);
    }


    private final String getField(Scope scope)
    {
        return getAttributeValue(ATTR_FIELD, scope);
    }


    private final boolean useCaseSensitiveQuery(Scope scope)
    {
        return NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_CASE_SENSITIVE, scope), false);
    }
}
