package com.bralatix.sdk.data.schema;

import com.bralatix.sdk.Configuration;

/**
 * 
 * An element of a [form] schema.
 *
 */
public interface SchemaElement {

    public Configuration getProperties();

    /**
     * Implementations report themselves to the visitor, and groups also report their children.
     */
    public void visit(final Schema.Visitor visitor);

}
