/*
 * Prints a search query string built from the tag's query text. It uses either the query helper of
 * the current scope's SearchEngine or the native fulltext expression builder. The mode attribute
 * picks the path, and the field, wildcard mode and case sensitivity are passed to whichever
 * builder runs.
 */
package com.bralatix.sdk.query.tag;

import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.search.SearchEngine;
import com.bralatix.sdk.search.SearchQuery;
import com.bralatix.sdk.util.NativeFulltextSearchUtil;

import java.io.IOException;
import java.io.PrintWriter;

public final class QueryFormat extends Tag {
  
  // Attributes
  private static final String ATTR_QUERY = "query";
  private static final String ATTR_MODE = "mode";
  private static final String ATTR_WILDCARD_MODE = "wildcardMode";
  private static final String ATTR_FIELD = "field";
  
  // Modes
  private static final String MODE_EXTSEARCH = "extsearch";
  private static final String MODE_SEARCH_ENGINE = "searchengine";
  private static final String MODE_NATIVE = "native";
  private static final String MODE_FULLTEXT = "fulltext";
  
  // Other attributes
  private static final String ATTR_CASE_SENSITIVE = "caseSensitive";
  
  /**
   * Constructor.
   */
  public QueryFormat() {
  }

  @Override
  public final void eval(Scope scope, PrintWriter out) throws IOException {
    printIfNotEmpty(out, getFormattedQuery(scope));
  }

  /**
   * Obtains a formatted query for the specified scope.
   *
   * @param scope The scope.
   * @return string The formatted query string.
   */
  private final String getFormattedQuery(Scope scope) {
    // Get values
    String textQuery = getAttributeValue(ATTR_QUERY, scope);
    SearchEngine<?, ?> engine = scope.getCurrent(SearchEngine.class);
    
    // Get formatted query according to the specified mode
    String s = null;
    // Modes are matched after trimming and lowercasing, so " SearchEngine " selects the engine
    // path. Any unknown mode falls through to the native builder.
    switch (getMode(scope, engine)) {
      case MODE_EXTSEARCH:
      case MODE_SEARCH_ENGINE:
        // When no engine is in scope, the engine modes log a warning and leave the result null
        // rather than switching to the native builder.
        if (engine == null) {
          logMissingObjectWarning(scope, SearchEngine.class);
        } else {
          s = engine.getQueryHelper().createQueryString(textQuery, getWildcardMode(scope), 
              getField(scope), useCaseSensitiveQuery(scope));
        }
        break;
      case MODE_NATIVE:
      case MODE_FULLTEXT:
      default:
        s = NativeFulltextSearchUtil.createContentSearchExpressionString(textQuery,
            getWildcardMode(scope), getField(scope), useCaseSensitiveQuery(scope));
    }
    
    return s;
  }
  
  private final String getMode(Scope scope, SearchEngine<?, ?> engine) {
    // The default mode depends on the scope: extsearch when a SearchEngine is present, and native
    // when it is not.
    return getAttributeValue(ATTR_MODE, scope, engine == null ? MODE_NATIVE : MODE_EXTSEARCH).
      trim().toLowerCase();
  }
  
  private final SearchQuery.WildcardMode getWildcardMode(Scope scope) {
    // NONE is the fallback handed to WildcardMode.get for the wildcard mode.
    return SearchQuery.WildcardMode.get(getAttributeValue(ATTR_WILDCARD_MODE, scope),
        SearchQuery.WildcardMode.NONE);
  }
  
  private final String getField(Scope scope) {
    return getAttributeValue(ATTR_FIELD, scope);
  }
  
  private final boolean useCaseSensitiveQuery(Scope scope) {
    // Queries are case-insensitive unless caseSensitive is set to true.
    return NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_CASE_SENSITIVE, scope), 
        false);
  }
}
