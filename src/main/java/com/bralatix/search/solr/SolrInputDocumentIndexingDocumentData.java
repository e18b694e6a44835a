/*
 * Adapter that writes indexing fields onto a wrapped SolrInputDocument. setField passes values
 * straight through, while addToField first turns its varargs into a list.
 */
package com.bralatix.search.solr;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import org.apache.solr.common.SolrInputDocument;

public class SolrInputDocumentIndexingDocumentData extends SolrIndexingDocumentData<SolrInputDocument> {

    /**
     * A null value or empty collection becomes null, arrays and collections are copied into a new
     * list, and any other value becomes a one-element list of its toString, e.g. 5 gives ["5"].
     */
    private static final ArrayList<Object> fieldValueToParameterArrayList(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Collection<?>) {
            return ((Collection<?>) value).isEmpty() ? null : new ArrayList<>((Collection<?>) value);
        } else if (value instanceof Object[]) {
            return new ArrayList<>(Arrays.asList((Object[]) value));
        } else {
            return new ArrayList<>(Arrays.asList(value.toString()));
        }
    }

    public SolrInputDocumentIndexingDocumentData(SolrInputDocument wrapped) {
        super(wrapped);
    }

    @Override
    public final void setField(String fieldName, Object value) {
        wrapped.setField(fieldName, value);
    }

    @Override
    public final void addToField(String fieldName, Object... value) {
        // Varargs always arrive as an Object[], so addToField("tag", "a", "b") adds the list [a,
        // b], and a call with no values adds an empty list.
        wrapped.addField(fieldName, fieldValueToParameterArrayList(value));
    }

    @Override
    public final void addContent(SolrIndexingDocument<?> indexingDocument) {
    }

}
