/*
 * Wraps a backend document object of type T; subclasses send field writes and content additions to
 * it.
 */
package com.bralatix.search.solr;

public abstract class SolrIndexingDocumentData<T> {

    protected final T wrapped;

    public SolrIndexingDocumentData(T wrapped) {
        this.wrapped = wrapped;
    }

    public abstract void setField(String name, Object value);

    public abstract void addToField(String name, Object... value);

    public abstract void addContent(SolrIndexingDocument<?> indexingDocument);

}
