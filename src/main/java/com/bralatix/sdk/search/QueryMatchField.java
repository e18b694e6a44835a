package com.bralatix.sdk.search;

import com.google.common.annotations.Beta;

/**
 * Used for direct matches of particular fields during a search engine
 * query or determining whether something is a field name.
 *
 * @param <T> the type of result the field represents
 */
@Beta
public interface QueryMatchField<T> {

    /**
     * The field name as used in search-engine queries.
     */
    public String getName();

}
