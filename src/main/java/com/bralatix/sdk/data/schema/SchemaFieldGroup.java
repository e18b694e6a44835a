package com.bralatix.sdk.data.schema;

import com.bralatix.sdk.Configuration;

import java.util.Iterator;
import java.util.List;

/**
 * A group of fields within [form] schema.
 * <p/>
 * Note that a field group is a group of fields, not other groups: there is no
 * support for nested groups.
 */
public final class SchemaFieldGroup implements SchemaElement {

    private final Configuration config;
    private final List<SchemaField> fields;

    public SchemaFieldGroup(final Configuration config, final List<SchemaField> fields) {
        this.config = config;
        this.fields = fields;
    }

    public final Configuration getProperties() {
        return config;
    }

    /**
     * The start and end callbacks always bracket the fields, even when the group is empty. If a
     * field's visit throws, onEndGroup is not called.
     */
    public final void visit(final Schema.Visitor visitor) {
        visitor.onStartGroup(config);
        for (SchemaField field : fields) {
            field.visit(visitor);
        }
        visitor.onEndGroup();
    }

    public final String toString() {
        StringBuilder ret = new StringBuilder();
        // Child fields are listed using SchemaField.toString, so each one appears wrapped in
        // braces.
        ret.append("group: [").append(config).append("]: {");
        Iterator<SchemaField> iter = fields.iterator();
        if (iter.hasNext()) {
            ret.append(iter.next());
            while (iter.hasNext()) {
                ret.append(",").append(iter.next());
            }
        }
        ret.append("}");
        return ret.toString();
    }

}
