/*
 * Writes a search query string built from the query attribute, in either the scoped search
 * engine's syntax or the native fulltext expression syntax. eval asks getFormattedQuery for the
 * string, which picks a mode and then passes the wildcard mode, field and case-sensitivity
 * attributes, all read from the same scope, to the chosen builder. A null result writes nothing.
 */
package com.bralatix.sdk.sdl.tag;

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
 * Creates a query string (i.e. syntax for a search engine query) for the provided
 * text.
 *
 * <pre>
 * &lt;traction:QueryFormat mode="{searchengine|extsearch|native}"
 *                         field="{<field mapping>}"
 *                         caseSensitive="{true|false}" /&gt;
 * </pre>
 */
public final class QueryFormat extends Tag
{
	public QueryFormat(Configuration config)
	{
		super(config);
	}

	private static final String ATTR_QUERY = "query";
	private static final String ATTR_MODE = "mode";
	private static final String ATTR_WILDCARD_MODE = "wildcardMode";
	private static final String ATTR_FIELD = "field";

	private static final String MODE_EXTSEARCH = "extsearch";
	private static final String MODE_SEARCH_ENGINE = "searchengine";
	private static final String MODE_NATIVE = "native";
	private static final String MODE_FULLTEXT = "fulltext";

	private static final String ATTR_CASE_SENSITIVE = "caseSensitive";

	@Override
	public final void eval( Scope scope, PrintWriter out ) throws IOException
	{
		write_if_not_null( out, getFormattedQuery( scope ) );
	}

	private final String getFormattedQuery( Scope scope )
	{
		String textQuery = getAttributeValue( ATTR_QUERY, scope );

		// The engine is looked up before the mode because the default mode depends on it.
		SearchEngine< ?, ? > engine = SearchEngineTag.getCurrentSearchEngine( scope );
		switch( getMode( scope, engine ) )
		{
			case MODE_EXTSEARCH:
			case MODE_SEARCH_ENGINE:
				// An explicit extsearch or searchengine mode with no scoped engine logs a warning
				// and returns null, so eval writes nothing.
				if( engine == null )
				{
					logMissingObjectWarning( scope, SearchEngine.class );
					return null;
				}
				return engine.createQueryString( textQuery,
				                                 getWildcardMode( scope ),
				                                 getField( scope ),
				                                 useCaseSensitiveQuery( scope ) );
			case MODE_NATIVE:
			case MODE_FULLTEXT:
			// Any mode string not matched above, such as a misspelling, falls through to the
			// native fulltext builder instead of failing.
			default:
				return NativeFulltextSearchUtil.createContentSearchExpressionString( textQuery,
				                                                                     getWildcardMode( scope ),
				                                                                     getField( scope ),
				                                                                     useCaseSensitiveQuery( scope ) );
		}
	}

	private final String getMode( Scope scope,
	                              SearchEngine< ?, ? > engine )
	{
		// Without a mode attribute the default is native when no engine is scoped and extsearch
		// otherwise; trimming and lowercasing lets a value like " SearchEngine " match
		// MODE_SEARCH_ENGINE.
		return getAttributeValue( ATTR_MODE, scope, ( engine == null ? MODE_NATIVE : MODE_EXTSEARCH ) ).trim()
		                                                                                                .toLowerCase();
	}

	private final SearchQuery.WildcardMode getWildcardMode( Scope scope )
	{
		// NONE is passed to WildcardMode.get as the fallback wildcard mode.
		return SearchQuery.WildcardMode.get( getAttributeValue( ATTR_WILDCARD_MODE, scope ),
		                                     SearchQuery.WildcardMode.NONE );
	}

	private final String getField( Scope scope )
	{
		return getAttributeValue( ATTR_FIELD, scope );
	}

	private final boolean useCaseSensitiveQuery( Scope scope )
	{
		// false is passed as the default, so queries are case-insensitive unless the attribute
		// says otherwise.
		return NativeTypeConversion.stringToBoolean( getAttributeValue( ATTR_CASE_SENSITIVE, scope ), false );
	}
}
