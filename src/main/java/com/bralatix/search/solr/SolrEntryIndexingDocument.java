/*
 * Supplies the body that Solr indexes for an entry: the entry's content rendered as an HTML
 * document without its title, wrapped in a string stream named after the entry's TractionId name.
 * The stream is built again from the source entry on every getContentStream call.
 */
package com.bralatix.search.solr;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.search.AbstractIndexingDocument;

import org.apache.solr.common.util.ContentStream;
import org.apache.solr.common.util.ContentStreamBase;

public final class SolrEntryIndexingDocument extends SolrIndexingDocument<Entry>
{
  /**
   * Declares UTF-8 so the HTML string is read with that charset.
   */
  private static final String ENTRY_CONTENT_TYPE = "text/html; charset=utf-8";

  private static final String getEntryHtmlDocument(Entry entry) {
    return AbstractIndexingDocument.getEntryContentAsHtmlDocument(entry,
        AbstractIndexingDocument.TitleIncludeMode.NONE);
  }

  private static final ContentStream getContentStream(Entry entry) {
    final ContentStreamBase.StringStream forEntry = new ContentStreamBase.StringStream(getEntryHtmlDocument(entry),
        ENTRY_CONTENT_TYPE);
    forEntry.setName(entry.getTractionId().getName());
    return forEntry;
  }

  public SolrEntryIndexingDocument(Entry entry, SolrIndexingContext indexingContext,
      SolrIndexingDocumentData<?> wrapped)
  {
    super(entry, indexingContext, wrapped);
  }

  @Override
  public final ContentStream getContentStream() {
    return getContentStream(sourceDocument);
  }
}
