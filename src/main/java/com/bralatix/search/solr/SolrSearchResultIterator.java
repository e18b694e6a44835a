package com.bralatix.search.solr;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.iter.SearchResultIterator;
import com.bralatix.sdk.util.FormUtil;
import com.bralatix.search.shared.AbstractSearchResultIterator;

import java.util.List;
import java.util.Map;

import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;

/**
 * Provides an open search result iterator interface to Solr search results.
 * Wraps or associates a {@link SolrDocument} as an {@link SearchResult}.
 */
public class SolrSearchResultIterator
    extends
    AbstractSearchResultIterator<SolrDocument, SolrDocumentList> {

  /**
   * Returns null when there is no response or the response has no result list, so callers must
   * handle a null iterator.
   */
  public static final SolrSearchResultIterator createInstance(Context context, SolrQueryResult response) {
    if (response == null) return null;
    QueryResponse rawResponse = response.getRawResponse();
    SolrDocumentList list = rawResponse.getResults();
    if (list == null) return null;
    return new SolrSearchResultIterator(
        context,
        list,
        rawResponse.getHighlighting(),
        rawResponse.getExplainMap());
  }

  /**
   * Both maps are keyed by the document's "id" value; either may be null when the query did not
   * ask for highlighting or explanations.
   */
  private final Map<String, Map<String, List<String>>> highlighting;
  private final Map<String, String> explainResults;

  private SolrSearchResultIterator(
      Context context,
      SolrDocumentList list,
      Map<String, Map<String, List<String>>> highlighting,
      Map<String, String> explainResults) {
    super(context, list);
    this.highlighting = highlighting;
    this.explainResults = explainResults;
  }

  /**
   * The results come in Solr's relevance order, none of the journal's sort orders.
   */
  @Override
  public final int getSortOrder() {
    return CJournalRequest.SORT_NONE;
  }

  @Override
  public final long getResultCount() {
    // numFound is the total hit count for the query, not the size of the page held in resultList.
    return this.resultList.getNumFound();
  }

  @Override
  public final long getOffset() {
    return this.resultList.getStart();
  }

  /**
   * The copy shares the same result list and maps; nothing is duplicated.
   */
  @Override
  public final SearchResultIterator<SolrDocument> copy() {
    return new SolrSearchResultIterator(this.context, this.resultList,
        this.highlighting, this.explainResults);
  }

  @Override
  protected final SolrSearchResult convert(SolrDocument doc) {
    return new SolrSearchResult(this.context, doc,
        getHighlightedText(doc), getExplainResult(doc));
  }

  /**
   * Only highlight fragments for the "text" field are used. Fragments are joined and end with an
   * ellipsis, e.g. ["a","b"] gives "a &hellip; b &hellip;".
   */
  private final String getHighlightedText(SolrDocument doc) {
    if (this.highlighting == null) return null;
    Map<String, List<String>> forDoc = this.highlighting.get(SolrUtil.getDocumentId(doc));
    if (forDoc == null) return null;
    List<String> forText = forDoc.get("text");
    if (forText == null) return null;
    return FormUtil.join(forText, " &hellip; ") + " &hellip;";
  }

  private final String getExplainResult(SolrDocument doc) {
    if (this.explainResults == null) return null;
    return this.explainResults.get(SolrUtil.getDocumentId(doc));
  }
}
