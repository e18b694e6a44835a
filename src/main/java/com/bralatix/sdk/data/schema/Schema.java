package com.bralatix.sdk.data.schema;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.data.Field;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.token.EntryField;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A form (model, type) and all of its element children (fields and groups).
 * <p/>
 * Provides an abstraction for the structure of a form, i.e. for a FormFactory
 * instance and its data fields.
 * </p>
 * Note that "other" fields, i.e. those corresponding to Traction fields, but
 * which are not part of the form's basic structure (e.g. header, property,
 * hierarchy, etc.), can be referred to by a Field instance, but are otherwise
 * not part of the schema.
 */
public final class Schema {

    /**
     * Schema visitor.
     * <p/>
     * Processes all the fields (of various subclasses). Note that groups are
     * entered/left with callbacks as well as for normal fields.
     */
    public static interface Visitor {

        public void onField(final Field field);

        public void onStartGroup(final Configuration properties);

        public void onEndGroup();

    }

    /**
     * Base schema visitor.
     */
    public static class BaseVisitor implements Visitor {

        @Override
        public void onField(final Field field) {

        }

        @Override
        public void onStartGroup(final Configuration properties) {

        }

        @Override
        public void onEndGroup() {

        }

    }

    /**
     * Creates a new empty schema.
     */
    public static final Schema createEmpty() {
        // Cacheable is true, because an empty schema never changes.
        return new Schema(SimpleProperties.emptyConfiguration(), Collections.emptyList(), true);
    }

    /**
     * Builds the name lookup used by getField. Fields inside groups are reached too, since a
     * group's visit passes each of its fields to onField. When two fields share a name, the one
     * visited later replaces the earlier entry.
     */
    private static final Map<String, Field> getName2FieldMap(final List<SchemaElement> elements) {
        Map<String, Field> name2field = new HashMap<String, Field>();
        Visitor visitor = new BaseVisitor() {
            public final void onField(final Field field) {
                name2field.put(field.getName(), field);
            }
        };
        for (SchemaElement element : elements) {
            element.visit(visitor);
        }
        return name2field;
    }

    /**
     * Same walk as getName2FieldMap, but keyed by the entry field's name. Fields with no entry
     * field are left out, and a later field with the same entry field name wins.
     */
    private static final Map<String, Field> getEntryFieldName2FieldMap(final List<SchemaElement> elements) {
        Map<String, Field> entryFieldName2field = new HashMap<String, Field>();
        Visitor visitor = new BaseVisitor() {
            public final void onField(final Field field) {
                EntryField entryField = field.getEntryField();
                if (entryField != null) {
                    entryFieldName2field.put(entryField.getName(), field);
                }
            }
        };
        for (SchemaElement element : elements) {
            element.visit(visitor);
        }
        return entryFieldName2field;
    }

    private final Configuration config;
    private final List<SchemaElement> elements;
    private final boolean cacheable;

    private final Map<String, Field> name2field;
    private final Map<String, Field> entryFieldName2field;

    /**
     * Both lookup maps are built once, here, from the list as it stands now. Changes made to the
     * list afterwards are not reflected in getField or getFieldForEntryField.
     */
    public Schema(final Configuration config, final List<SchemaElement> elements, final boolean cacheable) {
        this.config = config;
        this.elements = elements;
        name2field = getName2FieldMap(elements);
        entryFieldName2field = getEntryFieldName2FieldMap(elements);
        this.cacheable = cacheable;
    }

    public final Configuration getProperties() {
        return config;
    }

    /**
     * Visits the top-level elements in list order. A group reports onStartGroup, then its fields,
     * then onEndGroup.
     */
    public final void visit(final Visitor visitor) {
        for (SchemaElement element : elements) {
            element.visit(visitor);
        }
    }

    public final boolean isCacheable() {
        return cacheable;
    }

    /**
     * Returns null when no field has this name, including grouped fields.
     */
    public final Field getField(final String name) {
        return name2field.get(name);
    }

    /**
     * Returns null when no field's entry field has this name.
     */
    public final Field getFieldForEntryField(final String entryFieldName) {
        return entryFieldName2field.get(entryFieldName);
    }

    @Override
    public final String toString() {
        StringBuilder ret = new StringBuilder();
        // Lists only the top-level element names, so a group appears by its own name and not by
        // its fields. An empty schema prints as "{}".
        ret.append("Schema: [").append(config).append("]: {");
        Iterator<SchemaElement> iter = elements.iterator();
        if (iter.hasNext()) {
            ret.append(iter.next().getProperties().getName());
            while (iter.hasNext()) {
                ret.append(",").append(iter.next().getProperties().getName());
            }
        }
        ret.append("}");
        return ret.toString();
    }

}
