package com.bralatix.sdk.data.schema;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.data.Field;

/**
 * A field of a [form] schema.
 * <p/>
 * Note that this is a very thin wrapper - it simply adds the SchemaElement
 * interface implementation to a Field.
 */
public final class SchemaField implements SchemaElement {

    private final Field field;

    public SchemaField(final Field field) {
        this.field = field;
    }

    /**
     * The properties are the wrapped field's configuration, so the element name is the field's
     * name.
     */
    public final Configuration getProperties() {
        return field.getConfiguration();
    }

    /**
     * A field produces exactly one onField call and no group callbacks.
     */
    public final void visit(final Schema.Visitor visitor) {
        visitor.onField(field);
    }

    public final String toString() {
        return "{" + field.toString() + "}";
    }

}
