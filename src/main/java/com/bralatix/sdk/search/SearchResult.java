package com.bralatix.sdk.search;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.DocumentLoadFailedException;
import com.bralatix.sdk.Icon;
import com.bralatix.sdk.Proxy;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.config.ProxyType;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.search.unified.ScoringScale;
import com.bralatix.sdk.util.TextFormat;
import com.bralatix.sdk.util.Transformer;
import com.bralatix.sdk.util.log.Debug;

import java.util.Collection;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Represents one search result.
 */
public interface SearchResult<R> {

	public Context getContext();
	
	/**
	 * Returns the search engine instance that provided this result.
	 */
	public SearchEngine getEngine();
	
	/**
	 * Returns the document ID for this search result which can be passed back to the
	 * SearchEngine to look up the document.
	 */
	public String getDocumentId();
	
	/**
	 * Get the Document ID in the format used by Journal
	 */
	public default String getTractionDocumentId() {
		// External documents have no Journal id, so callers must check isExternal first or catch
		// this exception.
		if (isExternal()) {
			throw new UnsupportedOperationException();
		}
		// The connector's document id carries a collection part that Journal ids do not have.
		return getEngine().getSearchConnector().removeCollectionFromId(getDocumentId());
	}
	
	/**
	 * Returns the Proxy ID for this search result to return
	 */
	public default String getProxyId() {
		return ServerConfiguration.getInstance().getProxyRegistry().getProxyIdForSearchResult(getContext(), this);
	}
	
	public default Proxy getProxy() {
		return Proxy.fromSearchResult(getContext(), this);
	}
	
	public GetProperty asGetProperty();
	
	/**
	 * Returns the {@link DocumentType} information for this SearchResult.
	 */
	@Beta
	public DocumentType getDocumentType();
	
	/**
	 * Returns a {@link DocumentId} object parsed from the the document ID for
	 * the SearchResult.
	 */
	public DocumentId getParsedDocumentId();
	
	/**
	 * Returns the Journal Document this result represents.
	 */
	public default Document getDocument(CJournalRequest jrequest)
			throws DocumentLoadFailedException, AuthenticationException {
		// Throws instead of returning null when the document cannot be loaded or the user is not
		// authenticated.
		return getContext().getJournal().getDocument(this, jrequest);
	}
	
	/**
	 * Returns the Traction type this result represents.
	 */
	public default ProxyType getProxyType() {
		return ServerConfiguration.getInstance().getProxyRegistry().getProxyTypeForSearchResult(getContext(), this);
	}
	
	public default boolean isExternal() {
		return getEngine().getSearchConnector().isDocumentExternal(getDocumentId());
	}
	
	public default String getRenderingSdlTemplateSpec(String functionName) {
		return getEngine().getSearchResultRenderingSdlTemplateSpec(getContext(), getProxyType(), functionName);
	}
	
	/**
	 * Returns the names of all of the (stored) fields you can expect to be present for this search result.
	 */
	public Collection<String> getFieldNames();
	
	/**
	 * Returns the thumbnail preview for this search result.  For native (internal) documents, this
	 * will be a thumbnail of the first page of the document.  For external documents, it may be a
	 * thumbnail based on some metadata returned by the search engine or a thumbnail based on some
	 * type information (icon).  <code>null</code> may be returned in which case no thumbnail is
	 * available.
	 */
	public Icon getThumbnailPreview(CJournalRequest jrequest);

	
	/**
	 * Returns the native document preview URL for this SearchResult.
	 */
	public default String getNativePreviewUrl(TractionUrlGenerator urlgen) {
		// Returns null both for external results and for load failures, which are only logged, so
		// callers cannot tell the two apart.
		if (isExternal()) {
			return null; // not available
		}
		try {
			return getDocument(getContext().getDefaultJournalRequest()).getPreviewUrl(urlgen);
		} catch (AuthenticationException | DocumentLoadFailedException e) {
			Debug.logWarning(Debug.extsearch, e, "Failed to load " + getTractionDocumentId());
			return null;
		}
	}
	
	/**
	 * This returns a snippet with info to highlight search terms.  By default this returns HTML text,
	 * but you can also get other formats via {@link #getSnippet(TextFormat)}.
	 */
	public String getSnippetHtml();
	
	/**
	 * This returns a snippet with info to highlight search terms.  The returned format is
	 * HTML to text.
	 */
	public default String getSnippetText() {
		String snippetHtml = getSnippetHtml();
		// Blank snippets, including null, are returned unchanged rather than sent through the
		// transformer.
		if (StringUtils.isBlank(snippetHtml)) {
			return snippetHtml;
		}
		else {
			return Transformer.htmlToTextOnly().transform(snippetHtml);
		}
	}
	
	/**
	 * This returns a snippet with info to highlight search terms.  You can pass in a null
	 * to this method, in which case we return HTML.
	 * @param format desired format
	 */
	public default String getSnippet(TextFormat format) {
		// A null format falls back to HTML. The switch has no default, so a new TextFormat
		// constant will not compile until a case is added here.
		return switch (ObjectUtils.getIfNull(format, TextFormat.HTML)) {
			case HTML -> getSnippetHtml();
			case TEXT_ONLY_FOR_HTML -> Transformer.htmlToTextOnlyForHtml().transform(getSnippetHtml());
			case TEXT_ONLY -> getSnippetText();
		};
	}

	/**
	 * Convenience to get the title from the internal props
	 */
	public default String getTitle() {
		return asGetProperty().getProperty("title");
	}

	/**
	 * Gets the score for the result as a value within the target scale for the result ranking. Optionally,
	 * the scoring interpretation or other considerations might boost the score before it is returned,
	 * or might be treated as a hint along with other factors.
	 * @param scale the scale in which the score should be delivered
	 */
	public default int getScore(ScoringScale scale) {
		// Every result reports an exact match unless an implementation overrides this.
		return scale.exactMatch(); // override this for real scoring
	}
}
