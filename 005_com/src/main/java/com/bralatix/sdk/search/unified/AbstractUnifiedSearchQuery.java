/*
 * Base for unified search queries that keeps the text given to its constructor and whose toString
 * delegates to basicToString.
 */
package com.bralatix.sdk.search.unified;

public abstract class AbstractUnifiedSearchQuery
implements UnifiedSearchQuery
{

    public AbstractUnifiedSearchQuery(String queryText) {
        this.queryText = queryText;
    }

    @Override
    public String toString() {
        return basicToString();
    }

    private final String queryText;

}
