/*
 * Wraps one Solr document as a search result, together with two optional strings supplied at
 * construction: a highlighted fragment and a relevance explanation. Snippets use the highlight
 * when it is not blank and otherwise fall back to the document's "text_head" field, cut to the
 * user's preferred snippet length. Field lookups answer the pseudo names "highlighted" and
 * "_explain_" from those two strings and send every other name to SolrUtil against the raw
 * document. The inner property view lists "highlighted" only when a highlight exists, while
 * getFieldNames on the result lists "_explain_" only when an explanation exists.
 */
package com.bralatix.search.solr;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Icon;
import com.bralatix.sdk.search.AbstractSearchResult;
import com.bralatix.sdk.search.SearchEngine;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.TextFormat;
import com.bralatix.sdk.util.Transformer;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.solr.common.SolrDocument;

/**
 * Represents the Solr search result format.
 */
public final class SolrSearchResult extends AbstractSearchResult<SolrDocument> {
  /**
   * Pseudo field names that are not stored in the Solr document; getFirstFieldValue serves them
   * from the two strings held by this result.
   */
  private static final String PSEUDO_FIELD_NAME_EXPLAIN = "_explain_";
  private static final String PSEUDO_FIELD_NAME_HIGHLIGHTED = "highlighted";

  /**
   * Property view whose field set is a new HashSet built from the document's names, so adding
   * "highlighted" never changes the document's own set.
   */
  private final class SolrSearchResultGetProperty
      extends
      AbstractSearchResultGetProperty {

    private SolrSearchResultGetProperty() {
      super();
    }

    @Override
    public final Set<String> getFieldNames() {
      Set<String> ret = new HashSet<>(rawResult.getFieldNames());
      if (highlighted != null) {
        ret.add(PSEUDO_FIELD_NAME_HIGHLIGHTED);
      }
      return ret;
    }
  }

  /**
   * Either string may be null, meaning Solr gave none; a null highlight makes both snippet methods
   * use text_head instead.
   */
  private final String highlighted;
  private final String explainResult;

  public SolrSearchResult(Context context, SolrDocument result,
      String highlighted, String explainResult) {
    super(context, result);
    this.highlighted = highlighted;
    this.explainResult = explainResult;
  }

  @Override
  public final SearchEngine getEngine() {
    return SolrEngine.get();
  }

  @Override
  public final String getDocumentId() {
    return SolrUtil.getDocumentId(rawResult);
  }

  @Override
  protected final AbstractSearchResultGetProperty createSearchResultGetProperty() {
    return new SolrSearchResultGetProperty();
  }

  @Override
  public final String getSnippetHtml() {
    // A null, empty or whitespace-only highlight counts as absent. normalizeSpace collapses inner
    // whitespace, so "a \n  b" becomes "a b".
    if (StringUtils.isNotBlank(highlighted)) {
      return getHtmlSafeSnippet(StringUtils.normalizeSpace(highlighted.trim()));
    }
    // Fallback is plain text and is formatted for HTML output rather than returned raw.
    return TextFormat.TEXT_ONLY_FOR_HTML.getFormattedOutput(getTextHeadSnippet());
  }

  @Override
  public final String getSnippetText() {
    if (StringUtils.isNotBlank(highlighted)) {
      // Tags are stripped here because the highlight carries HTML markup and entities such as
      // &hellip;.
      return Transformer.htmlToTextOnly().transform(highlighted);
    }
    return getTextHeadSnippet();
  }

  /**
   * Returns "" when text_head is missing or blank, so callers never get null. Otherwise whitespace
   * is normalized before truncation so that line breaks do not count against the limit.
   */
  public final String getTextHeadSnippet() {
    String textHead = getFirstFieldValueConvertedToString("text_head");
    if (StringUtils.isBlank(textHead)) {
      return "";
    }
    // The length limit is read from the current user's preferences on every call.
    int preferredMaxSnippetLength = getContext().getUser().getUserPreferences(
        getContext()).getSnippetSize().getMaxResultLength();
    return StringUtil.truncateTokenized(
        StringUtils.normalizeSpace(textHead).trim(),
        preferredMaxSnippetLength, "...");
  }

  @Override
  protected final Object getFirstFieldValue(String name) {
    // Pseudo fields return "" instead of null when the string is absent.
    if (PSEUDO_FIELD_NAME_HIGHLIGHTED.equals(name)) {
      return StringUtils.defaultString(this.highlighted);
    }
    if (PSEUDO_FIELD_NAME_EXPLAIN.equals(name)) {
      return StringUtils.defaultString(this.explainResult);
    }
    return SolrUtil.getFirstFieldValue(rawResult, name);
  }

  @Override
  public final Collection<String> getFieldNames() {
    Collection<String> fieldNames = rawResult.getFieldNames();
    // Without an explanation, the result is a read-only view of the document's names. With one, it
    // is an insertion-ordered copy with "_explain_" added last.
    if (explainResult == null) {
      return Collections.unmodifiableCollection(fieldNames);
    }
    Set<String> plusExplanation = new LinkedHashSet<String>(fieldNames);
    plusExplanation.add(PSEUDO_FIELD_NAME_EXPLAIN);
    return plusExplanation;
  }

  @Override
  protected final Icon getThumbnailPreviewIconFromEngine(
      CJournalRequest jrequest) {
    return null;
  }
}
