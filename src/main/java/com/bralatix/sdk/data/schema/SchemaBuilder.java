package com.bralatix.sdk.data.schema;

import java.util.Date;

/**
 * A schema is, essentially, an abstration of the top level structure of a form
 * (i.e. FormFactory instance).
 * <p/>
 * This abstraction allows for building a schema from various sources.
 * </p>
 * <p/>
 * Note that an instance of this interface should typically be immmutable.
 */
public interface SchemaBuilder {

    /**
     * Returns whether a schema built using this builder may have changed since
     * the provided date. (This is meaningful to form caching.)
     * </p>
     * Unless caching is explicitly disabled for a form, this will need to
     * return true for a reasonable answer if a particular schema may change.
     */
    public boolean hasChangedSince(final Date date);

    /**
     * Builds a schema.
     */
    public Schema build();

}
